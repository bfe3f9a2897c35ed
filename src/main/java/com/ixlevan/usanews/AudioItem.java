package com.ixlevan.usanews;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a {@link Playlist}. Items are made by the playlist's expander and loader only, and
 * their fields are not changed afterwards.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, named in the RadioNNNNN_track_types arrays as stream, playlist, file
     * or asset.
     */
    public enum TrackType {
        /** A live stream URL. */
        STREAM,
        /** The URL of a .pls or .m3u file naming live streams; the expander turns it into STREAM items. */
        PLAYLIST,
        /** The URL of a remote audio file. */
        FILE,
        /** An audio clip in the APK assets at folder + "/" + uri. */
        ASSET;

        public boolean isLiveStream() {
            return this == STREAM || this == PLAYLIST;
        }

        /** Parses a track_types value such as "stream"; an unknown value throws IllegalArgumentException. */
        static TrackType fromName(String name) {
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", "", "", "", TrackType.STREAM);

    public final String title;
    public final String description;
    /** An http(s) URL, or for an asset the path relative to the playlist's folder. */
    public final String uri;
    public final String album;
    public final String artist;
    public final String year;
    public final TrackType type;

    AudioItem(String title, String description, String uri, String album, String artist,
              String year, TrackType type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.album = album;
        this.artist = artist;
        this.year = year;
        this.type = type;
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        uri = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        type = TrackType.valueOf(in.readString());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    /**
     * The placeholder for "no track". It has no uri, so no item is the same as it.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * True when both are null, or both name the same track. Either may be null.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameAs(b);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A remote audio file; live streams cannot be downloaded. */
    public boolean isDownloadable() {
        return type == TrackType.FILE;
    }

    /** Every track but an asset has a web URL worth adding to a shared text. */
    public boolean hasShareableUri() {
        return type != TrackType.ASSET;
    }

    /**
     * Same uri, type and title. Never true for null or {@link #empty()}.
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && !TextUtils.isEmpty(uri) && uri.equals(other.uri)
                && type == other.type && TextUtils.equals(title, other.title);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(type.name());
    }
}
