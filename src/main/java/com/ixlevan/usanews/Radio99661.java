/*
 * Runs a screen that lists radio tracks in a RecyclerView, with play, pause and stop controls, and
 * hands playback to a bound AudioService whose local broadcasts drive the title, time, seek bar
 * and buttons. The playlist is either built at once from resource arrays or, when expandable,
 * loaded, expanded and saved by Radio99661_PlaylistManager, which returns it through its static
 * current playlist plus a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast. The activity's playlist
 * field and the service's playlist are kept in step, and the two can end up as one shared object.
 * onStart binds the service and registers three receivers, and onStop undoes all of that and saves
 * the playlist. Context-menu actions set a track as a sound after write-settings and storage
 * permission steps, share it, drive the audio cache, or fetch track info through progress dialog 3
 * before showing info dialog 2.
 */
package com.ixlevan.usanews;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio99661 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * One static helper shared by every instance; isParentReachable asks it about this activity
     * with the "material" argument.
     */
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    /**
     * Holds the last non -1 swatch colour from onToolbarSwatchReady, which also paints the music
     * controls background with it.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved as "StatusText" and put back in onCreate, and
     * the receiver compares it with the no_track string before blanking the title.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. It stays null until the
     * first bind completes, so every user checks it first.
     */
    private AudioService audioService;
    /**
     * Non-null exactly while registered: onStart creates and registers it when it is null, and
     * onStop unregisters it and nulls it again.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set by cacheServiceConnection. While it is null, the cache actions in onContextItemSelected
     * start AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate, before onStart needs it to register the receivers and onStop to
     * unregister them.
     */
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheTask;
    /**
     * Inflated when dialog 2 is first created. onPrepareDialog fills its rows, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's ScrollView, saved on rotation and replayed by a posted
     * scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched for dialog 3. It is saved as the parcelable
     * "GettingTrackInfo", and a non-null value on restore makes onCreate load the playlist with
     * max age 0.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch. Cancelling the progress dialog and onDestroy both cancel it, and
     * showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Saved as "LastBad7Html". A live stream whose uri equals it skips the network fetch, and its
     * info dialog shows only the title.
     */
    volatile String lastBadHtml;
    /**
     * Chooses the playlist-manager path (load, expand, save) over building the playlist directly
     * from the resource arrays.
     */
    private boolean playlistIsExpandable;
    /**
     * True only on a fresh create that did not come from a notification. refreshAdapter or
     * onServiceConnected uses it once to start track 0, then clears it.
     */
    private boolean autoPlayOnStart;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and set back to false in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to spin the refresh item made before the menu exists, so
     * onCreateOptionsMenu can replay it.
     */
    private boolean refreshSpinning;
    /**
     * Keeps the refresh item in the options menu. It is saved and restored with the instance
     * state.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is meant to be visible. The dialog's OK and cancel handlers clear
     * it, and it gates filling the dialog in onPrepareDialog.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. onServiceConnected may replace it with the service's own instance
     * when both describe the same playlist, after which index and modes are shared.
     */
    private Playlist playlist;
    private CacheConnectionState cacheHelper;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not yet set; onCreate fills it from AppUtils.getAppNameResId, and the share
     * fallbacks pass it to AppUtils.getAppName.
     */
    int themeColor = -1;
    /**
     * The pending request type and item id stay -1 when nothing is waiting. They are set before
     * any permission prompt and reset on each outcome: denial, cancel, grant or result.
     */
    private int pendingRequestType = -1;
    private int pendingItemId = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so each new message replaces the text of the same toast.
     */
    private Toast toast = null;

    /**
     * A color of -1 means the toolbar theme's primary color; if that theme attribute resolves to
     * 0, iconColor keeps its earlier value. highlightColor takes the theme's accent color, with
     * iconColor as its default.
     */
    private void applyToolbarColor(int color) {
        // onCreate passes -1 here; onToolbarSwatchReady passes the swatch body-text color, which
        // may also be -1.
        if(color == -1) {
            int themeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if(themeRes != 0) {
                color = ThemeUtils.getPrimaryColor(this, themeRes);
                this.iconColor = color;
            }
        }
        else {
            this.iconColor = color;
        }

        this.highlightColor = this.iconColor;
        int themeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if(themeRes != 0) {
            this.highlightColor = ThemeUtils.getAccentColor(this, themeRes, this.iconColor);
        }

        // The controls come from an inflated ViewStub that may be missing, so each view is
        // null-checked before it is tinted with SRC_IN.
        ImageView playView = (ImageView)this.findViewById(R.id.play);
        if(playView != null) {
            playView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if(pauseView != null) {
            pauseView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)this.findViewById(R.id.track_title);
        if(titleView != null) {
            titleView.setTextColor(this.iconColor);
        }

        TextView timeView = (TextView)this.findViewById(R.id.time_current);
        if(timeView != null) {
            timeView.setTextColor(this.iconColor);
        }

        ImageView stopView = (ImageView)this.findViewById(R.id.stop);
        if(stopView != null) {
            stopView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Builds the share text for an item. For example, title "Song", album "A", artist "B" and no
     * year give "Song (A, B)". A current item also gets " " plus its URL. An item without a title
     * falls back to its URL, inside the listening_to format; with neither, or for a null item,
     * the text is an empty string.
     */
    private String getListeningToText(AudioItem audioItem) {
        String fullText;
        fullText = "";
        if(audioItem != null) {
            String title = audioItem.title;
            if(title == null || title.length() <= 0) {
                String url = audioItem.uri;
                if(url != null && url.length() > 0) {
                    fullText = audioItem.uri;
                }
            }
            else {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Trace with title "Song", artist "B" and year "1999": there is no album, so the
                // artist branch gives "Song (B" plus ", 1999", and the closing parenthesis gives
                // "Song (B, 1999)".
                if(hasAlbum || hasArtist || hasYear) {
                    String fullText2 = title + " (";
                    if(hasAlbum) {
                        fullText2 += album;
                        if(hasArtist) {
                            fullText2 = fullText2 + ", " + artist;
                        }

                        if(hasYear) {
                            fullText2 = fullText2 + ", " + year;
                        }
                    }
                    else if(hasArtist) {
                        fullText2 += artist;
                        if(hasYear) {
                            fullText2 = fullText2 + ", " + year;
                        }
                    }
                    else if(hasYear) {
                        fullText2 += year;
                    }

                    title = fullText2 + ")";
                }

                // title is non-empty on this branch, so a shareable item yields title + " " + uri,
                // for example "Song (B) " followed by the uri.
                fullText = audioItem.hasShareableUri()?(title.length() > 0?title + " ":title) + audioItem.uri:title;
            }
        }

        // Wraps the text in the listening_to format string. Callers test for the empty result and
        // then fall back to the app name.
        return fullText.length() == 0 ? "" : this.getString(R.string.listening_to, new Object[]{fullText});
    }

    /**
     * WRITE_SETTINGS needs a user grant only from API 23; older devices report true here.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Phone type 0 is PHONE_TYPE_NONE. A missing TelephonyManager counts as having a phone. The
     * result hides the ringtone menu entry and blocks sound type 1 in setItemAsSound.
     */
    private boolean hasCellularPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Request types 1, 2 and 3 map to sound types 1, 2 and 4, which getSoundTypeName names
     * ringtone, notification and alarm. The pair is stored first so the dialog callbacks and
     * onRequestPermissionsResult can finish the job.
     */
    private void requestItemSound(int requestType, int itemId) {
        this.pendingRequestType = requestType;
        this.pendingItemId = itemId;
        // A result other than 0 (PERMISSION_GRANTED) starts the permission flow instead of setting
        // the sound.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // Used for both buttons of the rationale dialog, so it branches on which: positive
                // asks for the permission, and any other button drops the pending pair.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestType = -1;
                                pendingItemId = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The pending request type doubles as the request code, and
                                // onRequestPermissionsResult switches on it.
                                ActivityCompat.requestPermissions(Radio99661.this, new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestType);
                                break;
                            }
                            default: {
                                pendingRequestType = -1;
                                pendingItemId = -1;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog1) {
                        pendingRequestType = -1;
                        pendingItemId = -1;
                    }
                };
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), listener, cancelListener);
                return;
            }

            // With no rationale needed, the system prompt is shown directly, again with the
            // request type as the request code.
            ActivityCompat.requestPermissions(this, new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" }, requestType);
        }
        else {
            // Already granted. For example, requestType 3 with itemId 5 calls setItemAsSound(5,
            // 4), the alarm case.
            switch(requestType) {
                case 1: {
                    this.setItemAsSound(itemId, 1);
                    break;
                }
                case 2: {
                    this.setItemAsSound(itemId, 2);
                    break;
                }
                case 3: {
                    this.setItemAsSound(itemId, 4);
                    break;
                }
            }

            // Cleared because nothing is pending any more.
            this.pendingRequestType = -1;
            this.pendingItemId = -1;
        }
    }

    /**
     * Asks the manager service to load the saved JSON playlist. The reply comes as PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver. onCreate passes 0 while restoring a
     * track-info dialog, and 86400000 (24 hours in milliseconds) otherwise, as onRestart does.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.ixlevan.usanews.Radio99661.PlaylistManager.action.LOAD", null, this, Radio99661_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99661_playlist.json");
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Receives a fetch result, or a default, for audioItem. It clears the task and pending item,
     * then posts to the handler, which was created with the activity on the main thread, so it can
     * be called from any thread.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo2 trackInfo) {
        this.trackInfoTask = null;
        this.pendingItem = null;
        if(this.handler != null) {
            // Dialog 3 is removed rather than dismissed, so the next showDialog(3) builds a fresh
            // progress dialog.
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Radio99661.this.removeDialog(3);
                    String newLine = System.getProperty("line.separator");
                    String shoutcastText;
                    // A null result and the TrackInfo2.empty() value (compared by reference) both
                    // give only the item title and no server block.
                    if(trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        Radio99661.this.trackInfoTitle = trackInfo.getDescription().length() > 0?audioItem.title + newLine + newLine + trackInfo.getDescription():audioItem.title;
                        // The server block lists online or offline (status 0 means offline),
                        // current and unique listeners, the peak, the maximum and the bitrate,
                        // each on its own line.
                        shoutcastText = Radio99661.this.getString(trackInfo.status != 0?R.string.metadata_status_online:R.string.metadata_status_offline) + newLine + Radio99661.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)}) + newLine + Radio99661.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(trackInfo.peakListeners)}) + newLine + Radio99661.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(trackInfo.maxListeners)}) + newLine + Radio99661.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(trackInfo.bitrate)});
                    }
                    else {
                        Radio99661.this.trackInfoTitle = audioItem.title;
                        shoutcastText = "";
                    }

                    Radio99661.this.trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are emptied so that onPrepareDialog hides their rows.
                    Radio99661.this.trackInfoArtist = "";
                    Radio99661.this.trackInfoAlbum = "";
                    Radio99661.this.trackInfoYear = "";
                    Radio99661.this.trackInfoDescription = audioItem.description;
                    Radio99661.this.trackInfoScrollY = 0;
                    // The flag must be set before showDialog(2), because onPrepareDialog fills the
                    // view only while it is true.
                    Radio99661.this.showingTrackInfo = true;
                    Radio99661.this.showDialog(2);
                    Radio99661.this.isDifferentFromLastBad(audioItem.uri);
                }
            });
        }

    }

    /**
     * Writes the mode to the activity playlist, to the service's playlist when bound, and to the
     * audio prefs by enum name, where getShuffleMode reads it back first.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist;
        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        // commit writes synchronously, so a getShuffleMode right after sees the new value.
        SharedPreferences audioPrefs = this.getAudioPrefs();
        if(audioPrefs != null) {
            SharedPreferences.Editor editor = audioPrefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu items pass null for a silent change, while the shuffle button passes a confirmation
        // text.
        if(message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Same three-way update as setShuffleMode, except that the service is told through
     * setRepeatMode and the prefs key is "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if(this.audioService != null) {
            // Goes through the service's setter rather than writing the service playlist's field
            // directly.
            this.audioService.setRepeatMode(repeatMode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences audioPrefs = this.getAudioPrefs();
        if(audioPrefs != null) {
            SharedPreferences.Editor editor = audioPrefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Maps the cached file name through the cache service's getFilePath and checks that the file
     * exists. It returns false when the cache service is unbound or the name is empty.
     */
    private boolean isCachedFileAvailable(String filePath) {
        return this.audioCacheService != null && filePath != null && filePath.length() > 0 && new File(this.audioCacheService.getFilePath(filePath)).exists();
    }

    /**
     * One listener serves both buttons and tells them apart by which. Back or touching outside the
     * dialog goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause shows only when the argument is true and the service holds this playlist; otherwise
     * play shows. When both views exist, exactly one of them is visible.
     */
    private void updatePlayPauseButtons(boolean updating) {
        boolean isCurrentService;
        // For example, a Playing broadcast for another playlist never reaches here, but a later
        // call with true while isPlaybackActive is false still shows play.
        if(updating && this.isPlaybackActive()) {
            isCurrentService = true;
        }
        else {
            isCurrentService = false;
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(isCurrentService) {
                // 8 is View.GONE and 0 is View.VISIBLE.
                this.playButton.setVisibility(8);
            }
            else {
                this.playButton.setVisibility(0);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(isCurrentService) {
                this.pauseButton.setVisibility(0);
            }
            else {
                this.pauseButton.setVisibility(8);
            }
        }
    }

    /**
     * A null url returns false. For a live stream, false makes onPrepareDialog skip the stream
     * fetch.
     */
    private boolean isDifferentFromLastBad(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * The positive button opens the system's write-settings screen for this package with request
     * code 50. onActivityResult checks the grant again and resumes with the stored pair.
     */
    private void requestSettingsPermission(int type, int item) {
        this.pendingRequestType = type;
        this.pendingItemId = item;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestType = -1;
                        pendingItemId = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        // This is the action string of Settings.ACTION_MANAGE_WRITE_SETTINGS.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.ixlevan.usanews"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        pendingRequestType = -1;
                        pendingItemId = -1;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog1) {
                pendingRequestType = -1;
                pendingItemId = -1;
            }
        };
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Hands newPlaylist to the service and keeps the service's current track. It does nothing when
     * the service is unbound or newPlaylist is null. It returns without touching the service when
     * the service plays some other playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                // When the service already holds this very activity playlist object, the index
                // repair is skipped and only the state is copied.
                if(!servicePlaylist.equals(this.playlist)) {
                    if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's own index is trusted only if it points at the item the service
                    // reports as current.
                    int currentTrack = servicePlaylist.getCurrentIndex();
                    // Otherwise the current item is searched in newPlaylist, first as an item and
                    // then by uri. For example, index -1 with a current uri found at position 2
                    // yields 2.
                    if(currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), this.audioService.getCurrentItem())) {
                        AudioItem audioItem = this.audioService.getCurrentItem();
                        if(audioItem != null) {
                            currentTrack = newPlaylist.indexOf(audioItem);
                            if(currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else {
                            currentTrack = -1;
                        }
                    }

                    // An index that stays -1, or falls outside newPlaylist, leaves newPlaylist's
                    // current index unchanged.
                    if(newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                // The playback state travels with the list, and saveListState later persists it by
                // name.
                newPlaylist.playerState = this.audioService.getState();
            }

            // With no service playlist at all, the list is handed over directly, without repair.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The checks run in order: storage mounted, playlist present, valid index, not a live stream,
     * and not a ringtone on a device without a phone. Only then does SetRingtoneService start,
     * with the item, folder and type. Each failure shows a long toast.
     */
    private void setItemAsSound(final int itemId, final int itemType) {
        if(isStorageMounted()) {
            if(playlist != null) {
                AudioItem audioItem;
                if(playlist.isValidIndex(itemId)) {
                    audioItem = playlist.getItem(itemId);
                }
                else {
                    audioItem = null;
                }
                if(audioItem != null) {
                    // Live streams have no file to copy. The toast names the sound type through
                    // getSoundTypeName, and 1 is Toast.LENGTH_LONG.
                    if(audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(itemType)),
                                1).show();
                    }
                    else if(!this.hasCellularPhone() && itemType == 1) {
                        // Only type 1, the ringtone, is refused here; notification and alarm
                        // sounds still go through without a phone.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // SetRingtoneService reports back with the RINGTONE_SET or ERROR
                        // broadcasts that SetRingtoneReceiver is registered for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.ixlevan.usanews.SetRingtoneService.RINGTONE_TYPE", itemType);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(itemType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String text) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Moves the cursor, then starts the service's play action for trackIndex with auto-play off.
     * If the activity is not yet bound, it binds with the same intent.
     */
    private void playTrack(final int trackIndex) {
        if(playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The item is read from the adapter, so nothing plays while the adapter is missing or has
        // no item at trackIndex.
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if(adapter != null) {
            audioItem = (AudioItem)adapter.getItem(trackIndex);
        }

        // The playlist is handed over before the play intent, so the service resolves TRACK_INDEX
        // against this list.
        if(audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Dropping the cached view makes refreshPlayerState fetch and set the now-playing
            // title, since it sets the title only when this reference is null.
            this.trackTitleView = null;
            // Flag 1 is BIND_AUTO_CREATE. onServiceConnected then refreshes the display; an
            // already bound service is refreshed at once.
            if(!audioServiceBound) {
                this.audioServiceBinding = true;
                this.bindService(intent, audioServiceConnection, 1);
            }
            else {
                this.refreshPlayerState();
            }
        }
    }

    private void setTrackTitle(String text) {
        this.statusText = text;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Only 1, 2 and 4 are valid; any other value throws IllegalArgumentException. setItemAsSound
     * receives just these three from the request-type mapping.
     */
    private String getSoundTypeName(int soundType) {
        int soundNameRes;
        switch(soundType) {
            case 1: {
                soundNameRes = R.string.ringtone;
                break;
            }
            case 2: {
                soundNameRes = R.string.notification_sound;
                break;
            }
            case 4: {
                soundNameRes = R.string.alarm_sound;
                break;
            }
            // A value outside the mapping, such as 3, ends up here rather than meaning alarm.
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }

        return this.getString(soundNameRes);
    }

    /**
     * Yields "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager service to rebuild the playlist from the four resource arrays and save it.
     * Completion comes as PLAYLIST_EXPANDED, and failure as ERROR with status ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlevan.usanews.Radio99661.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio99661_PlaylistManager.class);
        // Unlike the direct path in onCreate, no tracks are added here; the array resource ids
        // travel in the intent instead.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio99661/radio_playlist_6";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
        expander.shuffleMode = shuffleMode;
        // Repeat starts OFF, and the playlist id is the activity's class name, which lets
        // isSamePlaylist comparisons match across rebuilds.
        expander.repeatMode = Playlist.RepeatMode.OFF;
        Class actualClass = this.getClass();
        expander.id = actualClass.getName();
        // The expander result is published as the manager's current playlist before the service
        // starts working on it.
        Radio99661_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILES_RES_ID", R.array.Radio99661_track_files);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio99661_track_titles);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio99661_track_descriptions);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio99661_track_types);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99661_playlist.json");
        // Because the manager saves after expanding, the PLAYLIST_EXPANDED branch of the receiver
        // does not call savePlaylist.
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // Starts the refresh spinner, or records it for the menu when the menu is not built yet.
        this.showRefreshAction();
    }

    /**
     * Creates the adapter on the first call, or swaps its playlist later, then restores the saved
     * scroll row. It does nothing at all when the RecyclerView is missing.
     */
    private void refreshAdapter() {
        if(this.recyclerView == null) {
            return;
        }

        // This activity is the adapter's context, its item click listener and its context menu
        // listener.
        if(this.recyclerView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio99661);
            this.recyclerView.setAdapter(playlistAdapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // Scrolls to the "listIndex" that saveListState stored.
        this.restoreScrollPosition();
        // Auto-play waits for both a playlist and a bound service; when either is missing, the
        // flags stay set for onServiceConnected or a later call.
        if(this.playlist != null && this.audioService != null) {
            // An explicit AutoPlayTrack from the intent wins over autoPlayOnStart and is consumed
            // here even when playback is not started.
            if(this.autoPlayTrack >= 0) {
                boolean playlistMatch = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !playlistMatch) {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
            }
            else {
                // Both auto-play paths start a track only when the service is stopped, or paused
                // on a different playlist, so a running or paused session of this list is left
                // alone.
                if(!this.autoPlayOnStart) {
                    return;
                }

                boolean playlistMatch = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !playlistMatch) {
                    this.playTrack(0);
                }
            }

            // Reached on either path once a service is present, so start-up auto-play happens at
            // most once.
            this.autoPlayOnStart = false;
        }
    }

    /**
     * Mode 0 is MODE_PRIVATE. The file under this name holds PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getAudioPrefs() {
        return this.getSharedPreferences("com.ixlevan.usanews.AudioActivity", 0);
    }

    /**
     * getPreferences is private to this activity class; row 0 is the default when nothing was
     * saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = this.getPreferences(0);
        if(preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the scroll row, the playlist's playback state name and its current index to the
     * activity's private prefs. Each onPause and the refresh item call it.
     */
    private void saveListState() {
        if(this.layoutManager != null) {
            // -1 means no row is fully visible, as with an empty list or a row taller than the
            // screen, and it is stored as 0.
            int firstVisiblePos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisiblePos == -1) {
                firstVisiblePos = 0;
            }

            SharedPreferences audioPrefs = this.getPreferences(0);
            if(audioPrefs != null) {
                SharedPreferences.Editor editor = audioPrefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", firstVisiblePos);
                    if(this.playlist != null) {
                        AudioService.PlaybackState playbackState = this.playlist.playerState;
                        editor.putString("playerState", playbackState.name());
                        int playlistPos = this.playlist.getCurrentIndex();
                        editor.putInt("currentTrack", playlistPos);
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the bound service holds a playlist that isSamePlaylist matches to this one,
     * whether or not it is playing. The receivers use it to ignore events from other playlists.
     */
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Precedence: the saved preference, then the activity playlist, then the service, and finally
     * SEQUENTIAL. For example, a saved "SHUFFLE" wins even over a playlist set to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences audioPrefs = this.getAudioPrefs();
        String savedMode = audioPrefs != null ? audioPrefs.getString("PLAYLIST_MODE", null) : null;
        // The saved string is matched against enum names, so a missing or unknown value leaves
        // shuffleMode null and falls to the next source.
        for(Playlist.ShuffleMode mode : Playlist.ShuffleMode.values()) {
            if(mode.name().equals(savedMode)) {
                shuffleMode = mode;
            }
        }
        if(shuffleMode == null) {
            if(playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if(audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Before onCreateOptionsMenu has run, the request is kept in refreshSpinning so it can be
     * replayed then.
     */
    private void showRefreshAction() {
        if(this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshSpinning = false;
        }
        else {
            this.refreshSpinning = true;
        }
    }

    /**
     * The flag is cleared even without a menu, so a later menu build does not start spinning.
     */
    private void hideRefreshAction() {
        if(this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.refreshSpinning = false;
    }

    /**
     * Does nothing unless the service is bound and holds this playlist. It sets the title, the
     * time and the buttons, and while playing it starts the one-second progressUpdater.
     */
    private void refreshPlayerState() {
        if(this.audioService != null && this.isPlaybackActive()) {
            // With no current track, the time resets but the title is left alone.
            if(this.audioService.hasCurrentTrack()) {
                if(this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                // -1 means the position is unknown and shows as "0:00"; any other value goes
                // through TimeFormatter.format.
                int playerPosition = this.audioService.getPosition();
                if(playerPosition != -1) {
                    this.setCurrentTimeText(TimeFormatter.format(playerPosition));
                }
                else {
                    this.setCurrentTimeText("0:00");
                }

                // The first tick is posted on the time view, after which progressUpdater
                // reschedules itself while playback continues.
                if(this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            }
            else {
                this.setCurrentTimeText("0:00");
            }

            // Passing isPlaying means a paused service shows the play button.
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The playlist must be published as the manager's current playlist before the SAVE intent,
     * because the manager saves that object.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlevan.usanews.Radio99661.PlaylistManager.action.SAVE", null, this, Radio99661_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99661_playlist.json");
        Radio99661_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * The position comes from the adapter's row click.
     */
    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as -1 for a row no longer bound, are ignored.
        if(position < 0) {
            return;
        }

        this.playTrack(position);
        Radio99661.getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row position and its group id selects the action in
     * onContextItemSelected: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if(playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if(audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // The track info entry is added only when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            int groupId;
            int order;
            int text;
            // The ringtone entry also needs a phone, matching the refusal in setItemAsSound.
            if(this.ringtoneEnabled && this.hasCellularPhone()) {
                groupId = 1;
                order = 0;
                text = R.string.audio_context_menu_ringtone;
                menu.add(groupId, position, order, text);
            }

            if(this.notificationEnabled) {
                groupId = 2;
                order = 0;
                text = R.string.audio_context_menu_notification_sound;
                menu.add(groupId, position, order, text);
            }

            if(this.alarmEnabled) {
                groupId = 3;
                order = 0;
                text = R.string.audio_context_menu_alarm_sound;
                menu.add(groupId, position, order, text);
            }

            if(this.shareEnabled) {
                groupId = 4;
                order = 0;
                text = R.string.audio_context_menu_share;
                menu.add(groupId, position, order, text);
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        int titleId = R.string.Radio99661_activity_title;
        return this.getString(titleId);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Names of activities that count as parents, read from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * 50 is the request code from requestSettingsPermission. If the grant now holds,
     * requestItemSound runs again with the stored pair and may then ask for storage permission.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Other request codes go straight to super.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // Both values must still be set, because the dialog's cancel paths reset them to
                // -1.
                if ((this.pendingRequestType != -1) && (this.pendingItemId != -1)) {
                    this.requestItemSound(this.pendingRequestType, this.pendingItemId);
                }
            }
            else {
                this.pendingRequestType = -1;
                this.pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the player buttons by view id. Views without a matching id do nothing, and a null
     * view is ignored.
     */
    @Override
    public void onClick(View view) {
        int id;
        if(view == null) {
            return;
        }

        id = view.getId();
        // Play hands the whole playlist to the service and starts at the playlist's current index,
        // or 0 without a playlist.
        if(id == R.id.play) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackNumber;
                if(playlist != null) {
                    trackNumber = playlist.getCurrentIndex();
                }
                else {
                    trackNumber = 0;
                }

                intent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", trackNumber);
                intent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
                this.startService(intent);
                Radio99661.getEventName();
                this.getActivityTitleForAnalytics();
            }
        }
        else if(id == R.id.pause) {
            // Pause and stop only send the service action; the button and title updates arrive
            // later through AudioServiceReceiver.
            if(this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        }
        else if(id == R.id.stop) {
            if(this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        }
        else if(id == R.id.prev) {
            // While the service is on this playlist, previous and next are sent to it; otherwise
            // only the local cursor moves and the list redraws, with nothing played.
            if(this.isPlaybackActive()) {
                Intent prevIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                this.startService(prevIntent);
            }
            else {
                // The adapter is redrawn so the highlighted current row follows the moved cursor.
                if(this.playlist != null) {
                    this.playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if(id == R.id.next) {
            if(this.isPlaybackActive()) {
                Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                this.startService(nextIntent);
            }
            else {
                if(this.playlist != null) {
                    this.playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if(id == R.id.indicator_shuffle) {
            // Toggles between the two modes, starting from whatever getShuffleMode resolves, and
            // shows a confirmation toast.
            Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
            Playlist.ShuffleMode newShuffleMode;
            String message;
            if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                message = this.getString(R.string.audio_shuffle_is_on);
                this.setShuffleMode(newShuffleMode, message);
            }
            else {
                newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                message = this.getString(R.string.audio_shuffle_is_off);
                this.setShuffleMode(newShuffleMode, message);
            }
        }
        else if(id == R.id.indicator_repeat) {
            // A missing playlist or repeat mode counts as OFF.
            Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null
                    ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            switch (repeatMode) {
                case OFF: {
                    Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    String message = this.getString(R.string.repeating_current_song);
                    this.setRepeatMode(newRepeatMode, message);
                    break;
                }
                case ONE_TRACK: {
                    Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    String message = this.getString(R.string.repeating_all_songs);
                    this.setRepeatMode(newRepeatMode, message);
                    break;
                }
                case ALL_TRACKS: {
                    Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                    String message = this.getString(R.string.repeat_is_off);
                    this.setRepeatMode(newRepeatMode, message);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * The item id is the playlist position set in onCreateItemContextMenu, and the group id picks the
     * action. Handled groups return true. Unknown groups, and id -1, go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean result;
        int id = menuItem.getItemId();
        if(id != -1) {
            int groupId = menuItem.getGroupId();
            int text = R.string.error_could_not_get_selected_item;
            switch(groupId) {
                // Groups 1 to 3 first check write-settings access, and requestItemSound then
                // handles storage permission, so at most two prompts happen in that order.
                case 1: {
                    if(this.ringtoneEnabled) {
                        // The group number is passed on as the request type: 1, 2 and 3 become
                        // sound types 1, 2 and 4 in requestItemSound.
                        if(this.canWriteSettings()) {
                            this.requestItemSound(1, id);
                        }
                        else {
                            this.requestSettingsPermission(1, id);
                        }
                    }
                    break;
                }
                case 2: {
                    if(this.notificationEnabled) {
                        if(this.canWriteSettings()) {
                            this.requestItemSound(2, id);
                        }
                        else {
                            this.requestSettingsPermission(2, id);
                        }
                    }
                    break;
                }
                case 3: {
                    if(this.alarmEnabled) {
                        if(this.canWriteSettings()) {
                            this.requestItemSound(3, id);
                        }
                        else {
                            this.requestSettingsPermission(3, id);
                        }
                    }
                    break;
                }
                // Shares a plain-text line about the item through ACTION_SEND. A missing item or
                // playlist shows an error toast, and nothing starts.
                case 4: {
                    if(this.shareEnabled) {
                        Intent shareIntent = null;
                        if(this.playlist != null) {
                            AudioItem item = this.playlist.getItem(id);
                            if(item != null) {
                                String listeningText = this.getListeningToText(item);
                                // An item with neither title nor uri gives an empty text, so the
                                // app name is shared instead.
                                if(listeningText.length() == 0) {
                                    listeningText = this.getString(R.string.listening_to, new Object[]{AppUtils.getAppName(this, this.themeColor)});
                                }

                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", listeningText);
                            }
                            else {
                                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                }
                // Sets the item first, because onPrepareDialog for dialog 3 reads pendingItem to
                // start the fetch.
                case 6: {
                    if(this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(id);
                        if(audioItem != null) {
                            this.pendingItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                }
                // Downloads a non-live downloadable item and plays it afterwards. The play request
                // is wrapped in a PendingIntent that the cache fires once the download ends.
                case 11: {
                    if(this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(id);
                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own code from RequestCodes.next(). With
                            // flags 0, getService returns any existing match without updating its
                            // extras, so the code helps keep the load and play intents apart.
                            int requestCode = RequestCodes.next();
                            Playlist queue = this.playlist;
                            String audioTitle = audioItem.title;
                            Intent playIntent = new Intent("com.ixlevan.usanews.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
                            if(queue != null) {
                                playIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_ID", queue.id);
                            }

                            String managerPrefix = Radio99661_PlaylistManager.getActionPrefix();
                            playIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_MANAGER_PREFIX", managerPrefix);
                            if(audioTitle != null && !audioTitle.isEmpty()) {
                                playIntent.putExtra("com.ixlevan.usanews.extra.TITLE", audioTitle);
                            }

                            // The play intent carries a PendingIntent that reloads the saved
                            // playlist file, along with the manager prefix and the playlist id.
                            Intent loadIntent = Radio99661_PlaylistManager.createLoadIntent(this, "Radio99661_playlist.json");
                            int loadCode = RequestCodes.next();
                            PendingIntent loadPending = PendingIntent.getService(this, loadCode, loadIntent, 0);
                            playIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_LOAD_INTENT", loadPending);
                            // Flags 0 create the PendingIntent if no matching one exists.
                            PendingIntent playPending = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if(playPending == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                            else {
                                // A bound cache service queues the download directly; otherwise
                                // the DOWNLOAD action with AUTOPLAY true carries the same play
                                // PendingIntent.
                                if(this.audioCacheService != null) {
                                    this.audioCacheService.queueDownload(audioItem.uri, false, true, playPending);
                                }
                                else {
                                    Intent cacheIntent = new Intent("com.ixlevan.usanews.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.ixlevan.usanews.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY_INTENT", playPending);
                                    this.startService(cacheIntent);
                                }

                                Radio99661.getEventName();
                                this.getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                }
                // Download only: AUTOPLAY is false and no play intent is attached.
                case 12: {
                    if(this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(id);
                        if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.downloadFile(audioItem.uri);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.ixlevan.usanews.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlevan.usanews.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; without it, nothing happens.
                case 13: {
                    if(this.playlist != null && this.audioCacheService != null) {
                        AudioItem item2 = this.playlist.getItem(id);
                        if(item2 != null) {
                            this.audioCacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;
                }
                // Both groups play the row, just like a tap on it.
                case 14:
                case 15: {
                    this.playTrack(id);
                    Radio99661.getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only when the row is the service's current track on this
                // playlist, and auto-play is turned off first.
                case 16: {
                    if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
                        if(this.playlist.isCurrentIndex(id)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(pauseIntent);
                        }
                    }
                    break;
                }
                case 17: {
                    if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
                        if(this.playlist.isCurrentIndex(id)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(stopIntent);
                        }
                    }
                    break;
                }
                // Resets the stored progress of a track to 0. For the track now playing on this
                // playlist, playback stops first.
                case 18: {
                    if(this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        // Without a cache service, the playing track is still stopped, so changed
                        // is set and the list redraws.
                        if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.stopPlayback();
                            if(this.audioCacheService != null) {
                                String fileName = this.playlist.getUri(id);
                                this.audioCacheService.setProgress(fileName, 0);
                            }

                            changed = true;
                        }
                        else if(this.audioCacheService != null) {
                            // A track that is not playing needs the cache service to reset;
                            // otherwise nothing changes and nothing redraws.
                            String fileName2 = this.playlist.getUri(id);
                            this.audioCacheService.setProgress(fileName2, 0);
                            changed = true;
                        }

                        if(changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached file, directly through the bound service or with the DELETE
                // action.
                case 19: {
                    if(this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(id);
                        if(audioItem != null) {
                            if(this.audioCacheService != null) {
                                this.audioCacheService.deleteFile(audioItem.uri);
                            }
                            else {
                                Intent deleteIntent = new Intent("com.ixlevan.usanews.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.ixlevan.usanews.extra.FROM_URI", audioItem.uri);
                                this.startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    result = super.onContextItemSelected(menuItem);
                    return result;
                }
            }

            // Every handled group reports the selection as consumed, including cases where a check
            // stopped the action.
            return true;
        }
        else {
            result = super.onContextItemSelected(menuItem);
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate is expected to set the content view through the setContentView()
        // override, since the finds below rely on it.
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio99661_activity_title);
        // The controls stub is turned into radio_controls; -1 is View.NO_ID, so the inflated view
        // keeps the ids from its layout.
        ViewStub musicControls = (ViewStub)this.findViewById(R.id.music_controls);
        if(musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(-1);
            // If inflation yields nothing, the stub is hidden (8 is View.GONE).
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(8);
            }
        }
        // Only play, pause and stop get this listener here.
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if(this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }

        if(this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, because it is used without a null check.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // -1 is the unset marker; see the field.
        if(themeColor == -1) {
            themeColor = AppUtils.getAppNameResId(this);
        }
        boolean isRefreshed = false;
        // Restores dialog and title state first, because the playlist step below reads
        // showingTrackInfo and the pending item.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was running before recreation makes the playlist load below ask for max
            // age 0.
            if (pendingItem != null) {
                isRefreshed = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Restoring the title through setTrackTitle also stores it back into statusText.
            if(statusText != null) {
                this.setTrackTitle(statusText);
            }

            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        boolean fromNotification = false;
        // The intent can be null, and then neither extra is read.
        if(intent != null) {
            // AutoPlayTrack is taken only on a fresh create, so a rotation does not restart it.
            if(savedInstanceState == null) {
                this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Fresh create, not from a notification: auto-play track 0 once the service and playlist
        // are both ready.
        this.autoPlayOnStart = savedInstanceState == null && !fromNotification;
        // While the manager is not already expanding, the playlist comes either from the saved
        // file (expandable) or straight from the resource arrays.
        if (!Radio99661_PlaylistManager.isExpanding(this)) {
            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio99661_track_types, R.array.Radio99661_track_files);
            if (this.playlistIsExpandable) {
                this.needRefreshAction = true;
                // For example, with the info dialog open after rotation, the request uses max age
                // 0; a normal launch uses one day.
                loadPlaylist((this.showingTrackInfo || isRefreshed ? 0L : 86400000L));
            }
            else {
                // Non-expandable lists are built from the four arrays with repeat OFF and the
                // saved or default shuffle mode, then shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.folder = "Radio99661/radio_playlist_6";
                Playlist.PlaylistExpander expander = builder.addTracks(this, R.array.Radio99661_track_files, R.array.Radio99661_track_titles, R.array.Radio99661_track_descriptions, R.array.Radio99661_track_types);
                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                expander.repeatMode = repeatMode;
                Class activityClass = this.getClass();
                expander.id = activityClass.getName();
                // Nothing is saved on this path; savePlaylist runs in onStop only for expandable
                // playlists.
                this.playlist = expander.build();
                this.refreshAdapter();
            }
        }
        else {
            // On recreation the flags were already restored from the bundle, so they are computed
            // only on a fresh create.
            if (savedInstanceState == null) {
                this.playlistIsExpandable = this.needRefreshAction = Playlist.isExpandable(this, R.array.Radio99661_track_types, R.array.Radio99661_track_files);
            }

            // The running expansion shows the spinner; PLAYLIST_EXPANDED or ERROR_EXPANDING will
            // hide it.
            if (Radio99661_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
        this.setVolumeControlStream(3);
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // Stores the current rotation in displayRotation when a display is available.
        WindowManager windowManager = (WindowManager)this.getSystemService("window");
        Display display = windowManager.getDefaultDisplay();
        if(display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 selects the theme's primary color until a toolbar swatch arrives.
        this.applyToolbarColor(-1);
    }

    /**
     * Managed dialogs: 2 is the track info dialog and 3 is the progress dialog shown while the
     * info is fetched. Other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch (id) {
            case 2: {
                // The view is kept in a field so onPrepareDialog can refill it each time the
                // dialog is shown.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                // Indeterminate, because the fetch reports no progress.
                ProgressDialog dialog1 = new ProgressDialog(this);
                result = dialog1;
                dialog1.setMessage(this.getString(R.string.getting_track_info));
                dialog1.setIndeterminate(true);
                dialog1.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel acts only while a task exists. It cancels the task, drops the
                        // pending item and removes the dialog so a later show creates it afresh.
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                result = super.onCreateDialog(id);
            }
        }

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // When enabled, the share item stays in the bar with its icon; otherwise it is removed
        // from the menu.
        if(this.showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if(shareMenuItem != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
                shareMenuItem.setShowAsAction(2);
                if(shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(2);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists; a spin requested before the menu
        // existed is replayed now that the item is known.
        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.refreshSpinning) {
                this.showRefreshAction();
            }
        }
        else {
            // Clearing the reference makes showRefreshAction record the spin in refreshSpinning
            // instead.
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels the fetch so it does not finish into a destroyed activity.
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingItem = null;
        // Drops the service reference; unbinding already happened in onStop.
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A true result returns at once; false falls through to super.onOptionsItemSelected at the
        // end.
        boolean result = true;
        switch(item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            case R.id.refresh: {
                // Saves the scroll row before the rebuild, so refreshAdapter can scroll back to it
                // afterwards.
                this.saveListState();
                this.expandPlaylist();
                Radio99661.getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }

            case R.id.repeat_mode_all: {
                // Each repeat item needs a playlist and returns false without one.
                if(this.playlist != null) {
                    Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(newRepeatMode, null);
                    break;
                }
                result = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if(this.playlist != null) {
                    Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(newRepeatMode, null);
                    break;
                }
                result = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if(this.playlist != null) {
                    Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(newRepeatMode, null);
                    break;
                }
                result = false;
                break;
            }
            case R.id.share: {
                String listeningToText = "";
                // While the service has a track, the text comes from its now-playing text,
                // skipping the no_track placeholder, plus a shareable uri.
                if(this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        listeningToText = this.getString(R.string.listening_to, new Object[]{trackTitle});
                    }

                    // For example, now-playing "Jazz FM" with a shareable uri gives the
                    // listening_to text for "Jazz FM", then a space, then the uri; with no usable
                    // title, the uri alone.
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.hasShareableUri()) {
                        if(listeningToText.length() > 0) {
                            listeningToText = listeningToText + " ";
                        }

                        listeningToText = listeningToText + currentItem.uri;
                    }
                }
                else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // Without a service track, the playlist's current item is described by
                    // getListeningToText.
                    AudioItem item2 = this.playlist.getCurrentItem();
                    listeningToText = this.getListeningToText(item2);
                }

                // Nothing usable: the app name is shared.
                if(listeningToText.length() == 0) {
                    listeningToText = this.getString(R.string.listening_to, new Object[]{AppUtils.getAppName(this, themeColor)});
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", listeningToText);
                this.startActivity(shareIntent);
                result = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(newShuffleMode, null);
                // The shuffle items change the mode but leave result false, so
                // super.onOptionsItemSelected is also called.
                result = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(newShuffleMode, null);
                result = false;
                break;
            }
            case R.id.stop: {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            default: {
                result = false;
            }
        }

        // Short-circuits: super runs only for items not handled above.
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves on each pause, so the scroll row and track survive the activity being stopped or
        // killed.
        this.saveListState();
        this.configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For dialog 2, each row (heading, divider line and text) is shown with its value when
        // non-empty and hidden with GONE otherwise; the title falls back to track_has_no_title.
        if(id == 2) {
            // Nothing is filled unless the info is meant to be visible and the view exists.
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    // For example, a null or empty trackInfoTitle shows the track_has_no_title
                    // string.
                    String title = this.trackInfoTitle != null && this.trackInfoTitle.length() > 0?this.trackInfoTitle:this.getString(R.string.track_has_no_title);
                    titleText.setText(title);
                }

                View lineView1 = this.trackInfoView.findViewById(R.id.artist_heading);
                View lineView2 = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                int visibility;
                // The artist, album and year rows reuse the same three locals; showTrackInfo
                // empties those fields, so their rows end up hidden.
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(lineView1 != null) {
                        lineView1.setVisibility(0);
                    }

                    if(lineView2 != null) {
                        lineView2.setVisibility(0);
                    }

                    if(artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                }
                else {
                    if(lineView1 != null) {
                        visibility = 8;
                        lineView1.setVisibility(visibility);
                    }

                    if(lineView2 != null) {
                        visibility = 8;
                        lineView2.setVisibility(visibility);
                    }

                    if(artistText != null) {
                        visibility = 8;
                        artistText.setVisibility(visibility);
                    }
                }

                // The lines below reuse the artist variables for the album row.
                lineView1 = this.trackInfoView.findViewById(R.id.album_heading);
                lineView2 = this.trackInfoView.findViewById(R.id.album_line);
                artistText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(lineView1 != null) {
                        visibility = 0;
                        lineView1.setVisibility(visibility);
                    }

                    if(lineView2 != null) {
                        visibility = 0;
                        lineView2.setVisibility(visibility);
                    }

                    if(artistText != null) {
                        artistText.setText(this.trackInfoAlbum);
                        visibility = 0;
                        artistText.setVisibility(visibility);
                    }
                }
                else {
                    if(lineView1 != null) {
                        visibility = 8;
                        lineView1.setVisibility(visibility);
                    }

                    if(lineView2 != null) {
                        visibility = 8;
                        lineView2.setVisibility(visibility);
                    }

                    if(artistText != null) {
                        visibility = 8;
                        artistText.setVisibility(visibility);
                    }
                }

                lineView1 = this.trackInfoView.findViewById(R.id.year_heading);
                lineView2 = this.trackInfoView.findViewById(R.id.year_line);
                artistText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(lineView1 != null) {
                        visibility = 0;
                        lineView1.setVisibility(visibility);
                    }

                    if(lineView2 != null) {
                        visibility = 0;
                        lineView2.setVisibility(visibility);
                    }

                    if(artistText != null) {
                        artistText.setText(this.trackInfoYear);
                        visibility = 0;
                        artistText.setVisibility(visibility);
                    }
                }
                else {
                    if(lineView1 != null) {
                        visibility = 8;
                        lineView1.setVisibility(visibility);
                    }

                    if(lineView2 != null) {
                        visibility = 8;
                        lineView2.setVisibility(visibility);
                    }

                    if(artistText != null) {
                        visibility = 8;
                        artistText.setVisibility(visibility);
                    }
                }

                lineView1 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView2 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                artistText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(lineView1 != null) {
                        visibility = 0;
                        lineView1.setVisibility(visibility);
                    }

                    if(lineView2 != null) {
                        visibility = 0;
                        lineView2.setVisibility(visibility);
                    }

                    if(artistText != null) {
                        artistText.setText(this.trackInfoShoutcast);
                        visibility = 0;
                        artistText.setVisibility(visibility);
                    }
                }
                else {
                    if(lineView1 != null) {
                        visibility = 8;
                        lineView1.setVisibility(visibility);
                    }

                    if(lineView2 != null) {
                        visibility = 8;
                        lineView2.setVisibility(visibility);
                    }

                    if(artistText != null) {
                        visibility = 8;
                        artistText.setVisibility(visibility);
                    }
                }

                lineView1 = this.trackInfoView.findViewById(R.id.description_heading);
                lineView2 = this.trackInfoView.findViewById(R.id.description_line);
                artistText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(lineView1 != null) {
                        visibility = 0;
                        lineView1.setVisibility(visibility);
                    }

                    if(lineView2 != null) {
                        visibility = 0;
                        lineView2.setVisibility(visibility);
                    }

                    if(artistText != null) {
                        artistText.setText(this.trackInfoDescription);
                        visibility = 0;
                        artistText.setVisibility(visibility);
                        // The scroll is restored only when the description row is shown, since
                        // that is the row that makes the view tall.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // Posted so the scroll runs after layout; before layout, the
                            // ScrollView has no content height and scrollTo would have no effect.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Radio99661.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if(lineView1 != null) {
                        visibility = 8;
                        lineView1.setVisibility(visibility);
                    }

                    if(lineView2 != null) {
                        visibility = 8;
                        lineView2.setVisibility(visibility);
                    }

                    if(artistText != null) {
                        visibility = 8;
                        artistText.setVisibility(visibility);
                    }

                }
            }
        }
        else if(id == 3) {
            // Dialog 3 starts the fetch for pendingItem. The task's listener later calls into
            // showTrackInfo, which removes this dialog and shows dialog 2.
            if(pendingItem != null) {
                final AudioItem item = pendingItem;
                // Live streams are queried as streams unless their uri equals lastBadHtml, in
                // which case the dialog shows the title with empty info.
                if(item.type.isLiveStream()) {
                    // The task is stored before it runs so that cancelling the dialog can reach
                    // it.
                    if(this.isDifferentFromLastBad(item.uri)) {
                        this.pendingItem = item;
                        StreamInfoTask.Listener streamListener = new PlaylistItemListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(streamListener);
                        this.trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }

                    // showTrackInfo removes dialog 3 and opens dialog 2 with just the title and
                    // description.
                    this.showTrackInfo(item, TrackInfo2.empty());
                    return;
                }

                // Non-live items use one callback shape, for both packaged assets and remote
                // files.
                this.pendingItem = item;
                TrackInfoCallback listener = new TrackInfoResultCallback(this, item);

                // Assets are read through a file descriptor opened inside the APK's assets.
                if(item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    this.trackInfoTask = task;

                    try {
                        String url = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : "Radio99661/radio_playlist_6";
                        // A null or empty folder leaves the uri as the path; otherwise, for
                        // example, folder "Radio99661/radio_playlist_6" and uri "a.mp3" give
                        // "Radio99661/radio_playlist_6/a.mp3".
                        String filePath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(filePath)});
                        return;
                    }
                    catch(IOException e) {
                        // A missing asset clears the fetch state and posts the defaults runnable
                        // instead of leaving the progress dialog up.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingItem = null;
                        if(this.handler != null) {
                            this.handler.post(new TrackInfoDefaultsRunnable(this, item));
                        }

                        return;
                    }
                }

                // Anything else is fetched from its uri.
                RemoteInfoTask task = new RemoteInfoTask(listener);
                this.trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            // With no pending item there is nothing to fetch, so the error runnable is posted.
            if(this.handler != null) {
                this.handler.post(new TrackInfoErrorRunnable(this));
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestType, String[] permissions, int[] grantResults) {
        // The codes 1, 2 and 3 are the request types from requestItemSound; other codes go to
        // super.
        switch(requestType) {
            case 1: {
                // An empty result array, as when the request is interrupted, counts as a denial; 0
                // is PERMISSION_GRANTED.
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setItemAsSound(this.pendingItemId, 1);
                }
                break;
            }
            case 2: {
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setItemAsSound(this.pendingItemId, 2);
                }
                break;
            }
            case 3: {
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    this.setItemAsSound(this.pendingItemId, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestType, permissions, grantResults);
            }
        }

        // The pair is cleared on every outcome, granted or not.
        this.pendingRequestType = -1;
        this.pendingItemId = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists look at the manager's status when the activity returns.
        if (playlistIsExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Radio99661_PlaylistManager.getStatus(this);
            // EXPANDED triggers a fresh expansion, and SAVED reloads the file with a one-day max
            // age; any other status does nothing.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // it.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a running fetch is saved; onCreate treats its presence as a reason to load with max
        // age 0.
        if(this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is meant to be showing;
        // otherwise no offset is saved and onCreate restores 0.
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        // refreshSpinning is saved under a key that onCreate reads back into the same field.
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        Intent startIntent;
        super.onStart();
        // The player type preference is read on each start.
        this.playbackMode = PodcastPreferences.getPlayerType(this);
        // audioServiceBinding blocks a second bindService while a bind is still pending; onStop
        // clears both flags.
        if (!this.audioServiceBound) {
            if (!this.audioServiceBinding) {
                this.audioServiceBinding = true;
                startIntent = new Intent("com.ixlevan.usanews.audio.action.START", null, this, AudioService.class);
                startIntent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
                this.bindService(startIntent, this.audioServiceConnection, 1);
            }
        }

        if (this.audioServiceReceiver == null) {
            // All five service broadcasts go to one receiver, which drops them unless the service
            // holds this playlist.
            IntentFilter filter = new IntentFilter("com.ixlevan.usanews.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.usanews.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.usanews.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.usanews.broadcast.ERROR");
            // The DEFAULT category is added to each filter here.
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter filter2 = new IntentFilter("com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET");
            filter2.addAction("com.ixlevan.usanews.SetRingtoneService.ERROR");
            filter2.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter2);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter3 = new IntentFilter("com.ixlevan.usanews.Radio99661.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter3.addAction("com.ixlevan.usanews.Radio99661.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter3.addAction("com.ixlevan.usanews.Radio99661.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter3.addAction("com.ixlevan.usanews.Radio99661.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter3.addAction("com.ixlevan.usanews.Radio99661.PlaylistManager.broadcast.ERROR");
            filter3.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter3);
            }
        }

        // This does nothing until audioService is set and holds this playlist; a first start is
        // refreshed again from onServiceConnected.
        this.refreshPlayerState();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saves the playlist unless the manager is already saving it.
        if (this.playlistIsExpandable) {
            if (!Radio99661_PlaylistManager.isSaving(this)) {
                this.savePlaylist();
            }
        }

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Unbinds after a completed bind or a pending one, and clears both flags so the next
        // onStart binds again.
        if (this.audioServiceBound || this.audioServiceBinding) {
            this.unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.audioServiceBinding = false;
        }

        // onServiceConnected starts the blinker again after the next onStart binds.
        if(this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Views are dropped so the lazy lookups fetch them again after the next start.
        this.trackTitleView = null;
        this.seekBar = null;
        // Collapses the refresh action view and clears refreshSpinning.
        this.hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchBodyText) {
        // -1 means no swatch colour, and the controls keep their background.
        if(swatchRgb != -1) {
            this.toolbarColor = swatchRgb;
            LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
            if(musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        // The body text colour tints the controls; -1 falls back to the theme colour inside
        // applyToolbarColor.
        this.applyToolbarColor(swatchBodyText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The audio_main layout must supply the music_controls stub, the recycler and the ad
        // layout that onCreate looks up.
        this.setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns the service's broadcasts into UI updates. Every broadcast is dropped while the bound
     * service holds another playlist or none.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // For example, a STATE_CHANGED broadcast from another screen's playlist changes
            // nothing here.
            if(!Radio99661.this.isPlaybackActive()) {
                return;
            }

            if("com.ixlevan.usanews.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.ixlevan.usanews.extra.STATE");
                intent.getIntExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 0);
                // The state extra must hold an AudioService.PlaybackState name, because valueOf
                // throws for anything else.
                switch(AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing shows the new title and the pause button, stops the blink and
                    // resets the seek bar and time.
                    case Preparing: {
                        if(Radio99661.this.audioService != null) {
                            Radio99661.this.setTrackTitle(Radio99661.this.audioService.getNowPlayingText());
                        }

                        Radio99661.this.updatePlayPauseButtons(true);
                        if(Radio99661.this.blinker != null && Radio99661.this.currentTimeView != null) {
                            Radio99661.this.blinker.stop();
                            Radio99661.this.currentTimeView.setVisibility(0);
                        }

                        if(Radio99661.this.seekBar != null) {
                            Radio99661.this.seekBar.setProgress(0);
                        }

                        Radio99661.this.setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped resets the seek bar and time, shows play, stops the blink and makes
                    // sure the time stays visible.
                    case Stopped: {
                        if(Radio99661.this.seekBar == null) {
                            Radio99661.this.seekBar = (SeekBar)Radio99661.this.findViewById(R.id.seekbar);
                        }

                        if(Radio99661.this.seekBar != null) {
                            Radio99661.this.seekBar.setProgress(0);
                        }

                        Radio99661.this.setCurrentTimeText("0:00");
                        Radio99661.this.updatePlayPauseButtons(false);
                        if(Radio99661.this.blinker != null && Radio99661.this.currentTimeView != null) {
                            Radio99661.this.blinker.stop();
                            Radio99661.this.currentTimeView.setVisibility(0);
                        }

                        // The title is blanked unless it already shows the no_track placeholder.
                        if(Radio99661.this.statusText != null && !Radio99661.this.statusText.equals(Radio99661.this.getString(R.string.no_track))) {
                            Radio99661.this.setTrackTitle("");
                        }
                        break;
                    }
                    // Playing goes through refreshPlayerState, which also starts the one-second
                    // progress updates.
                    case Playing: {
                        Radio99661.this.refreshPlayerState();
                        Radio99661.this.updatePlayPauseButtons(true);
                        if(Radio99661.this.blinker != null && Radio99661.this.currentTimeView != null) {
                            Radio99661.this.blinker.stop();
                            Radio99661.this.currentTimeView.setVisibility(0);
                        }
                        break;
                    }
                    // Paused shows play and starts the blinking time label.
                    case Paused: {
                        Radio99661.this.updatePlayPauseButtons(false);
                        if(Radio99661.this.blinker != null) {
                            Radio99661.this.blinker.start();
                        }
                        break;
                    }
                    default:
                        break;
                }

                // Redraws after each state change so the rows can show the new state.
                RecyclerView.Adapter adapter = Radio99661.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            // The seek position updates the bar when it exists, and always the time text, via
            // TimeFormatter.format.
            if("com.ixlevan.usanews.broadcast.POSITION_CHANGED".equals(action)) {
                int position2;
                if(Radio99661.this.seekBar != null) {
                    position2 = intent.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);
                    Radio99661.this.seekBar.setProgress(position2);
                    Radio99661.this.setCurrentTimeText(TimeFormatter.format(position2));
                }
                else {
                    position2 = intent.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);
                    Radio99661.this.setCurrentTimeText(TimeFormatter.format(position2));
                }

                return;
            }

            String extra;
            // An empty text shows no_track; a real text is blanked while the service is stopped,
            // unless the title already shows no_track.
            if("com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                extra = intent.getStringExtra("com.ixlevan.usanews.extra.NOW_PLAYING_TEXT");
                String nowPlayingText = extra;
                if(extra != null && extra.length() != 0) {
                    // This keeps a late title change from reappearing after a stop.
                    if(Radio99661.this.audioService != null && Radio99661.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio99661.this.statusText != null && !Radio99661.this.statusText.equals(Radio99661.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                else {
                    // A null or empty extra shows the no_track placeholder.
                    nowPlayingText = Radio99661.this.getString(R.string.no_track);
                }

                Radio99661.this.setTrackTitle(nowPlayingText);
                return;
            }

            if("com.ixlevan.usanews.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            // The error message, if any, replaces the title.
            if("com.ixlevan.usanews.broadcast.ERROR".equals(action)) {
                extra = intent.getStringExtra("com.ixlevan.usanews.extra.ERROR_MESSAGE");
                if(extra != null) {
                    Radio99661.this.setTrackTitle(extra);
                }
            }
        }
    }

    private int iconColor = -536870913;
    private int highlightColor = -536870913;
    /**
     * Bound is set by onServiceConnected and cleared by onServiceDisconnected or onStop; binding
     * covers the gap between bindService and the connection.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * With these three off, the context menu adds no ringtone, notification or alarm entries, and
     * groups 1 to 3 do nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Share is on by default, both as a context entry and as the toolbar action.
     */
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private boolean timeVisible = false;
    /**
     * Created with the activity, so its runnables run on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Set from the default display's rotation in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track to auto-play from the launching intent's "AutoPlayTrack" extra; -1 means none. It is
     * consumed once.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection for AudioService. On connect it refreshes the display, shares or hands over the
     * playlist, and carries out any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service comes from the binder's serviceReference. Every use below checks it for null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;
            refreshPlayerState();
            // A service paused on this playlist starts the blinking time label at once.
            if (audioService != null && Radio99661.this.isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Radio99661.this.blinker != null) {
                    Radio99661.this.blinker.start();
                }
            }
            // With no activity playlist yet, as while an expandable playlist is still loading,
            // this block is skipped and refreshAdapter does the auto-play later.
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    // A service already on the same playlist lends its instance to the activity
                    // and adapter, so both see one current index and state.
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, takes the activity's playlist
                    // instead.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // As in refreshAdapter, auto-play starts only when the service is stopped, or
                // paused on a playlist that does not match this one.
                boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playlistMatch;
                // The explicit track wins, and both flags are cleared even when nothing starts.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                    return;
                }
                // Track 0 starts only for a fresh launch; the flag is cleared whatever happened.
                if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        // Only the bound flag is cleared; the audioService reference stays until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            audioServiceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService. It selects the cache file and merges this screen's cache
     * file into it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // The selected file must be set before the merge, which folds "Radio99661_cache.dat"
            // into it.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio99661_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // cacheHelper is nulled along with the flag.
            cacheServiceBound = false;
            cacheHelper = null;
        }
    };
    // Toggles the current-time label on and off while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (Radio99661.this.timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Each tick flips the flag, so the label alternates between visible and invisible.
                Radio99661.this.timeVisible = !Radio99661.this.timeVisible;
            }
        }
    });
    /**
     * Updates the seek bar and time once per second and reposts itself only while the service
     * reports playing; refreshPlayerState posts it again on resume.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means unknown and shows "0:00"; the bar receives the same raw value.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        Radio99661.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        Radio99661.this.setCurrentTimeText("0:00");
                    }
                    // With a seek bar, the next tick is posted on it; otherwise on the time view
                    // below.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                    return;
                }
                // Without a seek bar, only the time text updates.
                int position2 = audioService.getPosition();
                if (position2 != -1) {
                    Radio99661.this.setCurrentTimeText(TimeFormatter.format(position2));
                } else {
                    Radio99661.this.setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Handles the manager service's replies: adopt a loaded or expanded playlist, expand when
     * loading failed, and stop the spinner on expansion errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usanews.Radio99661.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = true;
                // Decided before the playlist is replaced: the service is updated only if it has
                // no playlist or holds the same playlist as the old activity list.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                // A loaded list always starts with repeat OFF and the saved shuffle mode, since
                // the stored repeat mode is not read back here.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio99661.this.getShuffleMode();
                Playlist managedPlaylist = Radio99661_PlaylistManager.getCurrentPlaylist();

                if (managedPlaylist != null) {
                    // The manager's static current playlist becomes the activity's list.
                    playlist = managedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist carries the service's current track over to the new
                    // object before the adapter redraws.
                    Radio99661.this.syncServicePlaylist(playlist);
                    Radio99661.this.refreshAdapter();
                    // The loaded list is saved again, so the manager's file reflects the modes set
                    // above.
                    Radio99661.this.savePlaylist();
                    // updateService can be true only when audioService was non-null at the check.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    Radio99661.this.refreshPlayerState();
                    if (audioService != null && Radio99661.this.isPlaybackActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
                return;
            }

            // No usable saved file: the list is rebuilt from the resource arrays, which also shows
            // the spinner.
            if ("com.ixlevan.usanews.Radio99661.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio99661.this.expandPlaylist();
                return;
            }

            // Same adoption as for LOADED, except that no save follows, since the expansion was
            // asked to save itself, and the spinner stops.
            if ("com.ixlevan.usanews.Radio99661.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio99661.this.getShuffleMode();
                Playlist managedPlaylist = Radio99661_PlaylistManager.getCurrentPlaylist();
                if (managedPlaylist != null) {
                    playlist = managedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    Radio99661.this.syncServicePlaylist(playlist);
                    Radio99661.this.refreshAdapter();
                    // Repeats the hand-over that syncServicePlaylist may already have made,
                    // keeping the service on the new object.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                Radio99661.this.hideRefreshAction();
                return;
            }

            // Only ERROR is acted on; PLAYLIST_SAVED ends here with nothing to do.
            if (!"com.ixlevan.usanews.Radio99661.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlevan.usanews.Radio99661.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.ixlevan.usanews.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_EXPANDING: {
                            Radio99661.this.hideRefreshAction();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if("com.ixlevan.usanews.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Background pass that reconciles the cache records of each playlist item with the files on
     * storage and with the service's playback state; it reports whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground reads everything through it.
         */
        Radio99661 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // With no playlist or no cache service, the pass changes nothing and returns false.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = isStorageMounted();
                boolean downloadAllowed = NetworkState.isConnected();
                if (activity.audioService != null) {
                    // isActive tells whether the service plays this playlist; otherwise the
                    // current item is AudioItem.empty(), and isCurrent only counts together with
                    // isActive.
                    boolean isActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // Stops early once the task is cancelled, between items.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A complete record whose file is gone, or whose storage is
                                // unmounted, is marked incomplete; a DOWNLOADED but incomplete
                                // record becomes complete if its file exists, and NONE otherwise.
                                if (cacheItem.complete) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setComplete(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setComplete(url, true);
                                    } else {
                                        activity.audioCacheService.setCacheState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only while connected, and only if
                                // they are downloadable and not live.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isActive || !isCurrent)) {
                                    // A record still marked playing or streaming, but no longer
                                    // the service's current item, is set to STOPPED.
                                    activity.audioCacheService.setCacheState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item of an active playlist takes the service's state:
                            // STREAMING or PLAYING while playing, PAUSED while paused.
                            if (isActive && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setCacheState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setCacheState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setCacheState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run; records with other states are
                    // skipped with continue.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.complete) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setComplete(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setComplete(url, true);
                                    } else {
                                        activity.audioCacheService.setCacheState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
