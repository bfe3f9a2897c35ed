package com.ixlevan.usanews;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * A station's list of tracks with a cursor on the current one. Playlists are made by
 * {@link PlaylistExpander} (from the resource arrays) and {@link PlaylistLoader} (from a saved
 * file). equals() is left as identity: "the same object" and "the same playlist" (same id,
 * {@link #isSamePlaylist}) are different questions.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpansionMode { AUTOMATIC }

    /** MANUAL is a user's skip; AUTOMATIC is the end of a track, which ONE_TRACK repeats. */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    /** The owning activity's class name. */
    public String id;
    /** The asset folder, "RadioN/radio_playlist_K". */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** Kept equal to AudioService's state while the service plays this list; the rows show it. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    public String description;
    public String author;
    public String category;
    public String language;

    private final List<AudioItem> items;
    /** -1 while there is no current track. */
    private int currentIndex;
    private final Random random = new Random();

    Playlist(String id, String folder, List<AudioItem> items) {
        this.id = id;
        this.folder = folder;
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
        this.currentIndex = items.isEmpty() ? -1 : 0;
    }

    /**
     * True if any track of the arrays is of type playlist, which must be fetched on a worker
     * thread (see {@link PlaylistExpander#expand}).
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        for (String type : context.getResources().getStringArray(typesResId)) {
            if (AudioItem.TrackType.fromName(type) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** The item at index, or null for an invalid index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /** The index of the first item that {@link AudioItem#isSameAs} item, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the first item with this uri, or -1. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The uri of the item at index, or null for an invalid index. */
    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    /**
     * Moves the cursor to the next track. At the end of a track (AUTOMATIC) ONE_TRACK keeps the
     * cursor; SHUFFLE picks another track at random; ALL_TRACKS wraps to the first track.
     *
     * @return false if there is no next track (the end of the list without wrapping).
     */
    public boolean moveToNext(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            return isValidIndex(currentIndex);
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            currentIndex = randomIndex();
            return true;
        }
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /**
     * Moves the cursor to the previous track: a random other one under SHUFFLE, the last one from
     * the first under ALL_TRACKS.
     *
     * @return false if there is no previous track.
     */
    public boolean moveToPrevious() {
        if (items.isEmpty()) {
            return false;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            currentIndex = randomIndex();
            return true;
        }
        if (currentIndex > 0) {
            currentIndex--;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = items.size() - 1;
            return true;
        }
        return false;
    }

    /** A random index other than the current one, if there is another. */
    private int randomIndex() {
        if (!isValidIndex(currentIndex)) {
            return random.nextInt(items.size());
        }
        if (items.size() == 1) {
            return 0;
        }
        int index = random.nextInt(items.size() - 1);
        return index >= currentIndex ? index + 1 : index;
    }

    /** Same id; false for null. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Builds a Playlist, either at once from the resource arrays ({@link #addTracks}) or on a
     * worker thread that fetches the playlist URLs ({@link #expand}). {@link #cancel} may be
     * called from another thread.
     */
    public static class PlaylistExpander {

        public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String id;
        public String folder;

        public String description;
        public String author;
        public String category;
        public String language;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        /** The activities' builder; they set id and folder, and addTracks takes the context. */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String folder) {
            this.id = id;
            this.folder = folder;
        }

        /**
         * Adds one track per index of the arrays, as they are; a playlist entry is not fetched.
         */
        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId,
                                          int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] types = res.getStringArray(typesResId);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(titles[i], descriptions[i], files[i], "", "", "",
                        AudioItem.TrackType.fromName(types[i])));
            }
            return this;
        }

        /**
         * Adds the tracks of the arrays; each playlist entry is fetched over HTTP and replaced by
         * the streams its .pls or .m3u file names. Runs on a worker thread. If a fetch fails or
         * names no stream, {@link #build} returns null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] types) {
            if (isCancelled()) {
                return this;
            }
            state = PlaylistLoader.LoaderState.RUNNING;
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.TrackType type = AudioItem.TrackType.fromName(types[i]);
                if (type != AudioItem.TrackType.PLAYLIST) {
                    items.add(new AudioItem(titles[i], descriptions[i], files[i], "", "", "", type));
                    continue;
                }
                try {
                    List<String> urls = fetchStreamUrls(files[i]);
                    if (urls.isEmpty()) {
                        throw new IOException("No streams in " + files[i]);
                    }
                    // The streams keep the resource title; the station names them better than
                    // the playlist file does.
                    for (String url : urls) {
                        items.add(new AudioItem(titles[i], descriptions[i], url, "", "", "",
                                AudioItem.TrackType.STREAM));
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                    if (!isCancelled()) {
                        state = PlaylistLoader.LoaderState.FAILED;
                    }
                    return this;
                }
            }
            if (!isCancelled()) {
                state = PlaylistLoader.LoaderState.FINISHED;
            }
            return this;
        }

        /**
         * Reads the stream URLs of a .pls file (FileN= lines) or, for any other URL, of an .m3u
         * file (the lines that are not empty or #comments).
         */
        private List<String> fetchStreamUrls(String playlistUrl) throws IOException {
            URL url = new URL(playlistUrl);
            boolean pls = url.getPath().toLowerCase(Locale.US).endsWith(".pls");
            List<String> urls = new ArrayList<>();
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    connection.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    line = line.trim();
                    if (pls) {
                        if (line.toLowerCase(Locale.US).startsWith("file") && line.indexOf('=') > 0) {
                            urls.add(line.substring(line.indexOf('=') + 1).trim());
                        }
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        urls.add(new URL(url, line).toString());
                    }
                }
            } finally {
                connection.disconnect();
            }
            return urls;
        }

        /**
         * The playlist made so far, or null if expanding failed or was cancelled.
         */
        public Playlist build() {
            if (state == PlaylistLoader.LoaderState.FAILED || isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist(id, folder, items);
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.language = language;
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }
    }

    /**
     * Saves a playlist to, or loads one from, a JSON file in the app's private files. The file
     * carries the time it was saved ({@link #timestamp}). Setting {@link #state} to CANCELLED
     * from another thread stops a load or save.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, CANCELLED, FAILED, FINISHED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist from the file; {@link #getPlaylist} then returns it.
         *
         * @throws java.io.FileNotFoundException if there is no such file.
         * @throws IOException if the file cannot be read or is not a saved playlist.
         */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream in = context.openFileInput(filename)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1 && !isCancelled()) {
                        bytes.write(buffer, 0, n);
                    }
                }
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    items.add(new AudioItem(getString(item, "title"), getString(item, "description"),
                            item.getString("uri"), getString(item, "album"), getString(item, "artist"),
                            getString(item, "year"), AudioItem.TrackType.fromName(item.getString("type"))));
                }
                Playlist loaded = new Playlist(getString(json, "id"), getString(json, "folder"), items);
                loaded.setCurrentIndex(json.getInt("currentIndex"));
                loaded.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONObject meta = json.getJSONObject("meta");
                loaded.description = getString(meta, "description");
                loaded.author = getString(meta, "author");
                loaded.category = getString(meta, "category");
                loaded.language = getString(meta, "language");
                if (isCancelled()) {
                    return;
                }
                playlist = loaded;
                state = LoaderState.FINISHED;
            } catch (JSONException | IllegalArgumentException ex) {
                state = LoaderState.FAILED;
                throw new IOException("Not a saved playlist: " + filename, ex);
            } catch (IOException ex) {
                state = LoaderState.FAILED;
                throw ex;
            }
        }

        /**
         * Writes the playlist given to the constructor, stamped with the current time.
         *
         * @throws IOException if writing fails or the save was cancelled.
         */
        public void save(Context context, String filename) throws IOException {
            if (isCancelled()) {
                throw new IOException("Saving " + filename + " was cancelled");
            }
            state = LoaderState.RUNNING;
            try {
                JSONObject json = new JSONObject();
                json.put("version", 1);
                json.put("timestamp", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("folder", playlist.folder);
                JSONObject meta = new JSONObject();
                meta.put("description", playlist.description);
                meta.put("author", playlist.author);
                meta.put("category", playlist.category);
                meta.put("language", playlist.language);
                json.put("meta", meta);
                json.put("currentIndex", playlist.getCurrentIndex());
                json.put("playerState", playlist.playerState.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                JSONArray array = new JSONArray();
                for (int i = 0; i < playlist.size(); i++) {
                    AudioItem item = playlist.getItem(i);
                    JSONObject entry = new JSONObject();
                    entry.put("uri", item.uri);
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    entry.put("album", item.album);
                    entry.put("artist", item.artist);
                    entry.put("year", item.year);
                    entry.put("type", item.type.name());
                    array.put(entry);
                }
                json.put("items", array);
                if (isCancelled()) {
                    throw new IOException("Saving " + filename + " was cancelled");
                }
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = LoaderState.FINISHED;
            } catch (JSONException ex) {
                state = LoaderState.FAILED;
                throw new IOException("Cannot save " + filename, ex);
            } catch (IOException ex) {
                if (!isCancelled()) {
                    state = LoaderState.FAILED;
                }
                throw ex;
            }
        }

        /** The loaded playlist. */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        /** A JSON string value, or null where none (or JSON null) was saved. */
        private static String getString(JSONObject json, String name) throws JSONException {
            return json.isNull(name) ? null : json.getString(name);
        }
    }
}
