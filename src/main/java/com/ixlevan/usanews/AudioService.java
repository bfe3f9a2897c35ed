package com.ixlevan.usanews;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Clients bind to it to read its state and
 * send it commands with startService.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PLAY = "com.ixlevan.usanews.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.ixlevan.usanews.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.ixlevan.usanews.audio.action.STOP";
    private static final String ACTION_NEXT = "com.ixlevan.usanews.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.ixlevan.usanews.audio.action.PREVIOUS";

    private static final String BROADCAST_STATE_CHANGED = "com.ixlevan.usanews.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.ixlevan.usanews.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.ixlevan.usanews.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.ixlevan.usanews.broadcast.ERROR";

    private static final String EXTRA_TRACK_INDEX = "com.ixlevan.usanews.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.ixlevan.usanews.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlevan.usanews.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.ixlevan.usanews.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.ixlevan.usanews.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.ixlevan.usanews.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.ixlevan.usanews.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.ixlevan.usanews.extra.ERROR_MESSAGE";

    private static final String NOTIFICATION_CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running service, for the static playlist hooks. Set and cleared on the main thread.
     */
    private static AudioService instance;

    /**
     * Player type of the last command, echoed in STATE_CHANGED. Clients always set 3.
     */
    public int playerType;

    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    private boolean streaming;
    /**
     * Set when playback was paused for a short loss of audio focus, so it resumes on regain.
     * Clients clear it before every command.
     */
    private boolean autoPlay;

    /**
     * A download-and-play request waits here for its playlist to be loaded.
     */
    private String pendingPlaylistId;
    private int pendingIndex;

    private MediaPlayer player;
    private WifiManager.WifiLock wifiLock;
    private AudioManager audioManager;
    private NotificationManager notificationManager;
    private LocalBroadcastManager broadcastManager;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Sends the position once a second while playing.
     */
    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            broadcastPosition(getPosition());
            handler.postDelayed(this, 1000);
        }
    };

    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                if (autoPlay && state == PlaybackState.Paused) {
                    autoPlay = false;
                    resume();
                }
            } else if (state == PlaybackState.Playing) {
                // Only a short loss resumes by itself once the focus comes back.
                pause();
                autoPlay = focusChange != AudioManager.AUDIOFOCUS_LOSS;
            }
        }
    };

    /**
     * Pauses when the headphones are unplugged, so the audio does not move to the speaker.
     */
    private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (state == PlaybackState.Playing) {
                pause();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        wifiLock = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "AudioService");
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // NotificationChannel exists only from Android O (API 26).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
        registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(noisyReceiver);
        releasePlayer();
        audioManager.abandonAudioFocus(focusListener);
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == PlaybackState.Playing) {
                pause();
            }
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) {
                startTrack();
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.moveToPrevious()) {
                startTrack();
            }
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /**
     * Returns the playlist object the service plays from (not a copy), or null.
     */
    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True when the current track is read from the network rather than from a cached file or
     * an asset.
     */
    public boolean isStreaming() {
        return streaming;
    }

    /**
     * Returns the item last started, which may differ from the playlist's current item after
     * the playlist was replaced.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasCurrentTrack() {
        return currentItem != null && state != PlaybackState.Stopped;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * Returns the position in seconds, or -1 when no track is prepared.
     */
    public int getPosition() {
        if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
            return player.getCurrentPosition() / 1000;
        }
        return -1;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * Stops and releases the player and removes the notification. The position goes back to 0.
     */
    public void stopPlayback() {
        releasePlayer();
        audioManager.abandonAudioFocus(focusListener);
        stopForeground(true);
        setState(PlaybackState.Stopped);
        broadcastPosition(0);
        setNowPlayingText("");
        // A bound client keeps the service alive; it ends when the last one unbinds.
        stopSelf();
    }

    /**
     * Called by the playlist managers, on their worker thread, when a playlist was read from its
     * file.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null) {
                    instance.playlistLoaded(loaded);
                }
            }
        });
    }

    /**
     * Called by the playlist managers, on their worker thread, with the playlist that was just
     * expanded.
     */
    public static void onPlaylistExpanded(final Playlist expanded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // A stopped service drops its old copy, so the next client hands over the
                // expanded playlist instead of adopting the old one.
                if (service != null && service.state == PlaybackState.Stopped
                        && expanded.isSamePlaylist(service.playlist)) {
                    service.playlist = null;
                }
            }
        });
    }

    private void playlistLoaded(Playlist loaded) {
        if (loaded.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            playlist = loaded;
            play(pendingIndex);
        } else if (state == PlaybackState.Stopped && loaded.isSamePlaylist(playlist)) {
            // A stopped service takes the fresh copy of its own playlist; another station's
            // playlist never replaces it.
            playlist = loaded;
        }
    }

    private void handlePlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // Download-and-play may name a playlist the service does not hold. Its manager loads it
        // and the loaded hook plays it.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                pendingPlaylistId = null;
                broadcastError(getString(R.string.error_no_playlist));
            }
            return;
        }
        if (playlist == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        play(index);
    }

    /**
     * Plays the track at index, or resumes it when it is the paused current track. An index
     * of -1 (no current track yet) plays the first track.
     */
    private void play(int index) {
        // Only the paused item itself resumes; the playlist may have been replaced since.
        if (state == PlaybackState.Paused && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            resume();
            return;
        }
        if (index < 0) {
            index = 0;
        }
        if (!playlist.isValidIndex(index)) {
            broadcastError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        playlist.setCurrentIndex(index);
        startTrack();
    }

    /**
     * Prepares the playlist's current item. An asset plays from the APK, a remote file from its
     * cached copy when there is one, anything else from the network.
     */
    private void startTrack() {
        AudioItem item = playlist.getCurrentItem();
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                streaming = false;
            } else {
                File cached = new File(AudioCacheMap.createFilePath(item.uri));
                streaming = !cached.exists();
                player.setDataSource(streaming ? item.uri : cached.getPath());
            }
        } catch (IOException e) {
            stopPlayback();
            broadcastError(getString(R.string.enf_error_message));
            return;
        }
        if (streaming) {
            wifiLock.acquire();
        }
        audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        // The text is set first: clients read it when they get Preparing.
        setNowPlayingText(item.title);
        setState(PlaybackState.Preparing);
        broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        broadcastPosition(0);
        player.prepareAsync();
    }

    private void resume() {
        player.start();
        setState(PlaybackState.Playing);
        handler.post(positionTicker);
    }

    private void pause() {
        player.pause();
        handler.removeCallbacks(positionTicker);
        setState(PlaybackState.Paused);
        broadcastPosition(getPosition());
    }

    private void releasePlayer() {
        handler.removeCallbacks(positionTicker);
        if (player != null) {
            player.release();
            player = null;
        }
        if (wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        resume();
    }

    /**
     * Moves on by the playlist's repeat and shuffle modes, or stops at the end of the list.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist.moveToNext(Playlist.AdvanceReason.AUTOMATIC)) {
            startTrack();
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stopPlayback();
        broadcastError(getString(R.string.enf_error_message));
        // Handled, so the player does not call onCompletion as well.
        return true;
    }

    /**
     * Sets the state, mirrors it in the playlist for the list rows, broadcasts it and updates the
     * notification: foreground while preparing or playing, kept but dismissable while paused.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);

        if (newState == PlaybackState.Preparing || newState == PlaybackState.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState == PlaybackState.Paused) {
            stopForeground(false);
            notificationManager.notify(NOTIFICATION_ID, buildNotification());
        }
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPosition(int seconds) {
        Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, seconds);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private Notification buildNotification() {
        // The content intent opens the playlist's screen; its id is the activity's class name.
        Intent screen = new Intent().setClassName(this, playlist.id);
        screen.putExtra("fromNotification", true);
        boolean paused = state == PlaybackState.Paused;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentText(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentIntent(PendingIntent.getActivity(this, 0, screen,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setOngoing(!paused)
                .addAction(android.R.drawable.ic_media_previous, getString(R.string.previous),
                        serviceIntent(ACTION_PREVIOUS));
        if (paused) {
            builder.addAction(R.drawable.ic_play, getString(R.string.play), serviceIntent(ACTION_PLAY));
        } else {
            builder.addAction(R.drawable.ic_pause, getString(R.string.pause), serviceIntent(ACTION_PAUSE));
        }
        return builder
                .addAction(R.drawable.ic_stop, getString(R.string.stop), serviceIntent(ACTION_STOP))
                .addAction(android.R.drawable.ic_media_next, getString(R.string.next), serviceIntent(ACTION_NEXT))
                .build();
    }

    private PendingIntent serviceIntent(String action) {
        Intent intent = new Intent(action, null, this, AudioService.class);
        // Play from the notification resumes the paused current track.
        intent.putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        return PendingIntent.getService(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
