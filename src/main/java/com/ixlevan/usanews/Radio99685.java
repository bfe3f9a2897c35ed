/*
 * Runs one radio screen: a playlist in a RecyclerView with play, pause and stop controls that
 * drive a bound AudioService through intents. On creation the playlist is either built at once
 * from resource arrays or requested from Radio99685_PlaylistManager, which loads, expands or saves
 * a JSON copy and reports back through local broadcasts handled by PlaylistManagerReceiver.
 * onStart binds the service and registers the receivers, and onStop unbinds and unregisters them.
 * Service broadcasts then update the title, the time text, the seek bar and the play/pause
 * buttons. Track context menus offer track info, sharing and sound settings, and these pass
 * through write-settings and storage permission checks.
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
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
import java.lang.ref.WeakReference;

public class Radio99685 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * The pending permission request and the track index it applies to, kept while a dialog, the
	 * system settings screen or the runtime permission prompt is open. -1 in both means nothing is
	 * pending, and every outcome path resets both together.
	 */
	private int permissionRequestCode = -1;
	private int permissionRequestValue = -1;
	private Playlist playlist;
	/**
	 * Replaced in onStart by the value read from PodcastPreferences, so this default only holds
	 * until the first start.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * String resource id of the app name, filled in onCreate while still -1; the share messages
	 * fall back to it when a track gives no text.
	 */
	private int sourceId = -1;
	/**
	 * Last text written to the track title view. It is saved in the instance state, and it is
	 * compared with the no_track string to decide whether a stop clears the title.
	 */
	private String statusText;

	/**
	 * Looked up lazily by the Stopped state handler and dropped in onStop; the position handler
	 * and the ticker both check it for null.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private Toast toast = null;    // global so we don't create a series of them, stacking tens deep

	// Colors of the music controls
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * Set from the toolbar palette callback and used as the background of the music control row.
	 */
	private int toolbarColor;

	// Service connection
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * serviceBound becomes true in onServiceConnected, and serviceBindRequested as soon as
	 * bindService is called. onStart binds only when both are false, so a second start before the
	 * connection arrives does not bind twice, and onStop unbinds if either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	private boolean cacheServiceBound;
	private CacheConnectionState cacheBinder;

	// Ringtone and notification menu state
	private boolean ringtoneMenuEnabled = false;
	/**
	 * With ringtoneMenuEnabled above, these flags decide which sound-setting entries the track
	 * context menu gets and whether their handlers act; with the values here only the share entry
	 * appears.
	 */
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Flipped by the blink runnable on every tick, so it alternates the time view between visible
	 * and invisible while playback is paused.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created when the activity is constructed, so posted runnables run on the thread that built
	 * the activity; track-info results use it to reach the dialogs.
	 */
	private final Handler mainHandler = new Handler();
	private int displayRotation = -1;

	/**
	 * autoPlayOnStart asks for track 0 to start once both the playlist and the service are
	 * available. autoPlayTrack holds a track index from the launch intent, with -1 for none.
	 * Whichever of refreshPlaylistView and onServiceConnected first sees both the playlist and the
	 * service consumes and clears them.
	 */
	private boolean autoPlayOnStart;
	private int autoPlayTrack = -1;

	/**
	 * Static, so every instance of this screen shares one helper for the parent-reachability
	 * check.
	 */
	private static AndromoActivity.ActivityHelper navigationHelper = new AndromoActivity.ActivityHelper();

	// Analytics
	private static boolean analyticsEnabled = true;
	/**
	 * Lower-cases the activity type and appends a suffix, which gives "radio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}


	/**
	 * Order matters here: the broadcast manager must exist before onStart registers receivers, and
	 * the recycler view and its layout manager must exist before refreshPlaylistView can attach an
	 * adapter. Saved dialog and refresh state is restored before the playlist branch, because that
	 * state decides how old a saved playlist may be.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Create a broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio99685_activity_title);

		// Inflate the music controls if they exist; hide the container if they didn't work
		final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.radio_controls);
			// -1 equals View.NO_ID, so the inflated root keeps the id from its own layout instead
			// of taking the stub's.
			musicControlsStub.setInflatedId(-1);
			final View view = musicControlsStub.inflate();
			if (view == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// Hook up the click listeners of the music controls
		if (playButton == null) {
			// Each control is looked up only while its field is still null, and a layout without
			// that control is tolerated: it simply gets no listener.
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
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

		// Find the recycler view and set up a layout manager for it
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The list's own size does not depend on its contents, so adapter changes do not force the
		// RecyclerView to measure itself again.
		recyclerView.setHasFixedSize(true);

		listLayoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(listLayoutManager);


		// Only filled while still -1, so a value already set is not replaced by the app name
		// lookup.
		if (sourceId == -1) {
			sourceId = AppUtils.getAppNameResId(this);
		}

		// Get track info and last error URL if available
		boolean trackInfoRequested = false;
		// Restores the track-info dialog text, the pending info request and the refresh flags
		// written by onSaveInstanceState. The key strings must match that method exactly, or the
		// values come back as null, false or 0.
		if (savedInstanceState != null) {
			trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoRequested = trackInfoShowing;
			// The key name stays as it is; it carries lastFetchedUrl, which isNewUrl compares
			// against before fetching stream info again.
			lastFetchedUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				trackInfoRequested = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Puts the last status text back into the title view at once, instead of waiting for
			// the next broadcast from the service.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// refreshInProgress means the refresh animation should start once the menu item
			// exists, and refreshAvailable decides whether the refresh item is kept in the menu.
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		final Intent startIntent = getIntent();
		if (startIntent != null) {
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = startIntent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play is only for a fresh launch. A normal launch gives true; recreation after
		// rotation (saved state present) or a tap on the playback notification gives false, so
		// playback is not restarted in those cases.
		autoPlayOnStart = (savedInstanceState == null && !fromNotification);

		// See if the playlist manager is busy with the playlist
		if (!Radio99685_PlaylistManager.isLoadingOrExpanding(this)) {
			// Check for any new tracks that need expanding
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio99685_track_types, R.array.Radio99685_track_files);

			// Expandable track lists go through the manager service, and the result arrives later
			// as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. Until then playlist stays
			// null and the list has no adapter.
			if (playlistExpandable) {
				refreshAvailable = true;

				// Load the saved playlist; it may be up to a day old unless track info is being shown
				final boolean loadNow = trackInfoShowing || trackInfoRequested;
				// 86400000 ms is 24 × 60 × 60 × 1000, so the saved file may be a day old. While
				// track info is showing or pending, 0 is passed instead.
				loadPlaylist(loadNow ? 0L : 86400000L);
			} else {
				// Build the playlist
				final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// A plain list is built synchronously from the four resource arrays and shown at
				// once, so no broadcast round trip is needed.
				builder.folder = "Radio99685/radio_playlist_29";
				final Playlist.PlaylistExpander resourceBuilder = builder.addTracks(this, R.array.Radio99685_track_files, R.array.Radio99685_track_titles, R.array.Radio99685_track_descriptions, R.array.Radio99685_track_types);
				resourceBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				// The id is the class name, the same value expandPlaylist uses, so both paths
				// build playlists with one id.
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();

				refreshPlaylistView();
			}
		} else {
			// While the manager is busy, the expandable flag is recomputed only on a fresh start;
			// after recreation the restored values stand.
			if (savedInstanceState == null) {
				// Check for any new tracks that need expanding
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio99685_track_types, R.array.Radio99685_track_files);
				refreshAvailable = playlistExpandable;
			}

			// An expansion already running in the manager gets the refresh animation back, for
			// example after a rotation during a refresh.
			if (Radio99685_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front, even when
		// nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Remember the display rotation
		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// getDefaultDisplay can return null, so displayRotation stays -1 in that case.
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to take the primary color from the toolbar theme rather than
		// from an explicit value.
		applyThemeColors(-1);
	}


	/**
	 * Cancels a running track-info request and drops the pending item and the service reference
	 * before the activity goes away. The blink timer is stopped so it no longer toggles the time
	 * view.
	 */
	@Override
	public void onDestroy() {
		// Cancel any pending track info request
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		if (progressBlinker != null) {
			progressBlinker.stop();
		}

		super.onDestroy();
	}


	/**
	 * Saves the list scroll position and playlist state whenever the screen leaves the foreground.
	 * retainingInstance is cleared here and set again only while a configuration change retains
	 * the instance.
	 */
	@Override
	public void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}


	@Override
	protected String getActivityTitleForAnalytics() {
		final int resId = R.string.Radio99685_activity_title;
		final String title = getString(resId);
		return title;
	}


	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}


	/**
	 * On return from the stopped state an expandable playlist is reconciled with the manager: an
	 * EXPANDED status triggers a new expansion, and SAVED reloads the file with the one-day age
	 * limit. Other statuses leave the current playlist as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// Handle playlist expansion
		if (playlistExpandable) {
			AdHelper.refresh();

			final PlaylistStatus status = Radio99685_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}


	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}


	@Override
	public void onResume() {
		super.onResume();
	}


	/**
	 * Marks that the instance is being retained across a configuration change; onPause clears the
	 * flag again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}


	/**
	 * The keys mirror the ones read in onCreate. The dialog scroll offset is only measured while
	 * the track-info dialog is showing and its view exists; otherwise the last stored offset is
	 * kept and not written.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastFetchedUrl);
		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		if (trackInfoShowing && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", refreshAvailable);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
	}


	/**
	 * playerType is refreshed from the preferences on every start. The service is bound with a
	 * START action and player type 3, and its connection later arrives in playerConnection. Each
	 * receiver is created only while its field is null, and onStop nulls the fields, so every
	 * start/stop pair registers and unregisters each receiver once.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind the Player service if necessary
		if (!serviceBound && !serviceBindRequested) {
			// Set before bindService so a second onStart before the connection callback does not
			// bind again.
			serviceBindRequested = true;
			final Intent startIntent = new Intent("com.ixlevan.usanews.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Create receivers if necessary
		if (audioServiceReceiver == null) {
			// One receiver covers all five service actions; AudioServiceReceiver tells them apart
			// by action string.
			final IntentFilter audioServiceFilter = new IntentFilter("com.ixlevan.usanews.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.ixlevan.usanews.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.ixlevan.usanews.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.ixlevan.usanews.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			final IntentFilter ringtoneFilter = new IntentFilter("com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.ixlevan.usanews.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			final IntentFilter playlistManagerFilter = new IntentFilter("com.ixlevan.usanews.Radio99685.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.ixlevan.usanews.Radio99685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.ixlevan.usanews.Radio99685.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.ixlevan.usanews.Radio99685.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.ixlevan.usanews.Radio99685.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}

		// Update the UI
		updatePlaybackUi();
	}


	/**
	 * Undoes onStart in the reverse direction: the playlist is saved if the manager is idle, the
	 * cache sync is cancelled, the service is unbound, receivers are unregistered and cached views
	 * are dropped. The refresh animation is stopped so its flag does not carry over.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Handle playlist saving
		if (playlistExpandable && !Radio99685_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}

		// Cancel the cache sync
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind the service
		if (serviceBound || serviceBindRequested) {
			// Unbinds when a bind was only requested as well, since the connection may not have
			// reported yet; both flags are reset so the next onStart binds again.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		// Destroy receivers
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Release references to views
		trackTitleView = null;
		// Clearing trackTitleView makes updatePlaybackUi write the service's now-playing text
		// again on the next start, because it only sets the title while this reference is null.
		seekBar = null;

		// Stop the refresh animation
		stopRefreshAnimation();
	}


	@Override
	protected void onUserLeaveHint() {
	}


	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}


	/**
	 * Handles the results of a previous activity.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// After the user returns from the system write-settings screen, a granted setting resumes
		// the stored sound request through the storage permission check. A refusal drops the
		// stored request.
		switch (requestCode) {
			case REQUEST_WRITE_SYSTEM_SETTINGS:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionRequestValue != -1) {
                        requestStoragePermission(permissionRequestCode, permissionRequestValue);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionRequestValue = -1;
                }
                break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * Reads the parent activity class names from a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		final Resources res = getResources();
		final String[] result = res.getStringArray(R.array.activity_000_classes);
		return result;
	}


	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}


	@Override
	protected boolean isDetailActivity() {
		return false;
	}


	/**
	 * Returns true if the app's parent activity is reachable.
	 */
	@Override
	protected boolean isParentReachable() {
		final boolean result = navigationHelper.isParentReachable(this, "material");
		return result;
	}


	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


	/**
	 * The share item is forced into the toolbar with its icon, or removed when sharing is off. The
	 * refresh item is kept only when refreshAvailable is set; if a refresh was started before the
	 * menu existed, refreshInProgress is still true and the animation starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionEnabled) {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
            }
        } else {
            menu.removeItem(R.id.share);
        }

		// refreshMenuItem is kept so the start and stop animation methods can reach the item
		// later; it is set to null when the item is removed.
		if (refreshAvailable) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

	    return super.onCreateOptionsMenu(inflater, menu, false);
	}


	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}


	/**
	 * Handles the toolbar commands. Each handled case sets result to true, so the base class only
	 * sees items left unhandled here.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {
            // Saves the scroll position and playlist state first, then asks the manager for a
            // fresh expansion, which also starts the refresh animation.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
                result = true;
            } break;
			case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
            } break;
            // The share text comes from the service's now-playing text when it has a current
            // track. For example, "Song A" becomes the listening_to string with "Song A", followed
            // by a space and the item URI when that URI is shareable. The no_track placeholder
            // text is not shared.
            case R.id.share: {
                String listeningTo = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    final String currentTrack = audioService.getNowPlayingText();
                    if (currentTrack != null && currentTrack.length() > 0 && !currentTrack.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, currentTrack);
                    }

                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    final AudioItem item1 = playlist.getCurrentItem();
                    listeningTo = formatNowPlaying(item1);
                }
                // With no text from either source, the message names the app instead.
                if (listeningTo.length() == 0) {
                    // Default message
                    listeningTo = getString(R.string.listening_to, AppUtils.getAppName(this, sourceId));
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);

                startActivity(shareIntent);

                result = true;
            } break;
			case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
                }
            } break;
			case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
                }
            } break;
			case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
                }
            } break;
            // The shuffle cases leave result false, so super.onOptionsItemSelected still runs for
            // them.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            } break;
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            } break;
            case R.id.stop: {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
            } break;
		}

		return result || super.onOptionsItemSelected(item);
	}


	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}


	/**
	 * Runs each time a managed dialog is shown. For track info it fills the rows from the
	 * trackInfo fields. For the extract dialog it starts the request that will later call
	 * showTrackInfoDialog.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO: {
				// Track info dialog
				if (trackInfoShowing && trackInfoView != null) {
					// An empty or missing title shows the track_has_no_title string rather than a
					// blank row. Each following metadata group (heading, divider line, text) is
					// shown only when its value is non-empty, and hidden with GONE otherwise.
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					// Show/hide rows based on presence of metadata
					final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.GONE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					final View albumLineView = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.GONE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					final View yearLineView = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// Scroll to position
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							// Posted so the scroll runs after the dialog has laid out its content;
							// scrolling before layout would have no effect.
							if (scrollView != null) {
								scrollView.post(new Runnable() {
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
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
			break;

			// Live streams query the stream URL for listener statistics, non-streams read media
			// metadata from an asset or a remote file. trackInfoTask keeps the running task so a
			// cancel or onDestroy can stop it.
			case DIALOG_EXTRACT_INFO: {
				// Track info extractor
				final AudioItem trackItem = pendingTrackItem;
				if (trackItem != null) {
					if (trackItem.type.isLiveStream()) {
						// A stream URL equal to lastFetchedUrl is not fetched again; the info
						// dialog opens directly with empty info, which leaves the statistics text
						// blank.
						if (isNewUrl(trackItem.uri)) {
							pendingTrackItem = trackItem;

							final Radio99685StreamInfoListener streamInfoListener = new Radio99685StreamInfoListener(this, trackItem);
							final StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoListener);
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[] { trackItem.uri });
						} else {
							showTrackInfoDialog(trackItem, TrackInfo2.empty());
						}
					} else {
						pendingTrackItem = trackItem;

						final TrackInfoCallback mediaInfoListener = new Radio99685TrackInfoCallback(this, trackItem);

						// Assets are opened through the AssetManager; everything else is treated
						// as remote and fetched by URI.
						if (trackItem.isAsset()) {
							final AssetInfoTask assetInfoTask = new AssetInfoTask(mediaInfoListener);
							trackInfoTask = assetInfoTask;

							try {
								// Assets may be stored in the playlist's folder
								final String uri = trackItem.uri;
								// With folder "Radio99685/radio_playlist_29" and URI "track.mp3"
								// the path becomes "Radio99685/radio_playlist_29/track.mp3". A
								// null or empty folder uses the URI alone, and with no playlist
								// yet the folder falls back to the same constant that the builders
								// use.
								final String folder = playlist != null ? playlist.folder : "Radio99685/radio_playlist_29";
								final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;

								assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
							} catch (final IOException ie) {
								// If the asset cannot be opened, the request state is cleared and
								// the info dialog is still shown through a posted runnable, so the
								// progress dialog does not stay up.
								ie.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if (mainHandler != null) {
									mainHandler.post(new Radio99685ShowTrackInfoRunnable(this, trackItem));
								}
							}
						} else {
							// Remote
							final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(mediaInfoListener);
							trackInfoTask = remoteInfoTask;
							remoteInfoTask.execute(new String[] { trackItem.uri });
						}
					}
				} else {
					// Missing item
					if (mainHandler != null) {
						// No pending item means there is nothing to look up; an error runnable is
						// posted to the main handler instead.
						mainHandler.post(new Radio99685ErrorRunnable(this));
					}
				}
			}
			break;
		}
	}


	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog result = null;

		switch (id) {
			// The inflated view is kept in trackInfoView, because onPrepareDialog fills it and
			// onSaveInstanceState reads its scroll position. Both OK and cancel clear
			// trackInfoShowing, so a recreation does not reopen the dialog.
			case DIALOG_TRACK_INFO: {
				final LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				result = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								trackInfoShowing = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialog) {
								trackInfoShowing = false;
							}
						})
						.create();
			}
			break;

			// An indeterminate progress dialog stays up while the info task runs;
			// showTrackInfoDialog removes it when the result arrives.
			case DIALOG_EXTRACT_INFO: {
				final ProgressDialog dialog = new ProgressDialog(this);
				result = dialog;
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);

				// Cancelling stops the running task and removes the dialog, so the next showDialog
				// call creates and prepares a new one. When no task is running, the cancel does
				// nothing here.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;

							removeDialog(DIALOG_EXTRACT_INFO);
						}
					}
				});
			}
			break;

			default: {
				result = super.onCreateDialog(id);
			}
			break;
		}

		return result;
	}


	/**
	 * Request codes 1, 2 and 3 map to ringtone, notification and alarm respectively; a grant
	 * applies the stored track index. The stored request is cleared after every result, including
	 * a refusal and codes handled by the base class.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(permissionRequestValue, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;
			case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(permissionRequestValue, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;
			case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtoneOrSound(permissionRequestValue, RingtoneManager.TYPE_ALARM);
				}
			}
			break;
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
			break;
		}

		permissionRequestCode = -1;
		permissionRequestValue = -1;
	}


	/**
	 * Called when a view has been clicked.
	 *
	 * @param view the view that was clicked.
	 */
	@Override
	public void onClick(final View view) {
		// A null view is ignored. Playback commands go to the service as intents built from its
		// own action names, and each is skipped while the service is not connected.
		if (view != null) {
			switch (view.getId()) {
				case R.id.play: {
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;

						final Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio99685.this, audioService.getClass());
						// Starts at the playlist's current index, or at 0 when no playlist is
						// loaded yet.
						playIntent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
						playIntent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
						startService(playIntent);
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
				case R.id.pause: {
					if (audioService != null) {
						final Intent stopIntent = new Intent(audioService.getPauseAction(), null, Radio99685.this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
				case R.id.stop: {
					if (audioService != null) {
						final Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio99685.this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
				case R.id.prev: {
					// When the service holds a different playlist, previous and next only move
					// this list's pointer and redraw it. isPlayingThisPlaylist being true
					// guarantees audioService is set, so the service branch can use it directly.
					if (!isPlayingThisPlaylist()) {
						if (playlist != null) {
							playlist.moveToPrevious();
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(Radio99685.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					} else {
						final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Radio99685.this, audioService.getClass());
						startService(prevIntent);
					}
				}
				break;
				case R.id.next: {
					if (!isPlayingThisPlaylist()) {
						if (playlist != null) {
							playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(Radio99685.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					} else {
						final Intent nextIntent = new Intent(audioService.getNextAction(), null, Radio99685.this, audioService.getClass());
						startService(nextIntent);
					}
				}
				break;
				case R.id.indicator_shuffle: {
					// The choice follows the stored preference mode, so a tap flips between
					// shuffle and sequential even if no playlist is loaded yet.
					if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
				}
				break;
				case R.id.indicator_repeat: {
					// Each tap cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, showing a toast for the
					// new mode. A missing playlist or repeat mode counts as OFF, so the first tap
					// then selects ONE_TRACK.
					switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
						case OFF: {
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						}
						break;
						case ONE_TRACK: {
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						}
						break;
						case ALL_TRACKS: {
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						}
						break;
					}
				}
				break;
			}
		}
	}


	/**
	 * Item click handler for the list
	 *
	 * @param position the clicked position
	 */
	@Override
	public void onItemClick(final int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}


	/**
	 * Every entry uses the track position as its item id and the command as its group id;
	 * onContextItemSelected decodes both. An invalid position adds no entries at all, and the
	 * ringtone entry also requires a device with telephony.
	 */
	@Override
	public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			final AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_OPEN, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

            if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
            if (shareMenuEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
		}
	}


	/**
	 * Item click handler for a track's context menu in the list
	 *
	 * @param item a menu item selected by the user
	 * @return true if the event is handled, false otherwise
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int index = item.getItemId();
		// -1 is the platform's id for items without one, so such items go to the base class
		// unchanged.
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		final int groupId = item.getGroupId();
		switch (groupId) {
			case MENU_GROUP_OPEN: {
				if (playlist == null) {
					break;
				}
				final AudioItem trackItem = playlist.getItem(index);
				if (trackItem == null) {
					break;
				}

				// Storing the item before showDialog matters: onPrepareDialog for the extract
				// dialog reads pendingTrackItem to choose and start the info request.
				pendingTrackItem = trackItem;
				showDialog(DIALOG_EXTRACT_INFO);
			}
			break;
			case MENU_GROUP_RINGTONE: {
				if (ringtoneMenuEnabled) {
                    // When system settings can be written, the request goes straight to the
                    // storage permission check; otherwise the user is first sent to the
                    // write-settings screen, and onActivityResult resumes the request afterwards.
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE1, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE1, index);
                    }
				}
			}
			break;
			case MENU_GROUP_NOTIFICATION: {
				if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE2, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE2, index);
                    }
				}
			}
			break;
			case MENU_GROUP_ALARM: {
				if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE3, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE3, index);
                    }
				}
			}
			break;
			case MENU_GROUP_SHARE: {
				Intent shareIntent = null;
				if (shareMenuEnabled) {
					if (playlist != null) {
						final AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							String listeningTo = formatNowPlaying(selectedItem);
							if (listeningTo.length() == 0) {
								// Default message
								listeningTo = getString(R.string.listening_to, AppUtils.getAppName(this, sourceId));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
			}
			break;
			// Downloads go straight to the cache service when it is connected; otherwise a
			// DOWNLOAD intent starts the service, with autoplay off. Live streams and items that
			// are not downloadable are skipped.
			case MENU_GROUP_DOWNLOAD: {
				if (playlist != null) {
					final AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(trackItem.uri);
						} else {
							final Intent downloadIntent = new Intent("com.ixlevan.usanews.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.ixlevan.usanews.extra.FROM_URI", trackItem.uri);
							downloadIntent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
			}
			break;
			case MENU_GROUP_DOWNLOAD_AND_PLAY_QUEUED: {
				if (playlist != null) {
					final AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
						// Both PendingIntents get separate codes from RequestCodes.next(), so they
						// are not collapsed into one, as PendingIntents with the same code and
						// equal intents would be.
						final int requestCode = RequestCodes.next();

						final Playlist thisPlaylist = playlist;
						final String trackName = trackItem.title;

						final Intent playIntent = new Intent("com.ixlevan.usanews.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
						if (thisPlaylist != null) {
							playIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_ID", thisPlaylist.id);
						}
						playIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_MANAGER_PREFIX", Radio99685_PlaylistManager.getActionPrefix());
						if (trackName != null && !trackName.isEmpty()) {
							playIntent.putExtra("com.ixlevan.usanews.extra.TITLE", trackName);
						}

						// The play intent carries a pending load request for the saved playlist
						// file, together with the playlist id and the manager's action prefix, so
						// the download path can load this list before playing the queued track.
						final Intent playlistIntent = Radio99685_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						final PendingIntent playlistPendingIntent = PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0);
						playIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_LOAD_INTENT", playlistPendingIntent);

						final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null) {
							// The pending play intent is handed to the cache service when
							// connected, or passed as the AUTOPLAY_INTENT extra of a DOWNLOAD
							// intent otherwise.
							if (audioCacheService != null) {
								audioCacheService.queueDownload(trackItem.uri, false, true, playPendingIntent);
							} else {
								final Intent downloadIntent = new Intent("com.ixlevan.usanews.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.ixlevan.usanews.extra.FROM_URI", trackItem.uri);
								downloadIntent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			break;
			case MENU_GROUP_CANCEL_DOWNLOAD: {
				if (playlist != null && audioCacheService != null) {
					final AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null) {
						audioCacheService.cancelDownload(trackItem.uri);
					}
				}
			}
			break;
			case MENU_GROUP_DELETE_CACHE_ITEM: {
				if (playlist != null) {
					final AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFile(trackItem.uri);
						} else {
							final Intent deleteIntent = new Intent("com.ixlevan.usanews.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.ixlevan.usanews.extra.FROM_URI", trackItem.uri);
							startService(deleteIntent);
						}
					}
				}
			}
			break;
			case MENU_GROUP_PLAY_SELECTED:
			case MENU_GROUP_DOWNLOAD_AND_PLAY: {
				playTrack(index);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
			break;
			case MENU_GROUP_PAUSE_SELECTED: {
				if (audioService != null && playlist != null) {
					// Pause and stop act only when the chosen row is the current track of the
					// playlist the service holds. Any other row is ignored and the item still
					// counts as handled.
					final boolean isCurrentSong = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					if (isCurrentSong) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						final Intent stopIntent = new Intent(audioService.getPauseAction(), null, Radio99685.this, audioService.getClass());
						startService(stopIntent);
					}
				}
			}
			break;
			case MENU_GROUP_STOP_SELECTED: {
				if (audioService != null && playlist != null) {
					final boolean isCurrentSong = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					if (isCurrentSong) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						final Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio99685.this, audioService.getClass());
						startService(stopIntent);
					}
				}
			}
			break;
			// Only the current track is stopped in place. For any row, the saved playback progress
			// is reset to 0 when the cache service is connected, and the list is redrawn when
			// anything changed.
			case MENU_GROUP_STOP_AND_CLEAR_SELECTED: {
				if (audioService != null && playlist != null) {
					boolean doUpdate = false;
					final boolean isCurrentSong = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
					if (isCurrentSong) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();

						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
						}
						doUpdate = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(index), 0);
						doUpdate = true;
					}
					if (doUpdate) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			break;

			default: {
				return super.onContextItemSelected(item);
			}
		}

		// Every recognised group reports the item as handled, even when a null check skipped the
		// action; unknown groups have already returned through the base class.
		return true;
	}


	/**
	 * Saves the current playlist to a JSON file.
	 */
	private void savePlaylistToFile() {
        // The playlist object travels through the manager's static current-playlist slot, not
        // through the intent; only the file name goes as an extra. The manager answers with
        // PLAYLIST_SAVED, which the receiver ignores.
        final Intent intent = new Intent("com.ixlevan.usanews.Radio99685.PlaylistManager.action.SAVE", null, this, Radio99685_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio99685_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}


	/**
	 * Sends the playlist manager a request to load the playlist from a JSON file
	 *
	 * @param maxAge_millisecs the maximum file age in millisecs
	 */
	private void loadPlaylist(final long maxAge_millisecs) {
        // The result arrives as PLAYLIST_LOADED, which installs the playlist, or as
        // PLAYLIST_NOT_LOADED, which starts an expansion.
        final Intent intent = new Intent("com.ixlevan.usanews.Radio99685.PlaylistManager.action.LOAD", null, this, Radio99685_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge_millisecs);
		startService(intent);
	}


	/**
	 * Sends the playlist manager a request to expand the playlist
	 */
	private void expandPlaylist() {
        // The manager is seeded with a playlist that holds the same folder, modes and id as the
        // one built in onCreate; the track resource ids travel as extras. SAVE_AFTER_EXPANDING is
        // set, so the receiver does not save again after PLAYLIST_EXPANDED.
        final Intent intent = new Intent("com.ixlevan.usanews.Radio99685.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio99685_PlaylistManager.class);
		final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.folder = "Radio99685/radio_playlist_29";
		builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
        Radio99685_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILES_RES_ID", R.array.Radio99685_track_files);
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio99685_track_titles);
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio99685_track_descriptions);
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio99685_track_types);
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Start the refresh icon animation
		startRefreshAnimation();
	}


	/**
	 * Starts the refresh animation, or marks it to be started once the menu item exists
	 */
	private void startRefreshAnimation() {
		// If the menu item exists, its action view is expanded at once and the pending flag is
		// cleared. If not, the flag is set so onCreateOptionsMenu starts the animation later.
		// Calling this before the menu exists therefore leaves refreshInProgress true.
		boolean startWhenReady;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startWhenReady = false;
		} else {
			startWhenReady = true;
		}
		refreshInProgress = startWhenReady;
	}


	/**
	 * Stops the refresh animation
	 */
	private void stopRefreshAnimation() {
		// Also clears the pending flag, so a later menu creation does not restart the animation.
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshInProgress = false;
	}


	/**
	 * Shows the track info dialog
	 */
	void showTrackInfoDialog(final AudioItem item, final TrackInfo2 trackInfo) {
		// The request state is cleared at once, and the dialog work is posted to the main handler
		// so it runs on the activity's thread. There the progress dialog is removed, the trackInfo
		// fields are filled and the info dialog is shown.
		trackInfoTask = null;
		pendingTrackItem = null;

		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
                public void run() {
                    removeDialog(DIALOG_EXTRACT_INFO);

					String shoutcast;
					// TrackInfo2.empty() is compared by identity, so only that exact instance
					// counts as "no data". Non-empty info adds its description under the title
					// after a blank line, and builds a statistics block: a non-zero status reads
					// as online, followed by current, unique, peak and maximum listeners and the
					// bitrate.
					if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
						final String newline = System.getProperty("line.separator");
						if (trackInfo.getDescription().length() > 0) {
							trackInfoTitle = item.title + newline + newline + trackInfo.getDescription();
						} else {
							trackInfoTitle = item.title;
						}

						shoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + newline + getString(R.string.metadata_peak_listeners,
								trackInfo.peakListeners) + newline + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + newline + getString(R.string.metadata_bitrate, trackInfo.bitrate);
					} else {
						trackInfoTitle = item.title;
						shoutcast = "";
					}

					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewUrl(item.uri);
                }
			});
		}
	}


	/**
	 * Plays a track in the playlist
	 *
	 * @param position the position of the track in the playlist
	 */
	private void playTrack(final int position) {
		// The playlist pointer moves first; the service is only involved when the adapter returns
		// an item for the position and the service is connected. trackTitleView is cleared so
		// updatePlaybackUi writes the new now-playing text.
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		AudioItem item = null;
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(position);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", position);
			startService(intent);
			trackTitleView = null;
			// If the service connection has not reported yet, the play intent itself is used to
			// bind; otherwise the UI is refreshed at once.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}


	/**
	 * Return true if this device supports telephony.
	 *
	 * @return a boolean indicating if telephony is supported
	 */
	private boolean hasTelephony() {
		// Only a TelephonyManager that reports PHONE_TYPE_NONE counts as no telephony; a missing
		// manager counts as telephony.
		boolean hasTelephony = true;
		final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			hasTelephony = false;
		}
		return hasTelephony;
	}


	/**
	 * Checks the storage permission and, when it is granted, sets the track as a ringtone or sound;
	 * otherwise asks for the permission.
	 *
	 * @param requestCode one of the storage permission request codes
	 * @param index       the position of the track
	 */
	private void requestStoragePermission(final int requestCode, final int index) {
		// The code and index are stored first, because the rationale dialog and
		// onRequestPermissionsResult read them back. With the permission already granted, the
		// track is set right away and the stored request is cleared. Otherwise the result comes
		// back through onRequestPermissionsResult, after the rationale dialog when the platform
		// asks for one.
		permissionRequestCode = requestCode;
		permissionRequestValue = index;

		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Radio99685.this,
										new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionRequestCode);
							}
							break;
							default: {
								permissionRequestCode = -1;
								permissionRequestValue = -1;
							}
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionRequestValue = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
			return;
		}

		switch (requestCode) {
			case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE1: {
				setAsRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
			}
			break;
			case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE2: {
				setAsRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
			case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE3: {
				setAsRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		permissionRequestCode = -1;
		permissionRequestValue = -1;
	}


	/**
	 * Asks the user to allow writing the system settings.
	 *
	 * @param requestCode one of the storage permission request codes
	 * @param index       the position of the track
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int index) {
		// The positive button opens the system write-settings screen for this package, and
		// onActivityResult handles the return under REQUEST_WRITE_SYSTEM_SETTINGS. Any other
		// button, or cancelling, drops the stored request.
		permissionRequestCode = requestCode;
		permissionRequestValue = index;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.ixlevan.usanews"));
						startActivityForResult(intent, REQUEST_WRITE_SYSTEM_SETTINGS);
					}
					break;
					default: {
						permissionRequestCode = -1;
						permissionRequestValue = -1;
					}
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog) {
				permissionRequestCode = -1;
				permissionRequestValue = -1;
			}
		});
	}


	/**
	 * Shows an OK/Cancel dialog explaining a permission request.
	 */
	private void showPermissionDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
		// The same click listener serves OK and Cancel, so callers switch on the button value:
		// only BUTTON_POSITIVE continues, and Cancel falls into their default branch.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener).create().show();
	}


	/**
	 * Handles the user choosing one of the context menu commands.
	 *
	 * @param index       the position the user is setting the command on
	 * @param ringtoneType the type of ringtone to set
	 */
	private void setAsRingtoneOrSound(final int index, final int ringtoneType) {
		// Refuses, each with a toast, when external storage is not mounted, when there is no
		// playlist, when the index gives no item, when the item is a live stream, or when a
		// ringtone is requested on a device without telephony. Otherwise SetRingtoneService
		// receives the item, the playlist folder and the ringtone type.
		if (isStorageMounted()) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;
			}
			if (item != null) {
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
				} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				} else {
					// Start a service to set the ringtone
					final Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.ixlevan.usanews.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * Returns true if we can write to the system settings
	 *
	 */
	private boolean canWriteSettings() {
		// Before Android M there is no separate write-settings permission, so the answer is always
		// true there.
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}


	/**
	 * Returns the name of a ringtone type
	 *
	 * @param ringtoneType one of the ringtone type constants
	 * @return the string name
	 */
	private String getRingtoneTypeName(final int ringtoneType) {
		// Only the three RingtoneManager types used by this screen have names; any other value
		// throws IllegalArgumentException.
		final int resId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				resId = R.string.ringtone;
			}
			break;
			case RingtoneManager.TYPE_NOTIFICATION: {
				resId = R.string.notification_sound;
			}
			break;
			case RingtoneManager.TYPE_ALARM: {
				resId = R.string.alarm_sound;
			}
			break;
			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		final String result = getString(resId);
		return result;
	}


	/**
	 * Set the shuffle mode
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastText) {
		// The local and the service playlists may be separate objects, so both are updated. The
		// mode name is then written under PLAYLIST_MODE in the shared audio preferences, where
		// getPlaylistMode reads it back first. commit writes synchronously before the toast.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist thisPlaylist = null;
		if (audioService != null) {
			thisPlaylist = audioService.getPlaylist();
		}
		if (thisPlaylist != null) {
			thisPlaylist.shuffleMode = shuffleMode;
		}

		// Save preferences
		final SharedPreferences settings = getAppPreferences();
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}


	/**
	 * Set the repeat mode
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastText) {
		// The service gets the mode through its own setter, and the local playlist's field is set
		// directly. The mode name is stored under REPEAT_MODE, and the toast shows only for
		// non-empty text.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		final SharedPreferences settings = getAppPreferences();
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}


	/**
	 * Shows a short toast, reusing the previous one
	 */
	private void showToast(final String text) {
		// The toast is created once with empty text, and later calls only change its text, so
		// rapid taps update one toast instead of queueing several. Null or empty text shows
		// nothing.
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
	 * Determines if the external storage media is mounted
	 *
	 * @return a boolean indicating if the media is mounted
	 */
	private static boolean isStorageMounted() {
		// Only MEDIA_MOUNTED counts; read-only or removed storage gives false.
		final boolean result = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		return result;
	}


	/**
	 * Update the play buttons to match the state of the audio service.
	 */
	private void updatePlayButtons(final boolean forceShowPause) {
		// Play and pause are never visible together. Pause shows only when asked for and the
		// service holds this playlist: a Playing broadcast for another screen's list, or no
		// connected service, still leaves play visible.
		final boolean showPause = (forceShowPause && isPlayingThisPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}


	/**
	 * Return true if this URL is new and needs to be obtained from the web server.
	 */
	private boolean isNewUrl(final String url) {
		// A null URL is never new, so no fetch starts for it; any other URL is new unless it
		// equals lastFetchedUrl.
		return (url != null && !url.equals(lastFetchedUrl));
	}


	/**
	 * Shows the playlist in the list and starts playback if requested
	 */
    private void refreshPlaylistView() {
	    // The adapter is created once and afterwards only given the new playlist, so the
	    // RecyclerView keeps its adapter. The saved scroll position is restored next, then
	    // auto-play is considered.
	    if (recyclerView == null) {
	        return;
        }

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio99685));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the list position
		restoreListPosition();

		// Start playback if requested and the service isn't busy with another playlist
		if (playlist != null && audioService != null) {
			// A requested track plays only if the service is stopped, or paused on a different
			// playlist; the request is cleared either way. Example: service paused on this same
			// playlist → no restart, and autoPlayTrack becomes -1.
			if (autoPlayTrack >= 0) {
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
			} else if (autoPlayOnStart) {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
                    playTrack(0);
                }
            } else {
				// With neither request pending, return early; autoPlayOnStart is already false in
				// that case. If the playlist or the service is still missing, both requests stay
				// set for onServiceConnected.
				return;
			}
            autoPlayOnStart = false;
		}
	}


	/**
	 * Return the shuffle mode for the playlist
	 *
	 * @return the shuffle mode
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		// The stored preference wins. Without one, the local playlist's mode is used, then the
		// service's, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes
		// valueOf throw.
		final SharedPreferences settings = getAppPreferences();
		final String modeName = settings != null ? settings.getString(PLAYLIST_MODE, null) : null;
		Playlist.ShuffleMode shuffleMode = modeName != null ? Playlist.ShuffleMode.valueOf(modeName) : null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}


	/**
	 * Returns the shared app preferences.
	 */
	private SharedPreferences getAppPreferences() {
		// The modes are stored in the "com.ixlevan.usanews.AudioActivity" file, separate from the
		// per-activity file used for the list position.
		final SharedPreferences prefs = getSharedPreferences("com.ixlevan.usanews.AudioActivity", MODE_PRIVATE);
		return prefs;
	}


	/**
	 * Restore scrolling position for the list
	 */
	private void restoreListPosition() {
		// Reads the first fully visible row saved by savePlaybackState, with 0 when nothing is
		// stored yet.
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			final int index = prefs.getInt("listIndex", 0);
			if (listLayoutManager != null) {
				listLayoutManager.scrollToPosition(index);
			}
		}
	}


	/**
	 * Save playback state
	 */
	private void savePlaybackState() {
		// Stores the first fully visible row, using 0 when none is fully visible (NO_POSITION).
		// The playlist's player state name and current index are written too when a playlist
		// exists. Nothing is saved before the layout manager is created.
		if (listLayoutManager != null) {
			int index = listLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}


	/**
	 * Returns true if audio service is playing this playlist
	 *
	 * @return a boolean indicating if this activity's playlist is now playing
	 */
	private boolean isPlayingThisPlaylist() {
		// True means the service holds the same playlist by isSamePlaylist, not that it is
		// playing; callers check the playing or paused state separately.
		boolean result = false;
		if (audioService != null && playlist != null) {
			if (playlist.isSamePlaylist(audioService.getPlaylist())) {
				result = true;
			}
		}
		return result;
	}


	/**
	 * Hands a new playlist to the audio service, keeping the service's current track
	 */
	private void syncServicePlaylist(final Playlist newPlaylist) {
		// If the service holds a different playlist object with the same identity, its current
		// track carries over to the new one. The old index is kept while it still points at the
		// service's current item. Otherwise the item is searched in the new playlist, first by
		// item and then by URI. Example: old index -1, current item's URI at position 5 in the new
		// list → index 5. A service playlist of another identity makes this return without handing
		// anything over.
		if (audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.equals((Object) playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// Set the track pointer for the new playlist to match the old playlist's track
					int currentItem = servicePlaylist.getCurrentIndex();
					if (currentItem == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentItem), audioService.getCurrentItem())) {
						final AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							currentItem = newPlaylist.indexOf(item);
							if (currentItem == -1) {
								// Item not found; look for its URI instead
								currentItem = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							currentItem = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentItem)) {
						newPlaylist.setCurrentIndex(currentItem);
					}
				}
				// The new playlist takes the service's playback state, so the list shows playing
				// or paused rows correctly.
				newPlaylist.playerState = audioService.getState();
			}

			// Inform the service that there is a new playlist
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}


	/**
	 * Formats a message for now playing
	 */
	private String formatNowPlaying(final AudioItem item) {
		// For example, title "Song", album "LP", artist "Band" and year "1999" give "Song (LP,
		// Band, 1999)", while artist and year alone give "Song (Band, 1999)". Local items append a
		// space and the URI, and without a title only the URI is used. A non-empty result is
		// wrapped in the listening_to string; with neither title nor URI it is empty.
		String nowPlaying = "";
		if (item != null) {
			final String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				final String trackAlbum = item.album;
				final String trackArtist = item.artist;
				final String trackYear = item.year;
				final boolean hasAlbum = (trackAlbum != null && trackAlbum.length() > 0);
				final boolean hasArtist = (trackArtist != null && trackArtist.length() > 0);
				final boolean hasYear = (trackYear != null && trackYear.length() > 0);
				nowPlaying = trackTitle;
				if (hasAlbum || hasArtist || hasYear) {
					nowPlaying += " (";
					if (hasAlbum) {
						nowPlaying += trackAlbum;
						if (hasArtist) {
							nowPlaying += ", " + trackArtist;
						}
						if (hasYear) {
							nowPlaying += ", " + trackYear;
						}
					} else if (hasArtist) {
						nowPlaying += trackArtist;
						if (hasYear) {
							nowPlaying += ", " + trackYear;
						}
					} else if (hasYear) {
						nowPlaying += trackYear;
					}
					nowPlaying += ")";
				}

				if (item.hasShareableUri()) {
					if (nowPlaying.length() > 0) {
						nowPlaying += " ";
					}
					nowPlaying += item.uri;
				}
			} else {
				final String inputString = item.uri;
				if (inputString != null && inputString.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}
		final String msg = nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
		return msg;
	}


	/**
	 * Updates the state icons based on the service state
	 */
	private void updatePlaybackUi() {
		// Does nothing unless the service holds this playlist. A position of -1 shows "0:00". The
		// ticker is posted only while playing, and it then reposts itself every second.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int totalSecs = audioService.getPosition();
				String timeText;
				if (totalSecs != -1) {
					timeText = TimeFormatter.format(totalSecs);
				} else {
					timeText = "0:00";
				}
				setTimeText(timeText);

				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(progressTicker, 1000);
				}
			} else {
				setTimeText("0:00");
			}

			updatePlayButtons(audioService.isPlaying());
		}
	}


	/**
	 * Sets the time text view
	 *
	 * @param text the text
	 */
	private void setTimeText(final String text) {
		// The view is looked up lazily and cached; a layout without it makes this a no-op.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}


	/**
	 * Updates the track title text view
	 *
	 * @param title the title text to set
	 */
	private void setTrackTitle(final String title) {
		// statusText is updated even if the view is missing, so the text still survives recreation
		// through the saved state.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}


	/**
	 * Sets colors on the interface based on the theme colors
	 *
	 * @param color a toolbar theme color, or -1 for the color of the toolbar theme
	 */
	private void applyThemeColors(final int color) {
		// -1 takes the primary color from the toolbar theme when that theme resolves; otherwise
		// the current primary color stays. The secondary color is the theme accent, or equals the
		// primary without a theme. Only the primary color is applied: to play, pause and stop, and
		// to the title and time text.
		if (color == -1) {
			final int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(this, toolbarThemeId);
			}
		} else {
			primaryColor = color;
		}
		secondaryColor = primaryColor;

		// Update theme-dependent items
		final int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			secondaryColor = ThemeUtils.getAccentColor(this, toolbarThemeId, primaryColor);
		}

		// Reset the play button color
		final ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		// Reset the pause button color
		final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		// Reset the title color
		final TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(primaryColor);
		}

		// Reset the current time color
		final TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(primaryColor);
		}

		// Reset the stop button color
		final ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}


	/**
	 * Callback for the color palette of the toolbar image.
	 *
	 * @param toolbarColor the toolbar color from the palette
	 * @param accentColor  the accent color to use with the toolbar color
	 */
	@Override
	protected void onToolbarSwatchReady(final int toolbarColor, final int accentColor) {
		// A toolbar color of -1 means the palette gave none and the control row background is left
		// alone. The accent is passed on, and an accent of -1 again means the toolbar theme's
		// color.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;

			// Set the background color of the music control row
			final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}

		applyThemeColors(accentColor);
	}


	/**
	 * Broadcast receiver from audio service
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * trackInfoTask is the running info request, cleared when the info dialog is shown or the
	 * progress dialog is cancelled. lastFetchedUrl is the stream URL that isNewUrl treats as
	 * already fetched; it is volatile, so a write on any thread is seen by the next read.
	 */
	TrackInfoTask trackInfoTask;
	volatile String lastFetchedUrl;
	AudioItem pendingTrackItem;


	/**
	 * This handles messages from the audio service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Broadcasts are ignored unless the service holds this playlist, since other screens share
		 * the same service. STATE_CHANGED maps the state name with valueOf, so a missing or
		 * unknown name throws; every handled state ends by redrawing the list so row states match.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				// We got a message for a different playlist
				return;
			}

			if ("com.ixlevan.usanews.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra("com.ixlevan.usanews.extra.STATE");
				intent.getIntExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 0);
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);

						// Stop blinking
						if (progressBlinker != null && timeCurrentView != null) {
							progressBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						// Reset the seek bar
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
					}
					break;
					// A stop resets the seek bar and time and shows play. The title is cleared
					// unless it already shows the no_track text.
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayButtons(false);

						if (progressBlinker != null && timeCurrentView != null) {
							progressBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						// Clear the status unless it shows that there is no track
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
					}
					break;
					case Playing: {
						updatePlaybackUi();
						updatePlayButtons(true);

						// Stop blinking
						if (progressBlinker != null && timeCurrentView != null) {
							progressBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
					}
					break;
					// A pause shows the play button and starts blinking the time text; Preparing
					// and Playing stop the blinking and make the time visible again.
					case Paused: {
						// Start blinking
						updatePlayButtons(false);
						if (progressBlinker != null) {
							progressBlinker.start();
						}
					}
					break;
				}

				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ixlevan.usanews.broadcast.POSITION_CHANGED".equals(action)) {
				// The same position value drives the seek bar and the time text; without a seek
				// bar only the text changes.
				if (seekBar != null) {
					final int seekPosition = intent.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);

					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					final int seekPosition = intent.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// This event means the now-playing text changed
				String statusText = intent.getStringExtra("com.ixlevan.usanews.extra.NOW_PLAYING_TEXT");
				// This local statusText hides the field, so the field is reached through
				// Radio99685.this. Empty text becomes the no_track string. While the service is
				// stopped, new text is replaced by "" as long as the current title is something
				// other than no_track.
				if (statusText == null || statusText.length() == 0) {
					statusText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (Radio99685.this.statusText != null && !Radio99685.this.statusText.equals(getString(R.string.no_track))) {
						// Don't let stop erase the previous track text
						statusText = "";
					}
				}
				setTrackTitle(statusText);
			} else if ("com.ixlevan.usanews.broadcast.TRACK_CHANGED".equals(action)) {
				// Not used; ignore
			} else if ("com.ixlevan.usanews.broadcast.ERROR".equals(action)) {
				final String errorMsg = intent.getStringExtra("com.ixlevan.usanews.extra.ERROR_MESSAGE");
				if (errorMsg != null) {
					setTrackTitle(errorMsg);
				}
			}
		}
	}

	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;


	/**
	 * Broadcast receiver class from SetRingtoneService
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!"com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.ixlevan.usanews.SetRingtoneService.ERROR".equals(action);
			}
		}
	}


	/**
	 * Broadcast receiver class from AudioCacheService
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}


	/**
	 * Broadcast receiver class from Radio99685_PlaylistManager
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * For PLAYLIST_LOADED and PLAYLIST_EXPANDED, resetPlaylist must be computed before
		 * playlist is replaced, because it compares the service playlist with the old local one.
		 * The new playlist comes from the manager's static slot, with repeat forced to OFF and
		 * shuffle taken from the preferences. It is then synced with the service and shown. Only
		 * the loaded case saves the file again, since expansion already saves it. ERROR statuses
		 * are mapped with valueOf, and only ERROR_EXPANDING stops the animation.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			boolean resetPlaylist;
			PlaylistStatus playlistStatus;
			if ("com.ixlevan.usanews.Radio99685.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The playlist manager loaded a playlist; set it for the local and, possibly, service playlist
				resetPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				final Playlist broadcastPlaylist = Radio99685_PlaylistManager.getCurrentPlaylist();
				if (broadcastPlaylist != null) {
					playlist = broadcastPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					// Update the UI from the new playlist
					refreshPlaylistView();

					// Save the new playlist to the file
					savePlaylistToFile();

					// If the playlists are same, update the service
					if (resetPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// Show the current play state
					updatePlaybackUi();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						// Start blinking
						if (progressBlinker != null) {
							progressBlinker.start();
						}
					}
				}
			} else if ("com.ixlevan.usanews.Radio99685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// There is no saved playlist; expand the playlist
				expandPlaylist();
			} else if ("com.ixlevan.usanews.Radio99685.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Expanding is done; end the refresh
				resetPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				final Playlist broadcastPlaylist = Radio99685_PlaylistManager.getCurrentPlaylist();
				if (broadcastPlaylist != null) {
					playlist = broadcastPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					// Update the UI from the new playlist
					refreshPlaylistView();

					// If the playlists are same, update the service
					if (resetPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// We are done refreshing
				stopRefreshAnimation();
			} else if ("com.ixlevan.usanews.Radio99685.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Saving is done; nothing to do
			} else if ("com.ixlevan.usanews.Radio99685.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String playlistStatusString = intent.getStringExtra("com.ixlevan.usanews.PlaylistManager.extra.STATUS");
				if (playlistStatusString != null) {
					playlistStatus = PlaylistStatus.valueOf(playlistStatusString);
					switch (playlistStatus) {
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
						}
						break;
					}
				}
			}
		}
	}


	/**
	 * Updates the cache states of the playlist's tracks
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Must be assigned before execute, since doInBackground uses it without a null check. The
		 * background pass matches the cache records of each track with the files on disk and with
		 * the service's current track, and returns whether the list needs a redraw.
		 */
		Radio99685 activity;

		@Override
		protected final Boolean doInBackground(final Void... params) {
			boolean repaint = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				final boolean isWifi = NetworkState.isConnected();
				final boolean isMobile = NetworkState.isConnected();

				if (activity.audioService != null) {
					// See if we're playing the current activity playlist
					final boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// AudioItem.empty() stands in when the service is on another playlist, so that
					// no row is treated as the current item.
					final AudioItem item = (isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

					final int count = activity.playlist.size();
					// Checks isCancelled on each iteration so cancelling in onStop ends the pass
					// early. A completed record whose file is gone is marked incomplete. A
					// DOWNLOADED record becomes complete when its file exists and NONE otherwise.
					// PLAYING or STREAMING records not tied to the current item become STOPPED.
					for (int index = 0; index < count && !isCancelled(); index++) {
						final AudioItem listItem = activity.playlist.getItem(index);
						if (listItem != null) {
							final String fromUri = listItem.uri;
							final boolean isCurrentItem = listItem.isSameAs(item);

							// If this file is not cached, see if it was previously marked as cached
							if (activity.audioCacheService.isTracked(fromUri)) {
								final CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
								if (cacheItem.complete) {
									// See if the cached file still exists
									boolean switchToDownloaded = false;
									if (isWifi && activity.audioCacheService != null) {
										switchToDownloaded = (cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
									}
									if (switchToDownloaded == false) {
										activity.audioCacheService.setComplete(fromUri, false);
										repaint = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean markCached2 = false;
									if (isWifi && activity.audioCacheService != null) {
										markCached2 = (cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
									}
									if (markCached2) {
										activity.audioCacheService.setComplete(fromUri, true);
									} else {
										activity.audioCacheService.setCacheState(fromUri, CacheItem.CacheState.NONE);
									}
									repaint = true;
								}

								// Download queued items while on mobile
								final CacheItem.CacheState state = cacheItem.state;
								if (isMobile && state == CacheItem.CacheState.QUEUED) {
									if (listItem.isDownloadable() && !listItem.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(listItem.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// See if this item is currently displayed as playing/streaming
									if (!isCurrentPlaylist || !isCurrentItem) {
										// Not playing; set the state to inactive
										activity.audioCacheService.setCacheState(fromUri, CacheItem.CacheState.STOPPED);
										repaint = true;
									}
								}
							}

							// See if this item is playing/streaming/paused
							if (isCurrentPlaylist) {
								// See if this item is the current cache item
								if (isCurrentItem) {
									// The current item is set to STREAMING or PLAYING while the
									// service plays, or to PAUSED while it is paused; other states
									// leave its record unchanged.
									if (activity.audioService.isPlaying()) {
										if (activity.audioService.isStreaming()) {
											activity.audioCacheService.setCacheState(fromUri, CacheItem.CacheState.STREAMING);
										} else {
											activity.audioCacheService.setCacheState(fromUri, CacheItem.CacheState.PLAYING);
										}
										repaint = true;
									} else if (activity.audioService.isPaused()) {
										activity.audioCacheService.setCacheState(fromUri, CacheItem.CacheState.PAUSED);
										repaint = true;
									}
								}
							}
						}
					}
				} else {
					// Without a connected audio service only the file checks run; playback states
					// are left untouched.
					final int count = activity.playlist.size();
					for (int index = 0; index < count && !isCancelled(); index++) {
						final AudioItem listItem = activity.playlist.getItem(index);
						if (listItem == null) {
							continue;
						}

						final String fromUri = listItem.uri;

						// If this file is not cached, see if it was previously marked as cached
						if (activity.audioCacheService.isTracked(fromUri)) {
							final CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
							if (cacheItem.complete) {
								// See if the cached file still exists
								boolean markCached = false;
								if (isWifi && activity.audioCacheService != null) {
									markCached = (cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
								}
								if (markCached == false) {
									activity.audioCacheService.setComplete(fromUri, false);
									repaint = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean markCached2 = false;
								if (isWifi && activity.audioCacheService != null) {
									markCached2 = (cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists());
								}
								if (markCached2) {
									activity.audioCacheService.setComplete(fromUri, true);
								} else {
									activity.audioCacheService.setCacheState(fromUri, CacheItem.CacheState.NONE);
								}
								repaint = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				final AudioCacheService cacheService = activity.audioCacheService;
			}
			return repaint;
		}


		@Override
		protected final void onCancelled() {
		}


		/**
		 * Runs on the UI thread after doInBackground(Params...).
		 *
		 * @param repaint a boolean indicating if we should redraw the recycler view
		 */
		@Override
		protected final void onPostExecute(final Boolean repaint) {
			// Redraws only for an uncancelled pass that changed something and only while the list
			// still exists.
			if (isCancelled() == false && repaint && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}


	/** Service connection */
	private ServiceConnection playerConnection = new ServiceConnection() {
		// The service comes from the binder's weak reference and may be null, which every later
		// step checks. If the service has no tracks it takes this playlist. If it holds the same
		// playlist, this screen adopts the service's object, so both share one track pointer and
		// state, and the adapter is switched to it. mayPlay is computed after that adoption.
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			final ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();

			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				// Start blinking
				if (progressBlinker != null) {
					progressBlinker.start();
				}
			}

			// Share the playlist with the service
			if (playlist != null && audioService != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// Start playback if desired
				final boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					// The requested track, or track 0 on a fresh start, plays as soon as the
					// service connects, if the service is stopped or paused on another playlist,
					// as in refreshPlaylistView. Both flags are cleared so refreshPlaylistView does
					// not start it again.
					if (mayPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				} else if (autoPlayOnStart) {
					if (mayPlay) {
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
		}


		// Only the bound flag is cleared; audioService keeps its last reference.
		@Override
		public void onServiceDisconnected(final ComponentName name) {
			serviceBound = false;
		}
	};
	/**
	 * On connection the shared cache file is selected first, then the per-screen cache file is
	 * merged into it and deleted. Disconnecting clears the bound flag and the binder field.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			final ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheServiceBound = true;
			final AudioCacheService cacheService = audioCacheService;

			cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Radio99685_cache.dat");
		}


		@Override
		public void onServiceDisconnected(final ComponentName name) {
			cacheServiceBound = false;
			cacheBinder = null;
		}
	};
	/** Blink timer */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		// Each tick inverts the time view's visibility. blinkVisible starts false, so the first
		// tick hides the text and the second shows it again.
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/** Progress ticker runs once per second while playing */
	private Runnable progressTicker = new Runnable() {
		// Runs only while the service is connected. A position of -1 shows "0:00". The runnable
		// reposts itself every 1000 ms while the service is playing, on the seek bar when it
		// exists and otherwise on the time view.
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentSecs = audioService.getPosition();
					if (currentSecs != -1) {
						seekBar.setProgress(currentSecs);
						String elapsedTime = TimeFormatter.format(currentSecs);
						setTimeText(elapsedTime);
					} else {
						seekBar.setProgress(currentSecs);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressTicker, 1000);
					}
				} else {
					int currentSecs = audioService.getPosition();
					if (currentSecs != -1) {
						final String elapsedTime = TimeFormatter.format(currentSecs);
						setTimeText(elapsedTime);
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressTicker, 1000);
					}
				}
			}
		}
	};
	/**
	 * Content of the track-info dialog, kept in fields so onSaveInstanceState can store it and a
	 * recreated activity can show the dialog again with the same scroll offset.
	 */
	boolean trackInfoShowing;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	// Request codes for user permissions
	private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE1 = 1;
	/**
	 * Codes 1–3 are the storage permission requests and also choose the ringtone type; 50 marks
	 * the return from the write-settings screen in onActivityResult.
	 */
	private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE2 = 2;
	private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE3 = 3;
	private static final int REQUEST_WRITE_SYSTEM_SETTINGS = 50;

	/**
	 * File name that the manager loads, saves and expands into, and that the queued-download path
	 * reloads.
	 */
	private static final String PLAYLIST_FILENAME = "Radio99685_playlist.json";

	// Specified playlist?
	private boolean playlistExpandable;

	// List view and layout manager
	protected RecyclerView recyclerView;
	/**
	 * Created in onCreate; savePlaybackState and restoreListPosition use it to read and restore
	 * the scroll position.
	 */
	protected LinearLayoutManager listLayoutManager;
	/**
	 * Set while a configuration change retains the instance and cleared again in onPause.
	 */
	private boolean retainingInstance;

	// Status/refresh/update icon
	private MenuItem refreshMenuItem;
	/**
	 * refreshInProgress asks for the animation to start once the menu exists; refreshAvailable
	 * keeps the refresh item in the menu. Both are saved across recreation.
	 */
	private boolean refreshInProgress;
	private boolean refreshAvailable;

	// Menu groups for context menus
	private static final int MENU_GROUP_RINGTONE = 1;
	/**
	 * Group ids in the track context menu; each entry's item id is the track position.
	 * MENU_GROUP_RINGTONE above and the groups below are decoded in onContextItemSelected.
	 */
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_OPEN = 6;

    // Audio context menu groups
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY_QUEUED = 11;
    /**
     * Download and playback group ids handled by onContextItemSelected, together with
     * MENU_GROUP_DOWNLOAD_AND_PLAY_QUEUED above.
     */
    private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY_SELECTED = 14;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 15;
	private static final int MENU_GROUP_PAUSE_SELECTED = 16;
	private static final int MENU_GROUP_STOP_SELECTED = 17;
    private static final int MENU_GROUP_STOP_AND_CLEAR_SELECTED = 18;
	private static final int MENU_GROUP_DELETE_CACHE_ITEM = 19;

	// Keys for the preferences
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	/**
	 * Keys in the shared audio preferences file, storing ShuffleMode and RepeatMode constant
	 * names.
	 */
	private static final String PLAYLIST_REPEAT_MODE = "REPEAT_MODE";

	// Dialogs
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Ids of the managed dialogs, passed to showDialog and routed through onCreateDialog and
	 * onPrepareDialog, together with DIALOG_TRACK_INFO above.
	 */
	private static final int DIALOG_EXTRACT_INFO = 3;

	// Music controls
	private TextView trackTitleView;
	/**
	 * Control views found lazily by findViewById and cached; updatePlayButtons switches play and
	 * pause between VISIBLE and GONE.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
}
