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
 * Activity that shows the radio playlist and controls its playback.
 */
public class Radio99657 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * The ID_SET_* values serve both as context menu group ids and as permission request codes.
	 */
	private static final String ARG_TRACK = "com.ixlevan.usanews.extra.TRACK_INDEX";
    private static final String ARG_PLAYER = "com.ixlevan.usanews.extra.PLAYER_TYPE";
    private static final int ID_SET_RINGTONE = 1;
    private static final int ID_SET_NOTIFICATION = 2;
    private static final int ID_SET_ALARM = 3;

    private static final int DIALOG_TRACK_INFORMATION = 2;
    private static final int DIALOG_GETTING_INFORMATION = 3;
    /**
     * Kept apart from the permission request codes 1 to 3 so the two result paths cannot be
     * confused.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    private static boolean enabled = true;
    private static AndromoActivity.ActivityHelper parentLookup = new AndromoActivity.ActivityHelper();

    private int swatchColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;

    // Track info dialog.
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrack;
    TrackInfoTask loadingTask;
    // Address of the last stream whose information could not be read.
    volatile String lastHtml;

    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;

    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    boolean showingTrackInfo;

    private Playlist playlist;
    private CacheConnectionState cacheDownloader;
    private SeekBar seekBar;
    private TextView timeCurrent;
    private TextView trackTitle;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    int accentColor = -1;
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    private int autoPlayTrack = -1;

	/**
	 * @return the shared preferences used by the audio activities.
	 */
    private SharedPreferences getAppPreferences() {
        // A file shared by the audio activities, holding the shuffle and repeat modes.
        return getSharedPreferences("com.ixlevan.usanews.AudioActivity", MODE_PRIVATE);
    }

    /**
     * @return {@code true} if the parent activity can be reached.
     */
	@Override
	protected boolean isParentReachable() {
        return parentLookup.isParentReachable(this, "material");
	}

	/**
	 * @return the class names of the parent activities.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * @return the string resource {@code Radio99657_activity_title}.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio99657_activity_title);
	}

	/**
	 * @return the activity type reported to analytics.
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
        return "Radio";
	}

	/**
	 * @return {@code true}, the toolbar is always shown.
	 */
	@Override
	protected boolean isToolbarEnabled() {
        return true;
    }

	/**
	 * @return {@code false}, this is not a detail activity.
	 */
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

    /**
     * @return {@code false}, the window color is not handled by this activity.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
	 * Sets the {@code audio_main} layout as the content view for this activity.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Creates the main activity.
	 *
	 * @param savedInstanceState the saved instance state bundle.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio99657_activity_title);

        // Set up the UI.
        final ViewStub placeholder = (ViewStub) findViewById(R.id.music_controls);
        if (placeholder != null) {
            placeholder.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the id that the inflated root has in its own layout.
            placeholder.setInflatedId(ViewStub.NO_ID);
            final View controlsView = placeholder.inflate();
            // If nothing was inflated, the stub is hidden so it takes no space.
            if (controlsView == null) {
                placeholder.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        // -1 means the accent color has not been resolved yet.
        if (accentColor == -1) {
            accentColor = AppUtils.getAppNameResId(this);
        }

		boolean showingInfo = false;
        if (savedInstanceState != null) {
			showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showingInfo;
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			// A track whose info was still being read counts as showing info for the cutoff below.
			if (pendingTrack != null) {
				showingInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The restored title is shown at once, before the service reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

        boolean playingFromNotification = false;
        final Intent intent = getIntent();
        if (intent != null) {
            // -1 means no particular track was requested.
            if (savedInstanceState == null) {
                autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            }
			playingFromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Auto play of the first track is armed only on a fresh start that did not come from the
		// notification. Recreation from saved state never auto plays.
		autoPlayPending = savedInstanceState == null && !playingFromNotification;

        // While the playlist manager is still loading or expanding, no new request is sent. The
        // result arrives through PlaylistManagerReceiver once onStart has registered it.
        if (!Radio99657_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio99657_track_types, R.array.Radio99657_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 h (24 × 60 × 60 × 1000). 0 is passed when the track info
				// dialog was showing or its info was still being read.
				long cutoff = !showingTrackInfo && !showingInfo ? 86400000L : 0L;
				loadPlaylist(cutoff);
            } else {
				// A playlist that is not expandable is built here from the resource arrays, with
				// no background work and no saved file.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Radio99657/radio_playlist_2";
				final Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio99657_track_files,
						R.array.Radio99657_track_titles, R.array.Radio99657_track_descriptions,
						R.array.Radio99657_track_types);
				tracks.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				tracks.shuffleMode = getPlaylistMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.id = getClass().getName();
				playlist = tracks.build();
				refreshPlaylistView();
			}
		} else {
			// After recreation these flags come from the saved state, so they are computed here
			// only on a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio99657_track_types, R.array.Radio99657_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio99657_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

        // Allow volume buttons to control music volume when running.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors use the toolbar theme; onToolbarSwatchReady applies the
        // toolbar's title color later.
        applyThemeColors(-1);
	}

	/**
	 * Loads the playlist in a background service.
	 *
	 * @param cutoff the maximum age in milliseconds of a saved playlist.
	 */
	private void loadPlaylist(long cutoff) {
        final Intent msg = new Intent("com.ixlevan.usanews.Radio99657.PlaylistManager.action.LOAD", null, this, Radio99657_PlaylistManager.class);
        msg.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99657_playlist.json");
        // The maximum age of the saved file, in milliseconds.
        msg.putExtra("com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS", cutoff);
        startService(msg);
	}

	/**
	 * Saves the playlist in a background service.
	 */
    private void savePlaylist() {
        final Intent msg = new Intent("com.ixlevan.usanews.Radio99657.PlaylistManager.action.SAVE", null, this, Radio99657_PlaylistManager.class);
        msg.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99657_playlist.json");
		// The manager saves the static current playlist, so it must be set before startService.
		Radio99657_PlaylistManager.setCurrentPlaylist(playlist);
        startService(msg);
    }

	/**
	 * Starts expanding the playlist in a background service, then saves the result.
	 */
	private void expandPlaylist() {
		final Intent msg = new Intent("com.ixlevan.usanews.Radio99657.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio99657_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Radio99657/radio_playlist_2";
		expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		// The manager reads its settings from the static current playlist, so that playlist is set
		// before startService.
		Radio99657_PlaylistManager.setCurrentPlaylist(expander.build());
		msg.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILES_RES_ID", R.array.Radio99657_track_files);
		msg.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio99657_track_titles);
		msg.putExtra("com.ixlevan.usanews.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio99657_track_descriptions);
		msg.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio99657_track_types);
		msg.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99657_playlist.json");
		// The manager saves the expanded result itself, so PLAYLIST_EXPANDED does not save again.
		msg.putExtra("com.ixlevan.usanews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(msg);
		showRefreshProgress();
	}

	/**
	 * Creates or updates the adapter of the recycler view, then starts any pending auto play.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once and later only handed the new playlist.
		if (recyclerView.getAdapter() == null) {
			final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio99657);
			recyclerView.setAdapter(adapter);
		} else {
			final PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();

		// Auto play needs both a playlist and a bound service. Until then the flags stay set and
		// onServiceConnected handles them.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				Playlist svcPlaylist = audioService.getPlaylist();
				boolean sameList = playlist.isSamePlaylist(svcPlaylist);
				// Playback starts only when the service is stopped, or paused on a different
				// playlist. A track playing or paused in this playlist is left alone.
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(autoPlayTrack);
				}
                // The requested track is tried once and then dropped, even if nothing was started.
                autoPlayTrack = -1;
			} else if (autoPlayPending) {
				Playlist svcPlaylist = audioService.getPlaylist();
				boolean sameList = playlist.isSamePlaylist(svcPlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(0);
				}
			} else {
				// Nothing was pending, so autoPlayPending keeps its value.
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * @return the shuffle mode to use for the playlist, the stored one if there is one.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		String storedMode = getAppPreferences().getString("PLAYLIST_MODE", null);
		if (storedMode != null) {
			mode = Playlist.ShuffleMode.valueOf(storedMode);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
        }
        return mode;
    }

	/**
	 * Restores the first visible item in the list.
	 */
	private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
			int firstVisibleIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisibleIndex);
			}
        }
	}

	/**
	 * Saves the first visible list index and, if a playlist is loaded,
	 * its player state and current track.
	 */
	private void saveListPosition() {
		if (layoutManager == null) {
			return;
		}
		int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		// -1 means no row is fully visible; it is saved as 0.
		if (firstVisibleIndex == -1) {
			firstVisibleIndex = 0;
		}

        // getPreferences is this activity's own file, separate from getAppPreferences, where the
        // shuffle and repeat modes go.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
				editor.putInt("listIndex", firstVisibleIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    int trackIndex = playlist.getCurrentIndex();
                    // May be -1 when the playlist has no current track.
                    editor.putInt("currentTrack", trackIndex);
                }
                // commit writes synchronously, so the values are stored before the activity goes
                // on.
                editor.commit();
            }
        }
	}

	/**
	 * @return {@code true} if this activity's playlist is the one loaded in the audio service.
	 */
	private boolean isPlaybackOfThisPlaylist() {
		if (audioService != null && playlist != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			boolean sameList = playlist.isSamePlaylist(svcPlaylist);
			return sameList;
		}
		return false;
	}

	/**
	 * Saves the playlist if needed, unbinds the service and unregisters the receivers.
	 */
	@Override
	public void onStop() {
		super.onStop();
		// Saved only for expandable playlists, and not while the manager is already saving or
		// expanding.
		if (playlistExpandable && !Radio99657_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
        // bindRequested is reset together with serviceBound so that onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // onServiceConnected starts the blinker again after the next onStart binds.
        if (blinker != null && timeCurrent != null) {
            blinker.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
        if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
        // The cached views are dropped so they are looked up again on their next use.
        trackTitle = null;
        seekBar = null;
		// This also clears startProgressWhenReady.
		hideRefreshProgress();
	}

    @Override
    protected void onUserLeaveHint() {
    }

	/**
	 * Binds the audio service, registers the receivers and updates the playback controls.
	 */
    @Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		// bindRequested prevents a second bindService call before onServiceConnected sets
		// serviceBound.
		if (!serviceBound && !bindRequested) {
            bindRequested = true;
            final Intent intent = new Intent("com.ixlevan.usanews.audio.action.START", null, this, AudioService.class);
			// Player type 3 is the value this activity sends to the service everywhere.
			intent.putExtra(ARG_PLAYER, 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usanews.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlevan.usanews.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlevan.usanews.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlevan.usanews.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlevan.usanews.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlevan.usanews.Radio99657.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixlevan.usanews.Radio99657.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixlevan.usanews.Radio99657.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixlevan.usanews.Radio99657.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixlevan.usanews.Radio99657.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

        // If the service reference is still set from an earlier binding, this refreshes the
        // controls at once; otherwise onServiceConnected does it.
        updatePlaybackUi();
    }

	/**
	 * Creates the options menu for the {@code Radio} activity.
	 *
	 * @param menu the menu to be created.
	 * @return the result of the parent class.
	 */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
        // The refresh action exists only for expandable playlists. A refresh started before the
        // menu existed shows its progress now.
        if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Loads the content ad once delayed ad loading is allowed.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
        final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
	}

	/**
	 * Cancels the track info task and drops the service reference.
	 */
	@Override
	public void onDestroy() {
		// The running info task is cancelled; otherwise its callback would post dialog work for
		// this activity.
		if (loadingTask != null) {
			loadingTask.cancel(true);
			loadingTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Handles the options menu item selection.
	 *
	 * @param item the item selected.
	 */
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = false;
		switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				retval = true;
                break;

			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				retval = true;
				break;

            case R.id.repeat_mode_all:
				if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    retval = true;
                }
                break;

            case R.id.repeat_mode_off:
				if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    retval = true;
                }
                break;

            case R.id.repeat_mode_single:
				if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    retval = true;
                }
                break;

            // Text order: the service's now playing text plus a shareable uri when the service has
            // a track, otherwise the description of this playlist's current track, otherwise the
            // app name.
            case R.id.share:
            {
                String text = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    final AudioItem ad = audioService.getCurrentItem();
                    if (ad != null && ad.hasShareableUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + ad.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildTrackDescription(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                retval = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
				if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                retval = true;
                break;

            default:
                break;
        }
		return retval || super.onOptionsItemSelected(item);
	}

	/**
	 * Handles the view's onClick event.
	 *
	 * @param view the clicked view.
	 */
    @Override
	public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
				if (audioService != null) {
                    // The service takes this playlist before play, so the index in the intent
                    // refers to it.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// With no playlist, index 0 is sent.
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra(ARG_TRACK, trackIndex);
					intent.putExtra(ARG_PLAYER, 3);

                    startService(intent);

					getEventName();
                    getActivityTitleForAnalytics();
				}
            } else if (viewId == R.id.pause) {
				if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
				if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service plays this playlist, the service moves to the previous track.
                // Otherwise only the local cursor moves and the list is redrawn, without starting
                // playback.
                boolean sameService = isPlaybackOfThisPlaylist();
                if (sameService) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                boolean sameService = isPlaybackOfThisPlaylist();
                if (sameService) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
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
	 * Starts playing the clicked playlist item.
	 *
	 * @param position the position of the clicked item.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Fills in the context menu for a long clicked playlist item.
	 *
	 * @param menu the context menu to fill in.
	 * @param position the position of the item that was clicked on.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Every entry uses the track position as item id, so onContextItemSelected can find the
		// track again.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Group 6 opens the track info dialog for this position.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

			// The ringtone entry appears only on devices with telephony, matching the check in
			// setRingtone.
			if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(ID_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(ID_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(ID_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
			if (shareMenuEnabled) {
				// Group 4 is share.
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Handles the item's onContextItemSelected event.
	 *
	 * @param item the item selected.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// An item id of -1 carries no track position, so it goes to the parent class.
		if (item.getItemId() == -1) {
            return super.onContextItemSelected(item);
        }

		// The item id is the track position set in onCreateItemContextMenu; the group id selects
		// the action.
		int trackIndex = item.getItemId();
		int groupId = item.getGroupId();

		if (groupId == 6) {
			if (playlist != null) {
				final AudioItem ad = playlist.getItem(trackIndex);
				if (ad != null) {
					pendingTrack = ad;
					// Stored before showDialog because onPrepareDialog reads pendingTrack to start
					// the info task.
					showDialog(DIALOG_GETTING_INFORMATION);
				}
			}
			return true;
		}

        // Each sound entry needs the system settings grant and the storage permission. The
        // settings grant is asked for first, and onActivityResult continues the chain.
        switch (groupId) {
            case ID_SET_RINGTONE:
                if (ringtoneMenuEnabled) {
                    boolean canWrite = canWriteSettings();
                    if (canWrite) {
                        checkPermissionThenSetRingtone(ID_SET_RINGTONE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(ID_SET_RINGTONE, trackIndex);
                    }
                }
                break;

            case ID_SET_NOTIFICATION:
                if (notificationMenuEnabled) {
                    boolean canWrite = canWriteSettings();
                    if (canWrite) {
                        checkPermissionThenSetRingtone(ID_SET_NOTIFICATION, trackIndex);
                    } else {
                        requestWriteSettingsPermission(ID_SET_NOTIFICATION, trackIndex);
                    }
                }
                break;

            case ID_SET_ALARM:
                if (alarmMenuEnabled) {
                    boolean canWrite = canWriteSettings();
                    if (canWrite) {
                        checkPermissionThenSetRingtone(ID_SET_ALARM, trackIndex);
                    } else {
                        requestWriteSettingsPermission(ID_SET_ALARM, trackIndex);
                    }
                }
                break;

			case 4:
				if (shareMenuEnabled) {
					String text = "";
					Intent intent = null;
					if (playlist != null) {
						final AudioItem ad = playlist.getItem(trackIndex);
						if (ad != null) {
							text = buildTrackDescription(ad);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 11:
				if (playlist != null) {
					final AudioItem ad = playlist.getItem(trackIndex);
					// Only cacheable items that are not live streams can be downloaded.
					if (ad != null && ad.isDownloadable() && !ad.type.isLiveStream()) {
						// Each PendingIntent gets a fresh request code, so it neither reuses nor
						// replaces another pending intent built from an equal intent.
						int playRequestCode = RequestCodes.next();

						final Playlist playlist = this.playlist;
						final String title = ad.title;
						final Intent intent = new Intent("com.ixlevan.usanews.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra(ARG_TRACK, trackIndex);
						intent.putExtra(ARG_PLAYER, 3);

                        if (playlist != null) {
                            intent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_MANAGER_PREFIX", Radio99657_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.ixlevan.usanews.extra.TITLE", title);
                        }
                        final Intent playlistLoadIntent = Radio99657_PlaylistManager.createLoadIntent(this,
                                "Radio99657_playlist.json");
                        // The service also receives a PendingIntent that reloads the saved
                        // playlist file, with its own request code.
                        intent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
                                RequestCodes.next(),
                                playlistLoadIntent, 0));
                        final PendingIntent playIntent = PendingIntent.getService(this, playRequestCode,
                                intent, 0);

                        if (playIntent != null) {
                            // With a bound cache service the download starts directly. Otherwise
                            // the cache service is started with the uri and the play intent to
                            // send once the download completes.
                            if (cacheService != null) {
                                String fromUri = ad.uri;
                                cacheService.queueDownload(fromUri, false, true, playIntent);
                            } else {
                                final Intent msg = new Intent("com.ixlevan.usanews.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                msg.putExtra("com.ixlevan.usanews.extra.FROM_URI", ad.uri);
                                msg.putExtra("com.ixlevan.usanews.extra.AUTOPLAY", true);
                                msg.putExtra("com.ixlevan.usanews.extra.AUTOPLAY_INTENT", playIntent);
                                startService(msg);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    final AudioItem ad = playlist.getItem(trackIndex);
					if (ad != null && ad.isDownloadable() && !ad.type.isLiveStream()) {
                        // Same split as above: call the bound service, or start it with a download
                        // intent that does not auto play.
                        if (cacheService == null) {
                            final Intent intent = new Intent("com.ixlevan.usanews.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.usanews.extra.FROM_URI", ad.uri);
                            intent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.downloadFile(ad.uri);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service; without it the request is ignored.
                if (playlist != null && cacheService != null) {
                    AudioItem ad = playlist.getItem(trackIndex);
                    if (ad != null) {
                        cacheService.cancelDownload(ad.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause applies only when the service is playing this playlist and this track is
                // its current one.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    // Auto resume is turned off before every explicit play, pause or stop request
                    // from this activity.
                    audioService.setAutoPlay(false);
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Resets the saved position of the track to 0, stopping playback first if it is the
            // service's current track. The list is redrawn only when something changed, which
            // needs a bound cache service unless the track was current.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    final AudioItem ad = playlist.getItem(trackIndex);
					if (ad != null) {
                        String fromUri = ad.uri;
                        if (cacheService != null) {
                            cacheService.deleteFile(fromUri);
                        } else {
                            // Delete it when the cache starts up.
                            final Intent intent = new Intent("com.ixlevan.usanews.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlevan.usanews.extra.FROM_URI", fromUri);
                            startService(intent);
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
	 * Builds the "listening to" text for an audio item from its title, album, artist, year
	 * and, for shareable items, its address.
	 *
	 * @param audioItem the item to describe.
	 * @return the text to share.
	 */
    private String buildTrackDescription(AudioItem audioItem) {
        // Examples: title "T", album "A", year "Y" give "T (A, Y)", and artist "R" alone gives "T
        // (R)". A shareable uri is appended after a space. With no title the uri alone is used,
        // and with neither the description stays empty, outside listening_to.
        String description = "";
		if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
			String album = audioItem.album;
			String artist = audioItem.artist;
			String year = audioItem.year;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasYear = year != null && year.length() > 0;
			description = audioItem.title;
			if (hasAlbum || hasArtist || hasYear) {
				description += " (";
				if (hasAlbum) {
					description += album;
					if (hasArtist) {
						description += ", " + artist;
					}
					if (hasYear) {
						description += ", " + year;
					}
				} else if (hasArtist) {
					description += artist;
					if (hasYear) {
						description += ", " + year;
					}
				} else if (hasYear) {
					description += year;
				}
				description += ")";
			}
			description = audioItem.hasShareableUri() ? description + ((description.length() > 0) ? " " : "") + audioItem.uri : description;
		} else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
			description = audioItem.uri;
        }
        return description.length() == 0 ? "" : getString(R.string.listening_to, description);
    }

    /**
	 * Checks whether the device has a telephone.
	 *
	 * @return {@code true} if there is no telephony manager or the phone type is not none.
	 */
	private boolean hasTelephony() {
		final TelephonyManager telephony = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing telephony manager counts as having telephony.
		return (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Checks for external storage availability before setting a ringtone.
	 *
	 * @return {@code true} if external storage is mounted.
	 */
	private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

	/**
	 * Receives the results of the ringtone service.
	 */
    public class SetRingtoneReceiver extends BroadcastReceiver {
		/**
		 * @param context the context the receiver is running in.
		 * @param intent the intent containing the broadcast.
		 */
		@Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixlevan.usanews.SetRingtoneService.ERROR".equals(action)) {
			}
        }
    }

	/**
	 * Receives state broadcasts from the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * @param context the context the receiver is running in.
		 * @param intent the intent containing the broadcast.
		 */
		@Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service plays this activity's playlist, so another
            // playlist's state never changes these controls.
            boolean sameService = isPlaybackOfThisPlaylist();
            if (!sameService) {
                return;
            }
			if ("com.ixlevan.usanews.broadcast.STATE_CHANGED".equals(action)) {
				String playbackStateText = intent.getStringExtra("com.ixlevan.usanews.extra.STATE");
				intent.getIntExtra(ARG_PLAYER, 0);
				// The state extra must be the exact name of a PlaybackState constant; Enum.valueOf
				// throws on any other value or on null.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateText);
				switch (playbackState) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
							updatePlayPauseButtons(true);
							// The blinker is stopped and the time forced visible, so a blink
							// cannot leave the time hidden.
							if (blinker != null && timeCurrent != null) {
								blinker.stop();
								timeCurrent.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
							setTimeText("0:00");
							break;

                        case Stopped:
                            // The seek bar may have been cleared in onStop, so it is looked up
                            // again.
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
							if (seekBar != null) {
								seekBar.setProgress(0);
                            }
							setTimeText("0:00");
							updatePlayPauseButtons(false);
							if (blinker != null && timeCurrent != null) {
								blinker.stop();
								timeCurrent.setVisibility(View.VISIBLE);
							}
							// The title is cleared on stop unless it already shows the no_track
							// text.
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;

						case Playing:
							updatePlaybackUi();
							updatePlayPauseButtons(true);
							if (blinker != null && timeCurrent != null) {
								blinker.stop();
                                timeCurrent.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;

                        default:
                            break;
                    }
                    // Every state change redraws the list so the row states follow playback.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
				} else if ("com.ixlevan.usanews.broadcast.POSITION_CHANGED".equals(action)) {
					// Without a seek bar only the time text follows the position.
					if (seekBar != null) {
                        int position = intent.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
                        int position = intent.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(position));
					}
                } else if ("com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String message = intent.getStringExtra("com.ixlevan.usanews.extra.NOW_PLAYING_TEXT");
					// Empty text shows no_track. While stopped, a non-empty text becomes an empty
					// title unless the current title is already no_track.
					if (message == null || message.length() == 0) {
						message = getString(R.string.no_track);
					} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							message = "";
						}
					}
					setTrackTitle(message);
                } else if ("com.ixlevan.usanews.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.ixlevan.usanews.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.ixlevan.usanews.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
                }
        }
    }

	/**
	 * Receives the results of the playlist manager service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Handles the result from the playlist manager and sets up the list.
		 *
		 * @param context the context the receiver is running in.
		 * @param intent the intent containing the broadcast.
		 */
		@Override
        public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlevan.usanews.Radio99657.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// sameService is decided against the old playlist, before it is replaced. It is
				// true when the service has no playlist yet and false when no service is bound.
				boolean sameService = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					sameService = false;
				}
				// A loaded playlist always gets repeat OFF and the activity's shuffle mode,
				// whatever was saved with it.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist savedPlaylist = Radio99657_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncWithService runs before the list refresh so the current index already
					// follows the service when the rows are drawn.
					syncWithService(playlist);
					refreshPlaylistView();
					// A loaded playlist is saved again at once. The expanded one below is not,
					// because expansion was requested with SAVE_AFTER_EXPANDING.
					savePlaylist();
					if (sameService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null && isPlaybackOfThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.ixlevan.usanews.Radio99657.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When the saved playlist cannot be loaded, it is expanded from the resource
				// arrays instead.
				expandPlaylist();
			} else if ("com.ixlevan.usanews.Radio99657.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean sameService = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					sameService = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist savedPlaylist = Radio99657_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithService(playlist);
					refreshPlaylistView();
					if (sameService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshProgress();
			} else if (!"com.ixlevan.usanews.Radio99657.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.ixlevan.usanews.Radio99657.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusName = intent.getStringExtra("com.ixlevan.usanews.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// The status extra must be the exact name of a PlaylistStatus constant;
					// Enum.valueOf throws on any other value.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Receives broadcasts from the audio cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * @param context the context the receiver is running in.
		 * @param intent the intent containing the broadcast.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Passes a newly loaded playlist to the audio service, keeping the service's current track
	 * if the service plays the same playlist.
	 *
	 * @param newPlaylist the playlist that was loaded.
	 */
	private void syncWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				// If the service already holds the activity's playlist, only the player state
				// below is adjusted.
				if (!svcPlaylist.equals((Object) playlist)) {
					// A service playing some other playlist is left alone, and the new playlist is
					// not handed to it.
					if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int svcIndex = svcPlaylist.getCurrentIndex();
					// The service index is trusted only when it points at the item the service is
					// playing. Otherwise that item is searched in the new playlist, first as an
					// item and then by uri.
					if (svcIndex == -1 || !AudioItem.areSame(svcPlaylist.getItem(svcIndex), audioService.getCurrentItem())) {
						AudioItem ad = audioService.getCurrentItem();
						if (ad != null) {
							svcIndex = newPlaylist.indexOf(ad);
							if (svcIndex == -1) {
								svcIndex = newPlaylist.indexOfUri(ad.uri);
							}
						} else {
							svcIndex = -1;
						}
					}
					// An index that was not found (-1) leaves the new playlist's own current index
					// unchanged.
					if (newPlaylist.isValidIndex(svcIndex)) {
						newPlaylist.setCurrentIndex(svcIndex);
					}
				}
				// The player state is copied so that the list shows the service's state for this
				// playlist.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Connects the activity to the playback service.
	 */
    private ServiceConnection playbackConnection = new ServiceConnection() {
		/**
		 * @param name the name of the audio service component that has been connected.
		 * @param service the binder of the service bound to the activity.
		 */
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            final ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();

            if (audioService != null && isPlaybackOfThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Match the current playlist to the state of the playback service.
            if (playlist != null && audioService != null) {
                final Playlist svcPlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one takes this one. A service holding the
                // same playlist is adopted instead, so activity and service share one object.
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(svcPlaylist)) {
					playlist = svcPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
                        adapter.setPlaylist(svcPlaylist);
                    }
                }
                // Auto play here covers a playlist that was ready before the service connected.
                // As in refreshPlaylistView, it plays only when the service is stopped, or paused
                // on a different playlist.
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canStart = audioService.isStopped() || (audioService.isPaused() && !sameList);
                if (autoPlayTrack >= 0) {
                    if (canStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canStart) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

		/**
		 * Sets the value of {@link #serviceBound} to {@code false}.
		 *
		 * @param name the name of the service that died.
		 */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

	/**
	 * Starts playing the track at the given index.
	 *
	 * @param trackIndex the index of the track to start playing.
	 */
	private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            // The current index is set first. The item is then read through the adapter, and with
            // no item nothing is played.
            playlist.setCurrentIndex(trackIndex);
        }
		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		final AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra(ARG_TRACK, trackIndex);
				startService(intent);
                // Clearing the cached title view makes updatePlaybackUi take the title from the
                // service's now playing text.
                trackTitle = null;
				// When the connection was lost, the service is bound again with the play intent.
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, playbackConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
	}

	/**
	 * Updates the visibility of the play and pause button.
	 * While this playlist is playing, the play button is hidden and the pause button shown;
	 * otherwise the opposite is shown.
	 *
	 * @param visible {@code true} if the track is playing, {@code false} otherwise.
	 */
	private void updatePlayPauseButtons(boolean visible) {
		// Playing counts only when the service plays this playlist; otherwise the play button is
		// shown.
		visible = visible && isPlaybackOfThisPlaylist();
		if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
		if (playButton != null) {
			if (visible) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
		if (pauseButton != null) {
			if (visible) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * @param html the stream address to check.
	 * @return {@code true} if the address differs from the last one that could not be read.
	 */
    private boolean isNewHtml(String html) {
        // A null address never counts as new, so it is never queried.
        return html != null && !html.equals(lastHtml);
    }

	/**
	 * Checks whether the cached file with the given name exists.
	 *
	 * @param path the cache file name.
	 * @return {@code true} if the cache service is connected and the file exists.
	 */
	private boolean cacheFileExists(String path) {
		// False when the cache service is not connected or the path is null or empty.
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getFilePath(path)).exists();
	}

	/**
	 * Shows the dialog asking for the right to change system settings.
	 *
	 * @param requestCode the request code identifying the request.
	 * @param trackIndex the index of the track requested.
	 */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        // Stored before the dialog so that onActivityResult can resume the same sound request
        // after the settings screen closes.
        pendingRequestCode = requestCode;
        pendingRingtoneType = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
					/**
					 * Handles the result of the settings dialog.
					 *
					 * @param dialog the dialog object.
					 * @param which the result.
					 */
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The settings screen is opened for this package only.
                                intent.setData(Uri.parse("package:com.ixlevan.usanews"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Any answer other than OK drops the pending request.
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
					/**
					 * Clears the pending request.
					 *
					 * @param dialog the dialog object.
					 */
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

	/**
	 * Shows a confirmation dialog with OK and Cancel buttons.
	 *
	 * @param message the message to display.
	 * @param listener the click listener for both buttons.
	 * @param cancelListener the listener called when the dialog is cancelled.
	 */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).
				setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Applies a new set of colors to the playback controls.
	 *
	 * @param color the color to apply, or -1 to use the toolbar theme's color.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			final int paletteTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			// With no toolbar theme (0), primaryColor keeps its previous value, which starts at
			// the field default.
			if (paletteTheme != 0) {
				color = ThemeUtils.getPrimaryColor(this, paletteTheme);
				primaryColor = color;
			}
		} else {
			primaryColor = color;
		}

        // Secondary defaults to primary when no toolbar theme is found.
        secondaryColor = primaryColor;

        int secondaryTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (secondaryTheme != 0) {
            secondaryColor = ThemeUtils.getAccentColor(this, secondaryTheme, primaryColor);
        }

        final ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
		final ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
		final TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
		final ImageView stop = (ImageView)findViewById(R.id.stop);
		if (stop != null) {
			stop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Called when the toolbar swatch is set. Adjusts the controls colors.
	 *
	 * @param swatch the toolbar background color.
	 * @param titleTextColor the toolbar title text color.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int titleTextColor) {
		// -1 means no swatch; the colors are still applied from the title color.
		if (swatch != -1) {
			swatchColor = swatch;
			LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
			if (view != null) {
				view.setBackgroundColor(swatchColor);
			}
		}
		applyThemeColors(titleTextColor);
	}

	/**
	 * Starts the service that sets a track as ringtone, notification sound or alarm sound.
	 *
	 * @param trackIndex the index of the track to use.
	 * @param ringtoneType the type of sound to set: 1 ringtone, 2 notification sound, 4 alarm sound.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		// Checked first; with no mounted external storage nothing else is tried.
		final boolean mounted = isExternalStorageMounted();
		if (mounted) {
            AudioItem ad = null;
            if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
                    ad = playlist.getItem(trackIndex);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
			if (ad != null) {
				// Live streams are refused for every sound type, with the type name in the
				// message.
				if (ad.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
					return;
				}
				// Only the ringtone type (1) needs a telephone; notification and alarm sounds are
				// allowed without one.
				if (!hasTelephony() && ringtoneType == 1) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				final Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_ITEM", ad);
				// playlist is non-null here because the null case returned above.
				intent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.ixlevan.usanews.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
            }
        } else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
	}

	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
			case 1:
				resId = R.string.ringtone;
				break;
			case 2:
				resId = R.string.notification_sound;
				break;
			case 4:
				resId = R.string.alarm_sound;
				break;
			default:
				// Only 1, 2 and 4 are valid. Any other value throws, so callers must pass one of
				// these sound types.
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return getString(resId);
	}

	/**
	 * Handles the storage permission request for setting ringtones, notification sounds or alarms.
	 *
	 * @param requestCode the code identifying the request.
	 * @param permissions the requested permissions.
	 * @param grantResults the results after granting or denying.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Request codes are the ID_SET_* constants (1, 2, 3), but the sound types passed on are 1,
		// 2 and 4, so ID_SET_ALARM maps to 4. pendingRingtoneType carries the track index that
		// checkPermissionThenSetRingtone stored, not a sound type.
		switch (requestCode) {
			case ID_SET_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, 1);
				}
				break;
			}

			case ID_SET_NOTIFICATION: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, 2);
				}
				break;
			}

			case ID_SET_ALARM: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRingtoneType, 4);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// Pending values are cleared after every result, including request codes handed to the
		// parent class.
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Sets the sound if external storage may be written, otherwise asks for the permission first.
	 *
	 * @param requestCode the code identifying the request.
	 * @param trackIndex the index of the track the user is requesting.
	 */
	private void checkPermissionThenSetRingtone(int requestCode, int trackIndex) {
		// Stored first because both the system permission dialog and the rationale dialog finish
		// later, in onRequestPermissionsResult or in the listeners below.
		pendingRequestCode = requestCode;
		pendingRingtoneType = trackIndex;
		int permissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
			boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			// When no rationale is due, the system dialog is requested at once; otherwise the
			// confirm dialog explains the request before asking.
			if (!showRationale) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			} else {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					/**
					 * Determines which action to take.
					 *
					 * @param dlg the dialog to handle.
					 * @param whichAction the action to take.
					 */
					@Override
					public void onClick(DialogInterface dlg, int whichAction) {
						switch (whichAction) {
							case DialogInterface.BUTTON_POSITIVE:
							{
								// This listener runs after the method has returned, so it reads
								// the request code back from the field rather than from the
								// parameter.
								ActivityCompat.requestPermissions(Radio99657.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					/**
					 * Handles the cancel event.
					 *
					 * @param dlg the dialog to handle.
					 */
					@Override
					public void onCancel(DialogInterface dlg) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				};
				showConfirmDialog(message, okListener, cancelListener);
			}
			// Without the storage permission nothing is set here; onRequestPermissionsResult
			// continues once the user answers.
			return;
		}
		// Same mapping as in onRequestPermissionsResult: ID_SET_RINGTONE to 1, ID_SET_NOTIFICATION
		// to 2, ID_SET_ALARM to 4.
		switch (requestCode) {
			case ID_SET_RINGTONE:
				setRingtone(trackIndex, 1);
				break;
			case ID_SET_NOTIFICATION:
				setRingtone(trackIndex, 2);
				break;
			case ID_SET_ALARM:
				setRingtone(trackIndex, 4);
				break;
			default:
				break;
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Retains the activity's non-configuration instance and notes that the instance is being retained.
	 *
	 * @return the result from {@code super.onRetainCustomNonConfigurationInstance()}.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// This is called when the activity is destroyed for a configuration change.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the state of the activity and the track info dialog.
	 *
	 * @param outState a bundle to save state information to.
	 */
    @Override
	public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
		// Saved only while info is being read; onCreate treats its presence as showing info.
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live dialog only while it is showing; otherwise the
		// last known value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

	/**
	 * Expands or reloads the playlist when the activity is restarted.
	 * This does nothing if {@code playlistExpandable} is {@code false}.
	 */
	@Override
    protected void onRestart() {
        super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			final PlaylistStatus status = Radio99657_PlaylistManager.getStatus(this);
			// After an expansion the playlist is expanded again, and after a save it is reloaded
			// with the 24 h cutoff. Any other status sends no request.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
        }
    }

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    /**
	 * Creates the track info dialog and the progress dialog shown while the info is read.
	 *
	 * @param id the id of the dialog to create.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFORMATION:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							/**
							 * Closes the dialog.
							 *
							 * @param dlg the open dialog.
							 * @param which the user's choice.
							 */
							@Override
							public void onClick(DialogInterface dlg, int which) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							/**
							 * Handles the cancel event.
							 *
							 * @param dlg the dialog being cancelled.
							 */
							@Override
							public void onCancel(DialogInterface dlg) {
								showingTrackInfo = false;
							}
						}).create();
				break;

			case DIALOG_GETTING_INFORMATION:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					/**
					 * Aborts the task and closes the dialog.
					 *
					 * @param d the dialog being closed.
					 */
					@Override
					public void onCancel(DialogInterface d) {
						// Cancelling acts only while a task runs; otherwise the dialog is just
						// dismissed.
						if (loadingTask != null) {
							loadingTask.cancel(true);
							loadingTask = null;
							pendingTrack = null;
							removeDialog(DIALOG_GETTING_INFORMATION);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Fills in the track info dialog, or starts reading the track info of {@code pendingTrack}
	 * when the progress dialog is shown.
	 *
	 * @param id the id of the dialog to display.
	 * @param dialog the dialog to show.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFORMATION:
				// Each section is shown only when its text is non-empty; the texts come from
				// setTrackInfo or from the saved state.
				if (showingTrackInfo && trackInfoView != null) {
					TextView trackTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (trackTitle != null) {
						String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                                : getString(R.string.track_has_no_title);
						trackTitle.setText(text);
					}

					TextView text;
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					text = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					text = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					text = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					text = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the dialog has laid out its
								// content.
								scrollView.post(new Runnable() {
									/**
									 * Scrolls the dialog back to where it was.
									 */
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
				}
				break;

			case DIALOG_GETTING_INFORMATION:
			{
				final AudioItem ad = pendingTrack;
				if (ad != null) {
					// Live streams are queried for stream metadata; any other item is read from
					// its asset file or its remote address.
					if (ad.type.isLiveStream()) {
						// Streams that could not be read before are not queried again.
						if (isNewHtml(ad.uri)) {
							pendingTrack = ad;
							StreamInfoTask task = new StreamInfoTask(new Radio99657StreamInfoListener(this, ad));
							loadingTask = task;
							task.execute(ad.uri);
						} else {
							showTrackInfo(ad, TrackInfo2.empty());
						}
					} else {
						pendingTrack = ad;
						TrackInfoCallback callback = new Radio99657TrackInfoCallback(this, ad);
						if (ad.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							loadingTask = task;
							try {
								String filename = ad.uri;
								String folder = playlist != null ? playlist.folder : null;
								// The asset path joins folder and file name; for example, folder
								// "music" and "a.mp3" give "music/a.mp3". A null or empty folder
								// gives the name alone.
								String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
								AssetFileDescriptor afd = getAssets().openFd(path);
								task.execute(afd);
							} catch (IOException e) {
								// If the asset cannot be opened, the info is shown without
								// metadata. The call is posted so it runs after this dialog has
								// been prepared.
								e.printStackTrace();
								loadingTask = null;
								pendingTrack = null;
								if (handler != null) {
									handler.post(new Radio99657ShowTrackInfoRunnable(this, ad));
								}
							}
						} else {
							RemoteInfoTask task = new RemoteInfoTask(callback);
							loadingTask = task;
							task.execute(ad.uri);
						}
					}
				} else {
					// With no pending track there is nothing to read. Removal and the toast are
					// posted so they run after this prepare call has finished.
					if (handler != null) {
						handler.post(new Radio99657ErrorRunnable(this));
					}
				}
				break;
			}

			default:
				break;
		}
	}

	/**
	 * Closes the progress dialog and shows the {@code DIALOG_TRACK_INFORMATION} dialog.
	 *
	 * @param ad the selected audio item to show the track information for.
	 * @param result the information read for the item, or {@code null} if there is none.
	 */
	void showTrackInfo(final AudioItem ad, final TrackInfo2 result) {
		// Cleared at once so that a state save no longer records a read in progress.
		loadingTask = null;
		pendingTrack = null;
		if (handler != null) {
			// Dialog work runs through the handler, which belongs to the thread that created this
			// activity.
			handler.post(new Runnable() {
				/**
				 * Called on the UI Thread. Fills in the information and shows the dialog.
				 */
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_INFORMATION);
					setTrackInfo(ad, result);
					// New info always opens at the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFORMATION);
					isNewHtml(ad.uri);
				}
			});
		}
	}

	/**
	 * Sets the texts of the track info dialog from the audio item and its stream information.
	 *
	 * @param ad the audio item.
	 * @param result the stream information, or {@code null}.
	 */
	private void setTrackInfo(AudioItem ad, TrackInfo2 result) {
		String shoutcastInfo;
		if (result != null && result != TrackInfo2.empty()) {
			String lineSep = System.getProperty("line.separator");
			// For example, item title "Station" and stream title "Song" give "Station", two line
			// separators, then "Song".
			trackInfoTitle = result.getDescription().length() > 0 ? ad.title + lineSep + lineSep + result.getDescription() : ad.title;
			// A status of 0 selects the offline text; any other value selects online.
			shoutcastInfo = new StringBuilder()
					.append(getString(result.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSep)
					.append(getString(R.string.metadata_current_listeners, result.currentListeners,
							result.uniqueListeners)).append(lineSep)
					.append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(lineSep)
					.append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(lineSep)
					.append(getString(R.string.metadata_bitrate, result.bitrate))
					.toString();
		} else {
			trackInfoTitle = ad.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		// Artist, album and year are always empty here, so those sections stay hidden.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = ad.description;
	}

	/**
	 * Reuses one toast to show the given message.
	 *
	 * @param message the string to set the toast text to.
	 */
	private void showToast(String message) {
		if (message == null || message.length() <= 0) {
			return;
		}
		// One toast is reused, so a new message replaces the shown one.
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
	    	toast.setText(message);
	    	toast.show();
		}
	}

	/**
	 * Sets the shuffle mode of the playlists and saves it in the preferences.
	 *
	 * @param mode the new shuffle mode.
	 * @param message the message to show, or {@code null}.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// Both the local and the service playlist are updated, since they may be different
		// objects.
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist svcPlaylist;
		if (audioService != null) {
			svcPlaylist = audioService.getPlaylist();
		} else {
			svcPlaylist = null;
		}
		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = mode;
		}
		// Stored under PLAYLIST_MODE in the shared audio preferences file.
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sets the repeat mode of the service and the playlist and saves it in the preferences.
	 *
	 * @param mode the new repeat mode.
	 * @param message the message to show, or {@code null}.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Connects the activity to the cache service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		/**
		 * Sets up the cache service once it is available.
		 *
		 * @param name the component name of the service.
		 * @param service the binder for the component.
		 */
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			final ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			// The file names are set as soon as the service is connected, before any other call
			// uses it.
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDeleteCache("Radio99657_cache.dat");
		}

		/**
		 * Sets the {@link #cacheBound} flag to {@code false}.
		 *
		 * @param name the component name of the service.
		 */
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// cacheDownloader is cleared as well; the cacheService reference itself stays set.
			cacheDownloader = null;
		}
	};

	/**
	 * Updates the track title, time and play/pause buttons from the state of the audio service.
	 */
	private void updatePlaybackUi() {
		// Nothing is updated unless the service plays this playlist.
		if (audioService != null && isPlaybackOfThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is set only when no title view is cached, so a text set by a broadcast
                // is not overwritten.
                if (trackTitle == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
				// -1 means no position and shows "0:00".
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && timeCurrent != null) {
					// Starts the once-per-second progress loop.
					timeCurrent.postDelayed(progressRunnable, 1000L);
                }
            } else {
				setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
	}

	/**
	 * Sets the value of the visible track title.
	 *
	 * @param s the text to set the title to.
	 */
    private void setTrackTitle(String s) {
		// statusText is saved in onSaveInstanceState and shown again in onCreate.
		statusText = s;
        if (trackTitle == null) {
            trackTitle = (TextView)findViewById(R.id.track_title);
        }
		if (trackTitle != null) {
            trackTitle.setText(s);
        }
	}

	/**
	 * Sets the value of the visible time string.
	 *
	 * @param s the text to set the time display to.
	 */
	private void setTimeText(String s) {
		if (timeCurrent == null) {
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(s);
		}
	}

	/**
	 * Shows the progress indicator of the refresh action, or remembers to show it once
	 * the menu item exists.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			// Without the menu item only the flag is set; onCreateOptionsMenu shows the progress
			// once the item exists.
			startProgressWhenReady = true;
		}
	}

	/**
	 * Hides the progress indicator of the refresh action.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Syncs the cache state of the playlist tracks with the cache service and the playback state.
	 */
	final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground reads it off the UI thread.
         */
        Radio99657 activity;

		/**
		 * Updates the cache state for each item in the playlist.
		 *
		 * @param parameters not used.
		 * @return {@code true} if the state of one or more cache items was changed.
		 */
        @Override
        protected final Object doInBackground(Object[] parameters) {
			Playlist playlist = activity.playlist;
            boolean changed = false;
			if (playlist != null && activity.cacheService != null) {
				boolean storageAvailable = isExternalStorageMounted();
				boolean downloadAllowed = NetworkState.isConnected();

                if (activity.audioService != null) {
					boolean sameService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentAd = sameService ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    int count = activity.playlist.size();
                    changed = false;
                    // The loop stops early once the task is cancelled.
                    for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem ad = activity.playlist.getItem(index);
                        if (ad == null) {
                            continue;
                        }
						String fromUri = ad.uri;
						boolean sameTrack = ad.isSameAs(currentAd);

                        // Sync the cached file states.
						if (activity.cacheService.isTracked(fromUri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
							if (cacheItem.complete) {
								// The cached flag is kept only when storage is available and the
								// file exists.
								if (!(storageAvailable && activity.cacheFileExists(cacheItem.fileName))) {
									activity.cacheService.setComplete(fromUri, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
									activity.cacheService.setComplete(fromUri, true);
								} else {
									activity.cacheService.setCacheState(fromUri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							// Sync the queue and playback states.
                            CacheItem.CacheState cacheState = cacheItem.state;
							// Queued downloads resume only when downloading is allowed.
							if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
								if (ad.isDownloadable() && !ad.type.isLiveStream()) {
									activity.cacheService.downloadFile(ad.uri);
                                }
							} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
									(!sameService || !sameTrack)) {
								// Only the track the service is on may stay PLAYING or STREAMING;
								// every other track becomes STOPPED.
								activity.cacheService.setCacheState(fromUri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
						// Mark the track the service is playing or pausing.
						if (sameService && sameTrack) {
                            CacheItem.CacheState cacheState;
							if (activity.audioService.isPlaying()) {
								cacheState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING :
                                        CacheItem.CacheState.PLAYING;
							} else {
								// A stopped service marks no track.
								if (!activity.audioService.isPaused()) {
									continue;
								}
								cacheState = CacheItem.CacheState.PAUSED;
							}
							activity.cacheService.setCacheState(fromUri, cacheState);
							changed = true;
						}
					}
				} else {
                    // Without a service, only the file states are reconciled.
                    int count = activity.playlist.size();
                    changed = false;
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem ad = activity.playlist.getItem(index);
						if (ad == null) {
							continue;
						}
						String fromUri = ad.uri;
						if (activity.cacheService.isTracked(fromUri)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
							if (cacheItem.complete) {
								if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
									continue;
								}
								activity.cacheService.setComplete(fromUri, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (storageAvailable && activity.cacheFileExists(cacheItem.fileName)) {
									activity.cacheService.setComplete(fromUri, true);
								} else {
									activity.cacheService.setCacheState(fromUri, CacheItem.CacheState.NONE);
								}
							}
							changed = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService acService = activity.cacheService;
			}
			return changed;
		}

        @Override
        protected final void onCancelled() {
        }

		/**
		 * Notifies the RecyclerView that the dataset has changed so the list can be updated.
		 *
		 * @param result the object returned by {@code doInBackground(Object[])}.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// A cancelled task or a run with no change leaves the list as it is.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Blinks the time display while the audio is paused.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		/**
		 * Toggles the visibility of the time display.
		 */
		@Override
		public void run() {
			if (timeCurrent != null) {
				// Each tick flips the visibility. The Paused state starts the blinker, and every
				// other state stops it and forces the time visible.
				timeCurrent.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and time display every second while the audio plays.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					// It reschedules itself every 1000 ms only while playing, so the loop ends on
					// its own at pause or stop.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrent.postDelayed(progressRunnable, 1000L);
					}
				}
			}
		}
	};

	/**
	 * @return the event name, consisting of the activity type followed by "_event".
	 */
	private static String getEventName() {
		// Gives "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Continues setting a sound after the user was asked for the right to change system settings.
	 *
	 * @param requestCode the request code identifying the request.
	 * @param resultCode the result of the operation.
	 * @param resultIntent the intent with the result.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
		// resultCode is not consulted; the grant is read again with canWriteSettings(), and on
		// success the storage permission check runs for the stored request.
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
			boolean canWrite = canWriteSettings();
			if (canWrite) {
                // Both values must still be set; a cancelled or refused dialog has already reset
                // them to -1.
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    checkPermissionThenSetRingtone(pendingRequestCode, pendingRingtoneType);
                }
			} else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
		}
		super.onActivityResult(requestCode, resultCode, resultIntent);
	}

	private boolean canWriteSettings() {
        boolean permissionGranted = false;
        // Before API 23 (M) changing system settings needs no separate grant.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            permissionGranted = true;
        } else {
            permissionGranted = Settings.System.canWrite(this);
        }
		return permissionGranted;
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		// Reset on every pause; onRetainCustomNonConfigurationInstance sets it again.
		retainingInstance = false;
	}
}
