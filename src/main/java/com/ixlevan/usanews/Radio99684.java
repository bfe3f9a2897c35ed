package com.ixlevan.usanews;

import android.Manifest;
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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

/**
 * The activity is itself the click listener for the play, pause and stop buttons wired in
 * onCreate, and the row-tap and context-menu listener handed to the PlaylistAdapter in
 * refreshPlaylistView.
 */
public class Radio99684 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Background color taken from onToolbarSwatchReady and applied to the music_controls layout;
     * it is only replaced when a swatch other than -1 is reported.
     */
    private int toolbarSwatch;

    // Permissions
    private static final int PERMISSIONS_REQUEST_RINGTONE_WRITE = 1;
    private static final int PERMISSIONS_REQUEST_NOTIFICATION_SOUND_WRITE = 2;
    private static final int PERMISSIONS_REQUEST_ALARM_SOUND_WRITE = 3;

    /**
     * Kept apart from the request codes 1 to 3, which serve both as runtime permission request
     * codes and as selectors in handlePermissionAndSetSound; onActivityResult matches this value
     * to know the user is returning from the system write-settings screen.
     */
    private static final int REQUEST_GO_TO_WRITE_SETTINGS_PERMISSION = 50;

    // Context menu
    private static final int CONTEXT_GROUP_RINGTONE = 1;
    /**
     * Each group id selects the action in onContextItemSelected, while the item id of the menu
     * entry carries the track index, so one group constant covers every row.
     */
    private static final int CONTEXT_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_GROUP_SHARE_TRACK = 4;
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_GROUP_PLAY_OFFLINE = 11;
    private static final int CONTEXT_GROUP_SAVE_OFFLINE = 12;
    private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_GROUP_PLAY = 14;
    private static final int CONTEXT_GROUP_STREAM = 15;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_REMOVE_OFFLINE = 18;
    private static final int CONTEXT_GROUP_DELETE_OFFLINE = 19;

    /**
     * Replaced by applyToolbarColor from the toolbar theme or from the swatch callback, then used
     * to tint the control icons and color the title and time text.
     */
    private int textColor = -536870913;
    private int adjustedTextColor = -536870913;

    /**
     * Records that the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu replays startRefreshAnimation when it sees this flag, and the flag is
     * saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists and saved in the instance state.
     */
    private boolean needRefresh;
    /**
     * True when the track resources describe a playlist that the manager expands; onStop and
     * onRestart only save, load or expand when it is set.
     */
    private boolean playlistExpandable;

    /**
     * -1 means not filled in yet; onCreate then stores AppUtils.getAppNameResId in it, and the
     * share fallbacks pass it to AppUtils.getAppName.
     */
    int accentColor = -1;

    // The playlist we are managing
    private Playlist playlist;

    /**
     * Its adapter is created once in refreshPlaylistView and afterwards only has its playlist
     * swapped, so most code reaches the list through recyclerView.getAdapter().
     */
    protected RecyclerView recyclerView;
    /**
     * Used both to restore the scroll position and, in saveListState, to find the first fully
     * visible row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Together with pendingRingtoneType this remembers a sound request across the permission
     * dialogs and the trip to the settings screen; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the track index passed to handlePermissionAndSetSound or
     * requestWriteSettingsPermission; onRequestPermissionsResult and onActivityResult hand it back
     * on as that track index.
     */
    private int pendingRingtoneType = -1;

    /**
     * Starts as STREAM and is reread from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so each new message replaces the text of the same toast
     * instead of creating another.
     */
    private Toast toast = null;
    /**
     * Null until onCreateOptionsMenu runs, or when the refresh item was removed; starting and
     * stopping the refresh animation only touch the menu when it is set.
     */
    private MenuItem refreshItem;

    /**
     * Builds the lower-cased event name "radio_event" from a fixed prefix.
     */
    private static String getAnalyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /////////////////////////////////////////////////////////////////////////
    // Service binding for audio playback service provides report events
    // (broadcasts) received from the AudioService class
    private boolean serviceBound = false;
    /**
     * Service instance taken from the binder in onServiceConnected; null until then and after
     * onDestroy, so every use checks it first.
     */
    private AudioService audioService;
    /**
     * Set as soon as bindService is called, before the connection is reported, so onStart does not
     * bind a second time and onStop still unbinds a bind that has not connected yet.
     */
    private boolean bindRequested = false;
    /**
     * Registered in onStart and unregistered and nulled in onStop, so a null value means it still
     * needs registering.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * With these three false, onCreateItemContextMenu adds no ringtone, notification or alarm
     * entries and onContextItemSelected ignores those groups; sharing stays on.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;

    private static boolean enabled = true;

    /**
     * Static, so one helper is shared by every instance of this activity; it is used only for the
     * parent-reachability check.
     */
    private static AndromoActivity.ActivityHelper sharedHelper = new AndromoActivity.ActivityHelper();

    /**
     * Created on the thread that constructs the activity, the main thread, and used to post dialog
     * changes back to it from loader callbacks.
     */
    private final Handler handler = new Handler();

    // Toggles the visibility of the current time while paused
    private boolean blinkState = false;

    /**
     * Each tick flips the elapsed-time view between visible and invisible, so paused playback
     * shows a blinking time; startBlinking and stopBlinking control it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // The time view is looked up lazily by setCurrentTime, so it can still be null when a
            // tick arrives.
            if (currentTimeView != null)
            {
                if (blinkState)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipping after the update means the first tick hides the time, since blinkState
                // starts false.
                blinkState = !blinkState;
            }
        }
    });

    /**
     * This is called when we bind to the playback service and it reports its current state.  It sets the current status text
     * and starts updating the progress bar.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // Runs when the bind from onStart or playTrack completes. It stores the service, refreshes
        // the UI, resumes blinking for a paused track of this playlist, reconciles the two
        // playlists and then handles any pending auto-play.
        @Override
        public void onServiceConnected(ComponentName name, IBinder ibinder)
        {
            // The service is passing us a reference to itself; save it for later
            ServiceBinder binder = (ServiceBinder) ibinder;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Get up-to-date current info from the service and set UI accordingly
            updatePlaybackUi();

            // If we're paused from this activity, start blinking
            if ((audioService != null) && (isPlayingCurrentPlaylist()))
            {
                // Blinking only resumes here for a paused track; playing and stopped states are
                // already handled by updatePlaybackUi just above.
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    startBlinking();
                }
            }

            // Give audio service a copy of our playlist or merge its version
            // with ours and give it to it
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one is given ours, with auto-play off so
                // it only holds the list and waits for an explicit play request.
                if ((servicePlaylist == null) || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // When both describe the same playlist the service's instance is adopted, so
                    // the activity, the adapter and the service share one object with the
                    // service's current index and state; a different playlist in the service is
                    // left alone.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // playMineInstead is true when the service already holds this playlist. canStart
                // allows starting only when the service is stopped, or paused on another playlist;
                // for example, paused on this playlist gives isPaused true and playMineInstead
                // true, so canStart is false and the user's pause is kept.
                boolean playMineInstead = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canStart = audioService.isStopped() || (audioService.isPaused() && !playMineInstead);
                // An explicit track from the launching intent wins over the plain auto-start, and
                // both flags are cleared so refreshPlaylistView does not start it a second time.
                if (autoPlayTrack >= 0)
                {
                    if (canStart)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoStartPending = false;
                    return;
                }

                // A fresh launch that was not opened from a notification starts at track 0, and
                // only when canStart allows it.
                if (autoStartPending)
                {
                    if (canStart)
                    {
                        playTrack(0);
                    }
                    autoStartPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Clearing the flag lets onStop and other checks of serviceBound see that the
            // connection is gone.
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheServiceBound;

    /**
     * Connection for the audio cache service; once connected, the context-menu download, cancel,
     * remove and delete actions call the service directly instead of sending it intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder ibinder)
        {
            // The service is passing us a reference to itself; save it for later
            ServiceBinder binder = (ServiceBinder) ibinder;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;

            // selectFile is called before mergeAndDeleteCache, first with the common cache file
            // name and then with this activity's own cache file name.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Radio99684_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;

            // pendingLoader is dropped together with the connection it depends on.
            pendingLoader = null;
        }
    };

    ///////////////////////////////////////////////////////////////////////////////

    private TextView trackTitleView;

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. An empty
     * template carrying the folder, shuffle, repeat and id settings is published with
     * setCurrentPlaylist before the service is started; the intent carries the array resource ids,
     * the file name and a save flag. The result comes back as PLAYLIST_EXPANDED or ERROR to
     * PlaylistManagerReceiver, which stops the spinner started at the end.
     */
    private void expandPlaylist()
    {
        // Start background service to get it all together
        Intent intent = new Intent("com.ixlevan.usanews.Radio99684.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio99684_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Radio99684/radio_playlist_28";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        // Shuffle comes from the saved preference, while repeat is always reset to OFF.
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        // The class name serves as the playlist id.
        expander.id = getClass().getName();

        Playlist tempPlaylist = expander.build();
        // Published before startService so the template is in place by the time the manager
        // handles the intent.
        Radio99684_PlaylistManager.setCurrentPlaylist(tempPlaylist);

        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILES_RES_ID", R.array.Radio99684_track_files);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio99684_track_titles);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio99684_track_descriptions);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio99684_track_types);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99684_playlist.json");
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // If the options menu has not been created yet this only sets startProgressWhenReady.
        startRefreshAnimation();
    }

    // Merges a newly loaded playlist with the one held by the audio service to preserve playback position, etc.
    private void mergePlaylist(Playlist tempPlaylist)
    {
        // Reconciles a freshly loaded list with the service's master copy; nothing happens without
        // a connected service. If the service holds a different playlist the method returns
        // untouched; otherwise the playing index and player state are carried over and the new
        // list is handed to the service. A service with no playlist at all simply receives the new
        // one.
        if ((audioService != null) && (tempPlaylist != null))
        {
            Playlist masterPlaylist = audioService.getPlaylist();
            if (masterPlaylist != null)
            {
                // When the master is our own object no index reconciliation is needed, but the
                // state copy and hand-over below still run.
                if (!masterPlaylist.equals((Object) playlist))
                {
                    // A master playlist for other content keeps playing as it is, so the new list
                    // is neither merged nor given to the service.
                    if (!masterPlaylist.isSamePlaylist(tempPlaylist))
                    {
                        return;
                    }

                    // Find currently playing track in master playlist
                    int currentTrack = masterPlaylist.getCurrentIndex();
                    // The master's index is reused when it still names the service's current item.
                    // Otherwise the item is searched in the new list, first as an object and then
                    // by URI; for example, a track that moved from position 4 to 2 after a refresh
                    // is found at 2 by indexOf, and an item the new list lacks leaves -1.
                    if (currentTrack == -1 || !AudioItem.areSame(masterPlaylist.getItem(currentTrack), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            // First search by AudioItem object
                            currentTrack = tempPlaylist.indexOf(item);
                            if (currentTrack == -1)
                            {
                                // Then search by file name
                                currentTrack = tempPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            currentTrack = -1;
                        }
                    }

                    // Copy current track to the new playlist
                    if (tempPlaylist.isValidIndex(currentTrack))
                    {
                        // An index taken from the old list may not exist in the new one, so only a
                        // valid index is applied and otherwise the new list keeps its own.
                        tempPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // Copied whenever the service has a master list, so the row icons reflect the live
                // playback state.
                tempPlaylist.playerState = audioService.getState();	// Copy playback state
            }
            // Reached when the master is null, our own object, or the same playlist.
            audioService.setPlaylist(tempPlaylist);
            audioService.playerType = 3;
        }
    }

    // Broadcast receiver for playlist events
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Receives the playlist manager's reports. LOADED and EXPANDED adopt the manager's current
         * playlist, apply the saved shuffle mode with repeat OFF, merge it into the service and
         * refresh the list; LOADED also saves it and updates the playback UI. NOT_LOADED triggers
         * an expansion, and an ERROR with ERROR_EXPANDING stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Playlist tempPlaylist;

            String action = intent.getAction();

            if ("com.ixlevan.usanews.Radio99684.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced below, so it compares the service's list
                // with the old playlist: true when the service has none or holds the same one.
                boolean autoStartService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                // Take attributes from our playlist and apply them to loaded playlist
                Playlist.RepeatMode savedMode = Playlist.RepeatMode.OFF;
                // Repeat is always reset to OFF on load while shuffle comes from preferences, so a
                // repeat mode chosen earlier is not carried into a reloaded list.
                Playlist.ShuffleMode savedMode2 = getPlaylistMode();

                // Get playlist from manager
                tempPlaylist = Radio99684_PlaylistManager.getCurrentPlaylist();

                // A null from the manager leaves the current playlist and view unchanged.
                if (tempPlaylist != null)
                {
                    playlist = tempPlaylist;
                    playlist.repeatMode = savedMode;
                    playlist.shuffleMode = savedMode2;

                    mergePlaylist(playlist);

                    // The view is refreshed before saving so the adapter gets the new object, and
                    // saving writes the merged list back so a later load reads it.
                    refreshPlaylistView();
                    savePlaylist();

                    // Hands the list to the service again when it had none or the same playlist;
                    // mergePlaylist may already have done so.
                    if (autoStartService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Refreshes title, time and buttons now that the adopted playlist may match
                    // the service's.
                    updatePlaybackUi();

                    // If we're paused from this activity, start blinking
                    if ((audioService != null) && isPlayingCurrentPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            startBlinking();
                        }
                    }
                }
            }
            else if ("com.ixlevan.usanews.Radio99684.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // If playlist file not found, expand it
                expandPlaylist();
            }
            else if ("com.ixlevan.usanews.Radio99684.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same check as for LOADED, also taken before playlist is replaced.
                boolean autoStartService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                // Take attributes from our playlist and apply them to loaded playlist
                Playlist.RepeatMode savedMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode savedMode2 = getPlaylistMode();

                // Get playlist from manager
                tempPlaylist = Radio99684_PlaylistManager.getCurrentPlaylist();

                if (tempPlaylist != null)
                {
                    playlist = tempPlaylist;
                    playlist.repeatMode = savedMode;
                    playlist.shuffleMode = savedMode2;

                    mergePlaylist(playlist);

                    refreshPlaylistView();

                    if (autoStartService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                stopRefreshAnimation();
            }
            else if ("com.ixlevan.usanews.Radio99684.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("com.ixlevan.usanews.Radio99684.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status arrives as an enum constant name; PlaylistStatus.valueOf requires an
                // exact match and throws IllegalArgumentException for any other string. Only
                // ERROR_EXPANDING changes the UI, by ending the spinner that expandPlaylist
                // started.
                String statusString = intent.getStringExtra("com.ixlevan.usanews.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                        }
                        break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered for the ringtone service's results in onStart and removed in onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Listens for the manager's reports only between onStart and onStop.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * With -1 the text color comes from the toolbar theme's primary color, left unchanged if the
     * theme attribute resolves to 0; any other value is used as is. adjustedTextColor starts from
     * it and becomes the theme's accent for it when a theme exists. The play, pause and stop icons
     * are tinted with SRC_IN and the title and time text recolored; views absent from the layout
     * are skipped.
     */
    private void applyToolbarColor(int texColor)
    {
        if (texColor == -1)
        {
            int myTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (myTheme != 0)
            {
                textColor = ThemeUtils.getPrimaryColor(this, myTheme);
            }
        }
        else
        {
            textColor = texColor;
        }

        adjustedTextColor = textColor;
        int myTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (myTheme != 0)
        {
            adjustedTextColor = ThemeUtils.getAccentColor(this, myTheme, textColor);
        }

        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null)
        {
            image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.pause);
        if (image != null)
        {
            image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView view = (TextView) findViewById(R.id.track_title);
        if (view != null)
        {
            view.setTextColor(textColor);
        }

        view = (TextView) findViewById(R.id.time_current);
        if (view != null)
        {
            view.setTextColor(textColor);
        }

        image = (ImageView) findViewById(R.id.stop);
        if (image != null)
        {
            image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void restoreListScroll()
    {
        // Reads the row saved by saveListState from this activity's private preferences,
        // defaulting to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row and, when a playlist exists, its player state name and
     * current index in this activity's private preferences. Called from onPause and before a
     * manual refresh so restoreListScroll can return to that row.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, as
            // with an empty list; 0 is stored then.
            listIndex = (listIndex != -1) ? listIndex : 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before the activity
                    // moves on.
                    editor.commit();
                }
            }
        }
    }

    /**
     * -1 means no request; onCreate reads it from EXTRA_AUTO_PLAY_TRACK, and the first of
     * onServiceConnected or refreshPlaylistView to run with both a playlist and a service plays it
     * once and resets it.
     */
    private int autoPlayTrack = -1;
    /**
     * Set only for a fresh instance not launched from a notification, and cleared once consumed.
     */
    private boolean autoStartPending;

    /**
     * Selects a track and asks the service to play it. The playlist's current index is moved
     * first, then the item is read back through the adapter; without an adapter, an item or a
     * connected service only the index changes. The service gets the playlist and a play intent
     * with the index, and is bound here if no bind is active.
     */
    private void playTrack(int index)
    {
        AudioItem item = null;

        // Get info for selected track
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter is consulted rather than the playlist, so a missing adapter means nothing
        // plays.
        item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                // Action and component come from the service instance, so the intent targets the
                // class of the service that is connected.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", index);
                startService(intent);

                // Clear title
                trackTitleView = null;

                // Bind to AudioService so we can stop it and listen to broadcast messages
                if (!serviceBound)
                {
                    // The same play intent is reused to bind, and bindRequested is raised first so
                    // onStop will unbind it.
                    bindRequested = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                }
                else
                {
                    // updatePlaybackUi rewrites the title here because trackTitleView was nulled
                    // above, and it only sets the title while that field is null.
                    updatePlaybackUi();
                }
            }
        }
    }

    private CacheConnectionState pendingLoader;

    /**
     * Expands the refresh item's action view as a spinner. When the menu item does not exist yet,
     * startProgressWhenReady becomes true so onCreateOptionsMenu starts it later; when it exists
     * the flag becomes false.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
        }
        startProgressWhenReady = (refreshItem != null) ? false : true;
    }

    /**
     * Collapses the spinner if shown and always drops the deferred request, so a later menu
     * creation does not start it again.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /// <summary>
    /// This saves the playlist from manager so next activity can use it
    /// </summary>

    private void savePlaylist()
    {
        // The playlist is placed in the manager's static slot before the service starts, so the
        // SAVE action writes this instance to the named JSON file.
        Intent intent = new Intent("com.ixlevan.usanews.Radio99684.PlaylistManager.action.SAVE", null, this, Radio99684_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99684_playlist.json");
        Radio99684_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The guard most playback updates use: true only when the service is connected, a playlist
     * exists and the service holds the same playlist.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public void onItemClick(int index)
    {
        // Negative indices are ignored.
        if (index < 0)
        {
            return;
        }

        playTrack(index);

        // Report to analytics
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Every entry's item id is the row index, which
     * onContextItemSelected reads back as the track, and the group id picks the action. An index
     * out of range gives an empty menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if ((playlist != null) && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a telephony radio, so devices without one never see
            // it.
            if (ringtoneMenuEnabled && hasTelephony())
            {
                menu.add(CONTEXT_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
                menu.add(CONTEXT_GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                menu.add(CONTEXT_GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                menu.add(CONTEXT_GROUP_SHARE_TRACK, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Only the return from the write-settings screen is handled here. If the permission is now
     * granted and both pending values are set, the sound request resumes through
     * handlePermissionAndSetSound; otherwise it is cancelled. Every result still reaches the base
     * class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_GO_TO_WRITE_SETTINGS_PERMISSION)
        {
            // This is here for when the user goes to the settings screen and changes the setting to allow
            // ringtone and sound access
            if (canWriteSettings())
            {
                if ((pendingRequestCode != -1) && (pendingRingtoneType != -1))
                {
                    handlePermissionAndSetSound(pendingRequestCode, pendingRingtoneType);
                }
            }
            else
            {
                // Permission was not granted - cancel the pending operation
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar buttons by view id. Play, pause and stop need a connected
     * service. Previous and next go to the service only when it plays this playlist; otherwise
     * they only move this playlist's cursor and redraw the rows. Shuffle toggles and repeat
     * cycles.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();
            if (viewId == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist the index defaults to 0.
                    intent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    // Report to analytics
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.moveToPrevious();

                        // Update list
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);

                        // Update list
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // Toggles against the saved mode from getPlaylistMode rather than the playlist
                // field.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; without a playlist the
                // current mode counts as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Runs the action chosen from a row's menu. The group id selects the action and the item id is
     * the track index set in onCreateItemContextMenu; -1 or an unknown group falls through to the
     * base class. Every handled group returns true, even when its guard prevented any action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int trackIndex = item.getItemId();
        if (trackIndex == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            case CONTEXT_GROUP_TRACK_INFO:
                if (playlist != null)
                {
                    // Get info for selected track
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        // pendingItem is set before showDialog because onPrepareDialog for the
                        // wait dialog reads it to pick and start the loader.
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case CONTEXT_GROUP_RINGTONE:
                if (ringtoneMenuEnabled)
                {
                    // The ringtone, notification and alarm cases share one path: with
                    // write-settings access the storage permission is checked and the sound set;
                    // without it the user is asked to open the settings screen, and
                    // onActivityResult resumes the request.
                    if (canWriteSettings())
                    {
                        handlePermissionAndSetSound(PERMISSIONS_REQUEST_RINGTONE_WRITE, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_RINGTONE_WRITE, trackIndex);
                    }
                }
                break;

            case CONTEXT_GROUP_NOTIFICATION_SOUND:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        handlePermissionAndSetSound(PERMISSIONS_REQUEST_NOTIFICATION_SOUND_WRITE, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_NOTIFICATION_SOUND_WRITE, trackIndex);
                    }
                }
                break;

            case CONTEXT_GROUP_ALARM_SOUND:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        handlePermissionAndSetSound(PERMISSIONS_REQUEST_ALARM_SOUND_WRITE, trackIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_ALARM_SOUND_WRITE, trackIndex);
                    }
                }
                break;

            case CONTEXT_GROUP_SHARE_TRACK:
                if (shareMenuEnabled)
                {
                    Intent sendIntent = null;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            // Get song and send intent to share it with another app
                            String nowPlayingText = getNowPlayingText(audioItem);
                            // getNowPlayingText returns an empty string when the item has neither
                            // title nor URI.
                            if (nowPlayingText.length() == 0)
                            {
                                // Something didn't work right; do generic initial text
                                nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                            }
                            // Send intent to share it
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null)
                    {
                        startActivity(sendIntent);
                    }
                }
                break;

            case CONTEXT_GROUP_PLAY_OFFLINE:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    // Download first and autoplay
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Fresh request codes from RequestCodes.next keep the PendingIntents of
                        // separate requests apart; with flags 0 a matching existing PendingIntent
                        // would otherwise be returned with its old extras.
                        int requestCode = RequestCodes.next();
                        Playlist selectedPlaylist = playlist;
                        String title = audioItem.title;

                        // The play intent carries the track index, player type, playlist id, this
                        // manager's key prefix and title, so the service can play the track once
                        // the download finishes without this activity.
                        Intent serviceIntent = new Intent("com.ixlevan.usanews.audio.action.PLAY", null, this, AudioService.class);
                        serviceIntent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", trackIndex);
                        serviceIntent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);

                        if (selectedPlaylist != null)
                        {
                            serviceIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_ID", selectedPlaylist.id);
                        }

                        // Use our own playlist manager for this class
                        serviceIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_MANAGER_PREFIX", Radio99684_PlaylistManager.getKeyPrefix());

                        if ((title != null) && !title.isEmpty())
                        {
                            serviceIntent.putExtra("com.ixlevan.usanews.extra.TITLE", title);
                        }

                        // Build load intent to use to reload playlist
                        Intent intent2 = Radio99684_PlaylistManager.newLoadIntent(this, "Radio99684_playlist.json");
                        // A second PendingIntent lets the service reload the saved playlist file
                        // through this activity's playlist manager.
                        serviceIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), intent2, 0));

                        PendingIntent pi = PendingIntent.getService(this, requestCode, serviceIntent, 0);
                        // If no PendingIntent can be built the user is told and nothing is
                        // downloaded.
                        if (pi == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }

                        // A connected cache service is called directly; otherwise the download is
                        // requested by intent with AUTOPLAY true and the PendingIntent as the
                        // autoplay action.
                        if (cacheService != null)
                        {
                            cacheService.queueDownload(audioItem.uri, false, true, pi);
                        }
                        else
                        {
                            Intent intent = new Intent("com.ixlevan.usanews.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.usanews.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY", true);
                            intent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY_INTENT", pi);

                            startService(intent);
                        }

                        // Report to analytics
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case CONTEXT_GROUP_SAVE_OFFLINE:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    // Start up service to download it
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Downloads without playback; live streams and items that are not
                        // downloadable are skipped.
                        if (cacheService == null)
                        {
                            // Start to download
                            Intent intent = new Intent("com.ixlevan.usanews.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.usanews.extra.FROM_URI", audioItem.uri);

                            // Do not start playback after download
                            intent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                        else
                        {
                            cacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
                break;

            case CONTEXT_GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs a connected cache service; without one the choice does nothing.
                if ((playlist != null) && (cacheService != null))
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case CONTEXT_GROUP_PLAY:
            case CONTEXT_GROUP_STREAM:
                // Both the play and the stream choice go through playTrack.
                playTrack(trackIndex);

                // Report to analytics
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case CONTEXT_GROUP_PAUSE:
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service is playing, so a menu opened on another row does not affect
                // playback.
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case CONTEXT_GROUP_STOP:
                if ((audioService != null) && (playlist != null)
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case CONTEXT_GROUP_REMOVE_OFFLINE:
                // Removing the offline copy resets the cache progress to 0. If the row is the
                // current track of the service's playlist, playback is stopped first; with no
                // cache service only that stop happens. Rows are redrawn when anything changed.
                if ((audioService != null) && (playlist != null))
                {
                    boolean changed = false;

                    // If the playlist matches and this is the current item, stop it first
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        // Refresh screen
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case CONTEXT_GROUP_DELETE_OFFLINE:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null)
                    {
                        // Deletion goes through the cache service directly when connected,
                        // otherwise through a DELETE intent that starts it.
                        if (cacheService == null)
                        {
                            // Start to delete
                            Intent intent = new Intent("com.ixlevan.usanews.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.usanews.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        else
                        {
                            cacheService.deleteFile(audioItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Dialog ids for the managed dialog calls: 3 is the wait dialog shown while track info loads,
     * 2 the dialog that then shows it.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Intent extra naming the track to play automatically; absence gives -1, meaning none.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * Sets up views, restores dialog and UI state, reads the launch extras and obtains the
     * playlist. The broadcast manager must exist before onStart registers receivers. An expandable
     * playlist is requested asynchronously from the manager and arrives in
     * PlaylistManagerReceiver; otherwise it is built at once from the resource arrays. Binding to
     * the audio service is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Register broadcast manager for events
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio99684_activity_title);

        // if music controls are only in collapsing toolbar layout, layout could be null
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            // Supply a layout ID and clear the inflated ID so IDs don't repeat across activities
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);

            // If inflation yields no view the stub is hidden.
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only while their fields are null, and each found one gets this
        // activity as click listener.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            ImageButton b = (ImageButton) playButton;
            b.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            ImageButton b = (ImageButton) pauseButton;
            b.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            ImageButton b = (ImageButton) stopButton;
            b.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
        {
            accentColor = AppUtils.getAppNameResId(this);
        }

        boolean gettingTrackInfo = false;    // Set to true if we were in the middle of getting track info when the activity stopped

        // State from a previous instance: a non-null pendingItem means a track-info load was under
        // way, which onPrepareDialog restarts when the wait dialog is shown again.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean(SAVE_SHOWING_TRACK_INFO);
            lastHtml = savedInstanceState.getString(SAVE_LAST_BAD7_HTML);
            pendingItem = savedInstanceState.getParcelable(SAVE_GETTING_TRACK_INFO);
            gettingTrackInfo = (pendingItem != null) ? true : false;

            trackTitle = savedInstanceState.getString(SAVE_TRACK_TITLE);
            trackAlbum = savedInstanceState.getString(SAVE_TRACK_ALBUM);
            trackArtist = savedInstanceState.getString(SAVE_TRACK_ARTIST);
            trackYear = savedInstanceState.getString(SAVE_TRACK_YEAR);
            trackShoutcast = savedInstanceState.getString(SAVE_TRACK_SHOUTCAST);
            trackDescription = savedInstanceState.getString(SAVE_TRACK_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(SAVE_STATUS_TEXT);
            // The last status line is put back in the title view.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(SAVE_START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(SAVE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVE_PLAYLIST_IS_EXPANDABLE, false);
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the extra is absent. Right after this, autoStartPending is set only for a
            // fresh instance that did not come from a notification.
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        // Only autostart the playlist if this is a fresh instance (no instance data)
        autoStartPending = (savedInstanceState == null) && !fromNotification;

        // Get playlist -- if this is a cold load go ahead and read in playlist
        if (!Radio99684_PlaylistManager.isExpanding(this))
        {
            // Reload the playlist if it is older than one day
            long maxAgeMilliseconds = (!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L;

            // Whether the track resources form an expandable playlist decides between the
            // manager's asynchronous load and an immediate build.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio99684_track_types, R.array.Radio99684_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                // maxAgeMilliseconds is one day normally and 0 when a track-info dialog was shown
                // or loading; the manager uses it to decide whether the saved file needs
                // reloading, and the result arrives in PlaylistManagerReceiver.
                loadPlaylist(maxAgeMilliseconds);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.folder = "Radio99684/radio_playlist_28";
                Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio99684_track_files, R.array.Radio99684_track_titles, R.array.Radio99684_track_descriptions, R.array.Radio99684_track_types);

                tracks.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = getClass().getName();
                // Built synchronously with the same folder, modes and id that expandPlaylist uses.
                playlist = tracks.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // While the manager is expanding, the flags are only computed for a fresh instance; a
            // recreated one keeps the values restored from the bundle.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio99684_track_types, R.array.Radio99684_track_files);
                needRefresh = playlistExpandable;
            }
            // Start progress spinner after we get options menu created
            if (Radio99684_PlaylistManager.isExpanding(this))
            {
                // The options menu is not created until after onCreate, so this only sets the
                // deferred flag that onCreateOptionsMenu replays.
                startRefreshAnimation();
            }
        }

        // Makes the volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show banner ad in content area
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        // Track current rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 selects the toolbar theme's color.
        applyToolbarColor(-1);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Loads the banner into the same content area again when the base class reports a delayed ad
     * load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    /**
     * Cancels a track-info load in progress and stops the blinker so its runnable no longer
     * touches the time view; pendingItem and audioService are dropped before the base class tears
     * down.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoLoader != null)
        {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinker != null)
        {
            blinker.stop();
        }

        super.onDestroy();
    }

    /**
     * Inflates the options menu and prunes it. The share item is shown in the action bar with an
     * icon, or removed; the refresh item is kept only when needRefresh is set, its reference is
     * stored for the spinner, and a deferred spinner request is replayed. The base class's
     * three-argument overload finishes the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Determine if we need to show the share music button
        if (shareActionVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // Add icon to button
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Show refresh menu if playlist is set to be refreshed from time to time
        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            // With refreshItem null the spinner calls only update the deferred flag.
            refreshItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles options-menu choices; any choice that leaves handled false is also passed to the
     * base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId())
        {
            case R.id.refresh:
                // Refresh playlist
                {
                    // Saving the scroll row first lets refreshPlaylistView restore it through
                    // restoreListScroll once the expanded list arrives.
                    saveListState();
                    expandPlaylist();

                    // Report to analytics
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.stop:
                // Stop playing
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    // Without a playlist the repeat choices are passed on to the base class.
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // Shuffle choices are applied here and then also passed to the base class, since
                // handled becomes false.
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.goto_current_track:
            {
                // Only reports that there is no current track.
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
            }
            break;

            case R.id.share:
                // Share music
            {
                String songName = "";

                // If audio service has something to share, get current track and send intent to share it
                if ((audioService != null) && (audioService.hasCurrentTrack()))
                {
                    // From the service, the text is the listening_to string around its now-playing
                    // text, skipped when empty or equal to the no_track string, followed by a
                    // space and the item URI when shareable; for example, now-playing text T and a
                    // shareable URI U give the listening_to text for T, a space, then U.
                    String title = audioService.getNowPlayingText();
                    if (title != null)
                    {
                        if ((title.length() > 0) && !title.equals(getString(R.string.no_track)))
                        {
                            songName = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.hasShareableUri())
                    {
                        if (songName.length() > 0)
                        {
                            songName += " ";
                        }
                        songName += audioItem.uri;
                    }
                }

                // Otherwise get current track from playlist, if present
                else
                {
                    // Without a current track in the service, the playlist's current item is used,
                    // provided its index is not -1.
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    {
                        AudioItem audioItem = playlist.getCurrentItem();
                        songName = getNowPlayingText(audioItem);
                    }
                }

                // If text wasn't there, put something in it
                if (songName.length() == 0)
                {
                    // Empty text falls back to the listening_to string around the app name.
                    songName = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                }

                // Fire intent to share it
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, songName);
                startActivity(sendIntent);
            }
                break;

            default:
                handled = false;
                break;
        }
        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saving in onPause records the scroll row and player state before the activity may be
        // killed.
        saveListState();
        retainingInstance = false;
    }

    /**
     * Releases everything onStart acquired and saves the playlist: the service bind, the three
     * receivers and the cached view references, and cancels a running cache sync.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // The playlist is saved only when expandable and the manager is neither saving nor
        // expanding, so a save is not started while the manager is already working on that file.
        if (playlistExpandable)
        {
            if (!Radio99684_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // unbindService runs even when only a bind was requested, since bindService was already
        // issued; both flags are reset so onStart binds again.
        if (serviceBound || bindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping view references makes setTrackTitle and resetProgress look them up again after
        // a restart.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Binds to the audio service and registers the three local receivers, each guarded so it
     * happens once per start, then refreshes the playback UI from whatever the service already
     * reports.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // In case user changes player type in preferences screen, remember to resync up
        playerType = PodcastPreferences.getPlayerType(this);

        // Note: only needs to happen once in life cycle of activity
        if (!serviceBound)
        {
            // The START action and player type 3 go with the bind; bindRequested is raised first
            // so a second onStart before the connection does not bind twice.
            if (!bindRequested)
            {
                bindRequested = true;
                Intent intent = new Intent("com.ixlevan.usanews.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            }
        }

        // Create broadcast receiver to receive events from audio service
        if (audioServiceReceiver == null)
        {
            // Register receivers so we get events from media playback service
            IntentFilter filter = new IntentFilter("com.ixlevan.usanews.broadcast.STATE_CHANGED");
            // These five actions match the ones AudioServiceReceiver handles.
            filter.addAction("com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.usanews.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.usanews.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.usanews.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            // Register receiver for ringtone actions
            IntentFilter filter = new IntentFilter("com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usanews.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter;

            // Register receiver for playlist reports
            {
                // Actions scoped to this activity's playlist manager, so reports meant for other
                // playlists are not received.
                filter = new IntentFilter("com.ixlevan.usanews.Radio99684.PlaylistManager.broadcast.PLAYLIST_LOADED");
                filter.addAction("com.ixlevan.usanews.Radio99684.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

                filter.addAction("com.ixlevan.usanews.Radio99684.PlaylistManager.broadcast.PLAYLIST_SAVED");
                filter.addAction("com.ixlevan.usanews.Radio99684.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                filter.addAction("com.ixlevan.usanews.Radio99684.PlaylistManager.broadcast.ERROR");

                filter.addCategory(Intent.CATEGORY_DEFAULT);

                playlistReceiver = new PlaylistManagerReceiver();
                if (playlistReceiver != null)
                {
                    broadcastManager.registerReceiver(playlistReceiver, filter);
                }
            }
        }

        // Without a connected service this does nothing; the UI is updated again in
        // onServiceConnected.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Whether we stopped and saved or not, now we need to read saved playlist
        if (playlistExpandable)
        {
            AdHelper.refresh();

            // Receivers were unregistered while stopped, so an expandable playlist is re-synced
            // from the manager's recorded status: EXPANDED triggers a fresh expansion, and SAVED a
            // load that reloads when the file is older than one day.
            PlaylistStatus status = Radio99684_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                // Refresh playlist
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // If playlist is too old, reload it (but do it in the background)
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Fills the managed dialogs each time they are shown: the info dialog from the saved track
     * fields, and the wait dialog by starting the loader that suits pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            // Each section is a heading, a divider and a text; all three are shown when the value
            // is non-empty and hidden otherwise, so the info dialog lists only what is known.
            if (showingTrackInfo && (trackInfoView != null))
            {
                // Set information in dialog
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null)
                {
                    // An empty or null title shows the track_has_no_title string.
                    text.setText(((trackTitle != null) && (trackTitle.length() > 0)) ? trackTitle : getString(R.string.track_has_no_title));
                }

                View line = trackInfoView.findViewById(R.id.artist_heading);
                View line2 = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackArtist != null) && (trackArtist.length() > 0))
                {
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (line2 != null) line2.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (line != null) line.setVisibility(View.GONE);
                    if (line2 != null) line2.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                line = trackInfoView.findViewById(R.id.album_heading);
                line2 = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackAlbum != null) && (trackAlbum.length() > 0))
                {
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (line2 != null) line2.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (line != null) line.setVisibility(View.GONE);
                    if (line2 != null) line2.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                line = trackInfoView.findViewById(R.id.year_heading);
                line2 = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackYear != null) && (trackYear.length() > 0))
                {
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (line2 != null) line2.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (line != null) line.setVisibility(View.GONE);
                    if (line2 != null) line2.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                line = trackInfoView.findViewById(R.id.shoutcast_heading);
                line2 = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackShoutcast != null) && (trackShoutcast.length() > 0))
                {
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (line2 != null) line2.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (line != null) line.setVisibility(View.GONE);
                    if (line2 != null) line2.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                line = trackInfoView.findViewById(R.id.description_heading);
                line2 = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackDescription != null) && (trackDescription.length() > 0))
                {
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (line2 != null) line2.setVisibility(View.VISIBLE);
                    if (text != null)
                    {
                        text.setText(trackDescription);
                        text.setVisibility(View.VISIBLE);

                        // Scroll to where we were when we saved the instance data
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // Posting applies the saved offset after the view has been laid out.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (line != null) line.setVisibility(View.GONE);
                    if (line2 != null) line2.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)    // special wait dialog for reading track info
        {
            // Managed dialogs are shown again after recreation, so a restored pendingItem restarts
            // its load here.
            final AudioItem waitingItem = pendingItem;
            if (waitingItem != null)
            {
                // For live streams, stream statistics are fetched only when the URI differs from
                // lastHtml; otherwise the info dialog opens at once with empty info.
                if (waitingItem.type.isLiveStream())
                {
                    if (isDifferentFromLastHtml(waitingItem.uri))
                    {
                        pendingItem = waitingItem;
                        StreamInfoTask task = new StreamInfoTask(new Radio99684StreamInfoListener(this, waitingItem));
                        trackInfoLoader = task;
                        task.execute(new String[]{waitingItem.uri});
                        return;
                    }

                    showTrackInfo(waitingItem, TrackInfo2.empty());
                    return;
                }

                pendingItem = waitingItem;

                // TrackInfo from either a local media file or a remote media file
                TrackInfoCallback listener = new Radio99684TrackInfoCallback(this, waitingItem);

                // Asset?
                if (waitingItem.isAsset())
                {
                    // Assets are opened as file descriptors under the playlist folder, or the
                    // fixed folder when there is no playlist. For example, folder
                    // Radio99684/radio_playlist_28 and URI a.mp3 give
                    // Radio99684/radio_playlist_28/a.mp3; a null or empty folder leaves the URI
                    // alone.
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoLoader = task;

                    try
                    {
                        String tempUri = waitingItem.uri;
                        String assetFolder = (playlist != null) ? playlist.folder : "Radio99684/radio_playlist_28";
                        String assetPath = (assetFolder != null) && !"".equals(assetFolder) ? (assetFolder + "/" + tempUri) : tempUri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    }
                    catch (IOException e)
                    {
                        // If the asset cannot be opened, the pending state is cleared and
                        // Radio99684ShowTrackInfoRunnable is posted for the item.
                        e.printStackTrace();

                        trackInfoLoader = null;
                        pendingItem = null;

                        if (handler != null)
                        {
                            handler.post(new Radio99684ShowTrackInfoRunnable(this, waitingItem));
                        }
                        return;
                    }
                }

                // Every other item is read remotely from its URI.
                RemoteInfoTask task = new RemoteInfoTask(listener);
                trackInfoLoader = task;

                task.execute(new String[]{waitingItem.uri});
                return;
            }

            // Nothing to get -- close the wait dialog and say so
            if (handler != null)
            {
                // With no pending item, Radio99684ErrorRunnable is posted instead.
                handler.post(new Radio99684ErrorRunnable(this));
            }
        }
    }

    /**
     * Builds each managed dialog once; later showings go through onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface ignored)
                    {
                        // User canceled current read -- this prevents orientation change from trying it again
                        if (trackInfoLoader != null)
                        {
                            // Cancelling stops the loader, clears pendingItem so a recreated
                            // activity does not restart it, and removes the dialog so it is
                            // rebuilt next time.
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;

                            // Reset items pending for dialog
                            pendingItem = null;

                            // Get rid of the dialog
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Saves the dialog state and UI flags that onCreate restores.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Stored only when a load is pending; its presence tells onCreate a load was under way.
        if (pendingItem != null)
        {
            outState.putParcelable(SAVE_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(SAVE_LAST_BAD7_HTML, lastHtml);
        outState.putBoolean(SAVE_SHOWING_TRACK_INFO, showingTrackInfo);

        // Where did the user leave off?
        if (showingTrackInfo && (trackInfoView != null))
        {
            // The scroll offset is read from the live dialog view, only while it is showing.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SAVE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(SAVE_TRACK_TITLE, trackTitle);
        outState.putString(SAVE_TRACK_ALBUM, trackAlbum);
        outState.putString(SAVE_TRACK_ARTIST, trackArtist);
        outState.putString(SAVE_TRACK_YEAR, trackYear);
        outState.putString(SAVE_TRACK_SHOUTCAST, trackShoutcast);
        outState.putString(SAVE_TRACK_DESCRIPTION, trackDescription);

        outState.putBoolean(SAVE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(SAVE_NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(SAVE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(SAVE_STATUS_TEXT, statusText);
    }

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate.
     */
    private static final String SAVE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVE_LAST_BAD7_HTML = "LastBad7Html";

    private static final String SAVE_TRACK_TITLE = "TrackInfoTitle";
    private static final String SAVE_TRACK_ALBUM = "TrackInfoAlbum";
    private static final String SAVE_TRACK_ARTIST = "TrackInfoArtist";
    private static final String SAVE_TRACK_YEAR = "TrackInfoYear";
    private static final String SAVE_TRACK_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVE_TRACK_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private View trackInfoView;

    private static final String SAVE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String SAVE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private static final String SAVE_STATUS_TEXT = "StatusText";

    /**
     * Boolean launch extra; when true, onCreate does not auto-start playback.
     */
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Records that the instance is being retained across a configuration change; onPause
        // resets it.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /////////////////////////////////////////////////////////////////////////
    // Handles broadcasts reported by the audio player service
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Applies the audio service's broadcasts to the UI, ignoring all of them unless the
         * service is playing this activity's playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Only care about events for our own playlist
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            // State change?
            if ("com.ixlevan.usanews.broadcast.STATE_CHANGED".equals(action))
            {
                // The state arrives as an enum constant name and must match one exactly for
                // valueOf.
                String stateString = intent.getStringExtra("com.ixlevan.usanews.extra.STATE");
                intent.getIntExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state)
                {
                    // Preparing shows the pause button and zeroes the seek bar and time while the
                    // new track loads.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // Progress bar and time to 0
                        resetProgress();

                        // A stopped player clears the title unless it already shows the no_track
                        // text.
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if (statusText != null)	// text is set before we get here
                        {
                            if (!statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                        }
                        break;

                    case Playing:
                        // updatePlaybackUi restarts the once-a-second progress updater.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Update playlist so it shows correct icon
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Row icons depend on the playback state, so every state change redraws the list.
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }

            // Position change?
            else if ("com.ixlevan.usanews.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // Positions come as an int and are shown through TimeFormatter; 0 when the
                    // extra is missing.
                    int position = intent.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    // Set current time text
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    // Refresh current time without seekbar
                    int position = intent.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }

            // Display name change?
            else if ("com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.ixlevan.usanews.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. If the player is stopped and the
                // title shows something other than no_track, the text is blanked instead, keeping
                // a stopped player's title empty.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null)
                {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null)
                        {
                            if (!statusText.equals(getString(R.string.no_track)))
                            {
                                nowPlayingText = "";
                            }
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            }

            // Track change?
            else if ("com.ixlevan.usanews.broadcast.TRACK_CHANGED".equals(action))
            {
            }

            // Error?
            else if ("com.ixlevan.usanews.broadcast.ERROR".equals(action))
            {
                // Set track title with error message if any
                String message = intent.getStringExtra("com.ixlevan.usanews.extra.ERROR_MESSAGE");
                // Errors replace the title with the message; a null message leaves the title as it
                // was.
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent classes come from the activity_000_classes string array.
        String[] parentClasses = getResources().getStringArray(R.array.activity_000_classes);
        return parentClasses;
    }

    @Override
    protected boolean isParentReachable()
    {
        return sharedHelper.isParentReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio99684_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    private boolean isDifferentFromLastHtml(String uri)
    {
        // A null URI counts as not different, so no stream info is fetched for it.
        return ((uri != null) && (!uri.equals(lastHtml))) ? true : false;
    }

    /**
     * Compared with a live stream's URI in isDifferentFromLastHtml, and saved and restored with
     * the instance state.
     */
    volatile String lastHtml;
    /**
     * True while the info dialog is up; cleared by its OK button or cancel, and saved so a
     * recreated activity knows the dialog was open.
     */
    boolean showingTrackInfo;
    TrackInfoTask trackInfoLoader;

    /**
     * Dialog fields filled by setTrackInfo and read by onPrepareDialog; all survive recreation
     * through the instance state.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The item whose info is loading; non-null while a load is pending, which onSaveInstanceState
     * uses to decide whether to save it.
     */
    AudioItem pendingItem;

    /**
     * Scroll offset of the info dialog, reset to 0 for each newly loaded track.
     */
    int trackInfoScrollY;
    /**
     * Last text given to setTrackTitle, compared with the no_track string to decide whether a
     * stopped player blanks its title.
     */
    private String statusText;

    /**
     * Found only by resetProgress and dropped in onStop; while null, progress updates only change
     * the time text.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;

    /**
     * Pulls the service's current state into the UI, only when it is playing this playlist. The
     * title is set only while trackTitleView is null, so callers that null it force a refresh.
     * With a current track the elapsed time is shown, -1 giving 0:00, and progressUpdater is
     * scheduled one second later while playing; without one the time reads 0:00. The play/pause
     * buttons follow isPlaying.
     */
    private void updatePlaybackUi()
    {
        if (audioService != null)
        {
            if (isPlayingCurrentPlaylist())
            {
                if (audioService.hasCurrentTrack())
                {
                    // If no status line
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Set current time text
                    int position = audioService.getPosition();
                    setCurrentTime((position != -1) ? TimeFormatter.format(position) : "0:00");

                    // Start updating progress
                    if (audioService.isPlaying())
                    {
                        if (currentTimeView != null)
                        {
                            // Only schedules the first run; progressUpdater reschedules itself.
                            currentTimeView.postDelayed(progressUpdater, 1000); // every second
                        }
                    }
                }
                else
                {
                    setCurrentTime("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Finds the time view lazily; a layout without it simply drops the text.
     */
    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when no title view exists, so saved state and the stopped-state
     * checks still see the latest text.
     */
    private void setTrackTitle(String text)
    {
        // Save what AudioService is telling us
        statusText = text;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    private void startBlinking()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * Stops the blinker and makes the time visible so it is not left hidden mid-blink; with no
     * time view found yet the call does nothing.
     */
    private void stopBlinking()
    {
        if ((blinker != null) && (currentTimeView != null))
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar if needed, then zeroes it and the time text.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Runs once per second while the service is playing: it reads the position, moves the seek bar
     * and writes the formatted time, with -1 shown as 0:00, and posts itself again only while
     * isPlaying is true, so the loop ends on pause or stop. It posts through the seek bar when
     * present and through the time view otherwise.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);

                        // Update time string (current time)
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    // Refresh current time
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /// <summary>
    /// Used to update text with currently playing title
    /// </summary>

    private String getNowPlayingText(AudioItem item)
    {
        // Builds the share text for one item. With a title, it appends album, artist and year in
        // parentheses, comma-separated and skipping empty ones, then a space and the URI when
        // shareable; for example, title T, album A, artist B and no year give T (A, B). Without a
        // title the URI alone is used. The result is wrapped in the listening_to string, or is
        // empty when there was nothing to say.
        String text = "";

        if (item != null)
        {
            if ((item.title != null) && (item.title.length() > 0))
            {
                text = item.title;

                String album = item.album;
                String artist = item.artist;
                String details = item.year;

                boolean addAlbum = ((album != null) && (album.length() > 0)) ? true : false;
                boolean addArtist = ((artist != null) && (artist.length() > 0)) ? true : false;
                boolean addDetails = ((details != null) && (details.length() > 0)) ? true : false;

                if (addAlbum || addArtist || addDetails)
                {
                    text += " (";
                    if (addAlbum)
                    {
                        text += album;
                        if (addArtist)
                        {
                            text += ", " + artist;
                        }
                        if (addDetails)
                        {
                            text += ", " + details;
                        }
                    }
                    else
                    {
                        if (addArtist)
                        {
                            text += artist;
                            if (addDetails)
                            {
                                text += ", " + details;
                            }
                        }
                        else
                        {
                            if (addDetails)
                            {
                                text += details;
                            }
                        }
                    }
                    text += ")";
                }

                // Add the link as well?
                if (item.hasShareableUri())
                {
                    // text already holds the title in this branch, so the separating space is
                    // always added.
                    if (text.length() > 0)
                    {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
            else
            {
                if ((item.uri != null) && (item.uri.length() > 0))
                {
                    text = item.uri;
                }
            }
        }
        // With neither title nor URI the text stays empty, so callers can fall back
        String message = (text.length() > 0) ? getString(R.string.listening_to, text) : "";
        return message;
    }

    /**
     * Ends a track-info load: clears trackInfoLoader and pendingItem at once, then on the
     * handler's thread removes the wait dialog, fills the fields, resets the scroll to the top and
     * shows the info dialog with showingTrackInfo set.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo2 info)
    {
        // Clear pending info required by createDialog()
        trackInfoLoader = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Kill progress dialog
                    Radio99684.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    // Fills the fields shown by the track info dialog
    private void setTrackInfo(AudioItem item, TrackInfo2 info)
    {
        // Fills the dialog fields from an item and its loaded info. Info counts only when it is
        // non-null and not the object TrackInfo2.empty() returns, compared by reference; then the
        // title gains the info description after two line separators, and the status text lists
        // online state, listeners, peak, maximum and bitrate. Artist, album and year are always
        // set empty, so onPrepareDialog hides those sections.
        String shoutcast;

        if ((info != null) && (info != TrackInfo2.empty()))
        {
            String br = System.getProperty("line.separator");

            // Title and stream title for dialog
            trackTitle = (info.getDescription().length() > 0) ? (item.title + br + br + info.getDescription()) : item.title;

            // Shoutcast info
            shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + br
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + br
                    + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + br
                    + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + br
                    + getString(R.string.metadata_bitrate, info.bitrate);
        }
        else
        {
            // Title only for dialog
            trackTitle = item.title;

            shoutcast = "";
        }

        trackShoutcast = shoutcast;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";

        // The description always comes from the playlist item.
        trackDescription = item.description;
    }

    // Returns true when the cached local file exists
    private boolean isCachedFileAvailable(String localUri)
    {
        // False without a cache service or a local URI; otherwise true when the path the cache
        // service maps the URI to exists on disk.
        return (cacheService != null) && (localUri != null) && (localUri.length() > 0) && new File(cacheService.getFilePath(localUri)).exists();
    }

    private boolean hasTelephony()
    {
        // A device counts as having telephony unless the TelephonyManager reports PHONE_TYPE_NONE;
        // a null manager also counts as having it.
        boolean deviceHasTelephony = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
        {
            // Check to see if we even have a telephony structure (e.g. a wireless-only tablet)
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            {
                deviceHasTelephony = false;
            }
        }

        return deviceHasTelephony;
    }

    /////////////////////////////////////////////////////////////////////////
    // Receives events from the Set Ringtone Service
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Both ringtone results are received and left without effect.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.ixlevan.usanews.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for messages; any other value throws
     * IllegalArgumentException, so callers pass only the three types.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String name = "";

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return name;
    }

    /**
     * Only MEDIA_MOUNTED counts; a card mounted read-only reports a different state and is treated
     * as unavailable.
     */
    private static boolean isExternalStorageMounted()
    {
        boolean mounted = false;

        // Determine if SD card is available
        {
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state))
            {
                mounted = true;
            }
        }
        return mounted;
    }

    /**
     * Sends one track to SetRingtoneService as a ringtone, notification or alarm sound after a
     * chain of checks, each failure shown as a toast: external storage mounted, playlist present,
     * index valid, not a live stream, and telephony for ringtones. The service receives the item,
     * the playlist folder and the type.
     */
    private void setTrackAsSound(int trackIndex, int ringtoneType)
    {
        // Check for external storage
        if (isExternalStorageMounted())
        {
            AudioItem item = null;

            if (playlist != null)
            {
                // Get selected track
                item = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;
                if (item != null)
                {
                    // Ringtones can't be created from live streams
                    if (item.type.isLiveStream())
                    {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));

                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // We need telephony for ringtone
                        if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ixlevan.usanews.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // Can't do it
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        // Below API level M there is no separate write-settings grant, so access is treated as
        // given.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (!Settings.System.canWrite(this))
            {
                canWrite = false;
            }
        }
        return canWrite;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener serves both buttons and tells them apart by its which argument.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the pending request, then asks the user to open the system write-settings screen for
     * this package; agreeing launches it with REQUEST_GO_TO_WRITE_SETTINGS_PERMISSION so
     * onActivityResult can resume, and declining or cancelling clears the pending values.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int ringtoneType)
    {
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = ringtoneType;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    // User agreed
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.ixlevan.usanews"));
                        startActivityForResult(settingsIntent, REQUEST_GO_TO_WRITE_SETTINGS_PERMISSION);
                        break;

                    // User canceled dialog
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Stores the request code and track index as pending, then checks the storage permission.
     * Without it, the user either sees a rationale dialog first or is asked straight away, and
     * onRequestPermissionsResult finishes the job from the pending values. With it, the request
     * code picks the RingtoneManager type and the pending values are cleared.
     */
    private void handlePermissionAndSetSound(int requestCode, int trackIndex)
    {
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = trackIndex;

        // Check for storage permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Explain to the user before we actually request the permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            // User agreed
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingRequestCode so the result comes back
                                // under the same code.
                                ActivityCompat.requestPermissions(Radio99684.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            // User canceled dialog
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }

            // Go ahead and request it
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // Go ahead and set the sound
            switch (requestCode)
            {
                case PERMISSIONS_REQUEST_RINGTONE_WRITE:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSIONS_REQUEST_NOTIFICATION_SOUND_WRITE:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSIONS_REQUEST_ALARM_SOUND_WRITE:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    private LocalBroadcastManager broadcastManager;

    /**
     * Finishes a sound request after the storage permission dialog. The granted case passes
     * pendingRingtoneType, which holds the track index, to setTrackAsSound; an empty result array
     * means the request was cancelled. Pending values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSIONS_REQUEST_RINGTONE_WRITE:
            {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setTrackAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case PERMISSIONS_REQUEST_NOTIFICATION_SOUND_WRITE:
            {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setTrackAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case PERMISSIONS_REQUEST_ALARM_SOUND_WRITE:
            {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setTrackAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Ignores null or empty messages; creates the toast once and reuses it afterwards.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A swatch other than -1 colors the control bar background; text and icon colors are then
     * reapplied from finalColor, where -1 again means the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int selectedSwatchColor, int finalColor)
    {
        if (selectedSwatchColor != -1)
        {
            toolbarSwatch = selectedSwatchColor;

            LinearLayout llay = (LinearLayout) findViewById(R.id.music_controls);
            if (llay != null)
            {
                llay.setBackgroundColor(toolbarSwatch);
            }
        }
        applyToolbarColor(finalColor);
    }

    private ImageButton playButton;

    /**
     * The pause button shows only while playing this playlist, the play button otherwise; for
     * example, a service playing another playlist leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPauseButton = (playing && isPlayingCurrentPlaylist()) ? true : false;

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPauseButton)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPauseButton)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Applies a repeat mode to the service and the playlist, stores its name under REPEAT_MODE in
     * the shared preferences, and shows message as a toast when non-empty.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message)
    {
        // Set mode in service
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        // Set mode in playlist
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        // Set permanent mode for next time
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Show toast if message was passed
        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Applies the shuffle mode to our playlist and to the service's playlist object, which may be
     * the same one, and stores it under PLAYLIST_MODE for getPlaylistMode to read back.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }

        Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;

        if (serviceList != null)
        {
            serviceList.shuffleMode = mode;
        }

        // Set permanent mode for next time
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Show toast if message was passed
        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Returns the stored PLAYLIST_MODE when present, otherwise the playlist's mode, then the
     * service's, then SEQUENTIAL, in that order.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        SharedPreferences prefs = getAppPreferences();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        // valueOf throws IllegalArgumentException when the stored string is not an exact constant
        // name.
        Playlist.ShuffleMode mode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if ((audioService != null))
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Cancelled and dropped in onStop so it does not update the list after the activity stops.
     */
    private CacheSyncTask cacheSyncTask;

    private int displayRotation = -1;
    private static final String APP_PREFERENCES_NAME = "com.ixlevan.usanews.AudioActivity";

    /**
     * A named preferences file rather than this activity's own, so repeat and shuffle modes are
     * shared with any code that opens the same name.
     */
    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences(APP_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Shows playlist in the list and handles a pending auto-play. The adapter is created on the
     * first call, with this activity as every listener and the radio row layout, and later only
     * gets the new playlist; then the saved scroll row is restored. With a connected service,
     * autoPlayTrack takes priority over autoStartPending, and both follow the start rule of
     * onServiceConnected: start only when the service is stopped or paused on another playlist.
     */
    private void refreshPlaylistView()
    {
        // Send whole playlist to adapter
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio99684));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                // Swap playlists in adapter
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if ((playlist != null) && (audioService != null))
        {
            // If an item has been passed to activity to utilize, play it
            if (autoPlayTrack >= 0)
            {
                boolean playMineInstead = playlist.isSamePlaylist(audioService.getPlaylist());

                // If audio service is stopped, or is paused on some OTHER playlist, start current playlist
                if ((audioService.isStopped() || (audioService.isPaused() && !playMineInstead)))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // Without a pending auto-start nothing more happens.
                if (!autoStartPending)
                {
                    return;
                }

                boolean playMineInstead = playlist.isSamePlaylist(audioService.getPlaylist());

                // If audio service is stopped, or is paused on some OTHER playlist, start current playlist
                if ((audioService.isStopped() || (audioService.isPaused() && !playMineInstead)))
                {
                    playTrack(0);
                }
            }
            // Reached after either branch, so a request is consumed even when the service was busy
            // and nothing started.
            autoStartPending = false;
        }
    }

    /// <summary>
    /// This reloads the cached playlist into our copy and runs a background service
    /// to refresh its content if it is older than maxAgeMilliseconds
    /// </summary>

    private void loadPlaylist(long maxAgeMilliseconds)
    {
        // Requests a LOAD of the saved JSON file; the manager receives maxAgeMilliseconds and
        // replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.ixlevan.usanews.Radio99684.PlaylistManager.action.LOAD", null, this, Radio99684_PlaylistManager.class);
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99684_playlist.json");

        // If longer than maxAgeMilliseconds, reload from original source
        intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

        }
    }

    // A task to sync the cache state of the playlist items
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean>
    {
        /**
         * Activity whose playlist and services are read from the background thread.
         */
        Radio99684 activity;

        /**
         * Runs off the main thread and reconciles each playlist item's cache record with the files
         * on disk and with the player state, returning whether any record changed. With a service,
         * it also starts queued downloads, marks stale playing or streaming records as STOPPED and
         * writes the current track's state; without one only completion is reconciled. The loops
         * stop early once the task is cancelled.
         */
        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean updated = false;

            if ((activity.playlist != null) && (activity.cacheService != null))
            {
                // Both flags come from the same network check, so offline every completed entry is
                // reset and no queued download starts.
                boolean keepCached = NetworkState.isConnected();
                boolean downloading = NetworkState.isConnected();

                if (activity.audioService != null)
                {
                    // Only proceed if we match service's playlist
                    boolean audioServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // Build a fake AudioItem if there isn't one; this saves NULL checks
                    AudioItem audioItem = audioServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    // isCancelled is checked on every item so a cancel from onStop ends the loop
                    // promptly.
                    for (int track = 0; track < trackCount && !isCancelled(); track++)
                    {
                        AudioItem playlistItem = activity.playlist.getItem(track);
                        if (playlistItem != null)
                        {
                            String playlistUri = playlistItem.uri;
                            boolean audioServiceTrack = playlistItem.isSameAs(audioItem);

                            if (activity.cacheService.isTracked(playlistUri))
                            {
                                CacheItem item = activity.cacheService.getCacheItem(playlistUri);
                                // A complete record whose file is gone, or any complete record
                                // while offline, is set incomplete.
                                if (item.complete)
                                {
                                    if (!(keepCached && activity.isCachedFileAvailable(item.fileName)))
                                    {
                                        activity.cacheService.setComplete(playlistUri, false);
                                        updated = true;
                                    }
                                }
                                else if (item.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED record becomes complete if the file exists and
                                    // the device is online, and is reset to NONE otherwise.
                                    if (keepCached && activity.isCachedFileAvailable(item.fileName))
                                    {
                                        activity.cacheService.setComplete(playlistUri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setCacheState(playlistUri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheState state = item.state;
                                // Queued items download only when online, downloadable and not a
                                // live stream.
                                if (downloading && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream())
                                    {
                                        activity.cacheService.downloadFile(playlistItem.uri);
                                    }
                                }
                                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && (!audioServicePlaylist || !audioServiceTrack))
                                {
                                    // A record still marked playing or streaming that is not the
                                    // service's current track is set to STOPPED.
                                    activity.cacheService.setCacheState(playlistUri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // Is this item the current one in the service player?
                            if (audioServicePlaylist && audioServiceTrack)
                            {
                                CacheItem.CacheState newState;
                                // The current track becomes STREAMING or PLAYING while playing and
                                // PAUSED while paused; a stopped player leaves its record alone.
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setCacheState(playlistUri, newState);
                                updated = true;
                            }
                        }
                    }
                }
                else
                {
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null)
                        {
                            String playlistUri = playlistItem.uri;
                            if (activity.cacheService.isTracked(playlistUri))
                            {
                                CacheItem item = activity.cacheService.getCacheItem(playlistUri);
                                if (item.complete)
                                {
                                    // Without the service only completion is checked: a complete
                                    // record with its file present while online is skipped, and
                                    // among incomplete records only DOWNLOADED ones are examined.
                                    if (keepCached && activity.isCachedFileAvailable(item.fileName))
                                    {
                                        continue;
                                    }
                                    activity.cacheService.setComplete(playlistUri, false);
                                }
                                else
                                {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (keepCached && activity.isCachedFileAvailable(item.fileName))
                                    {
                                        activity.cacheService.setComplete(playlistUri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setCacheState(playlistUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }

            return updated;
        }

        @Override
        protected void onCancelled()
        {

        }

        @Override
        protected void onPostExecute(Boolean updated)
        {
            // Redraws the rows only when a record changed and the task was not cancelled.
            if ((!isCancelled()) && (updated))
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
