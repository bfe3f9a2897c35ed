/*
 * Shows a radio playlist in a RecyclerView with play, pause, stop, previous and next controls, and
 * drives playback through a bound AudioService. The playlist is either built at once from resource
 * arrays or requested from Radio99679_PlaylistManager, which loads or expands it in a service and
 * answers with local broadcasts that PlaylistManagerReceiver turns into setupList calls.
 * AudioServiceReceiver keeps the title, time text, seek bar and buttons in step with the service,
 * but only while the service holds this playlist. onStart binds the service and registers the
 * receivers; onStop saves the playlist, unbinds and unregisters them.
 */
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
import android.text.format.DateUtils;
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

public class Radio99679 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Static, so all instances share it; only isParentReachable uses it, passing the "material"
	 * key.
	 */
	private static AndromoActivity.ActivityHelper sAboutHelper = new AndromoActivity.ActivityHelper();

	/**
	 * -1 means not set yet: onCreate fills it from AppUtils.getAppNameResId, and both share
	 * actions pass it to AppUtils.getAppName when there is no track text to share.
	 */
	int themeColor = -1;
	/**
	 * Last background colour other than -1 from onToolbarSwatchReady, also painted onto the music
	 * controls bar.
	 */
	private int toolbarColor;

	/**
	 * Local broadcasts only reach receivers in this process. The three receivers below are
	 * registered on it in onStart and unregistered in onStop, so they are null while the activity
	 * is stopped.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private TextView trackTitleView;
	private TextView timeCurrentView;
	private View trackInfoView;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set when showRefreshAction runs before the options menu exists, so that onCreateOptionsMenu
	 * expands the refresh item later. Saved across recreation under StartProgressWhenActionReady.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true for expandable
	 * playlists.
	 */
	private boolean refreshNeeded;
	/**
	 * Null until the menu is built, and null when refreshNeeded made onCreateOptionsMenu remove
	 * the item.
	 */
	private MenuItem refreshItem;
	/**
	 * Ringtone request kept across permission dialogs and the write settings screen: the type is
	 * 1, 2 or 3 as in setRingtoneWithPermission, the index is the track position, and -1 in either
	 * means nothing is pending.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * The playlist shown in the list. It may be replaced by the service's own copy in
	 * onServiceConnected or by a newly loaded one in PlaylistManagerReceiver, so code reads the
	 * field each time instead of keeping references.
	 */
	private Playlist playlist;
	/**
	 * True when the resource arrays make an expandable playlist; only then is the playlist loaded,
	 * saved and refreshed through the PlaylistManager service.
	 */
	private boolean playlistExpandable;
	/**
	 * Reread from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheConnectionState pendingDialog;
	/**
	 * One Toast is reused by showToast, so repeated mode toggles replace the text instead of
	 * queuing new toasts.
	 */
	private Toast toast = null;

	/**
	 * Starts at a fixed colour that stays until applyToolbarTheme resolves one from a swatch or
	 * the theme; it tints the playback controls and their texts.
	 */
	private int accentColor = -536870913;
	private int toolbarTextColor = -536870913;

	/**
	 * Autoplay request from onCreate: autoPlayTrack holds the AutoPlayTrack extra (-1 for none)
	 * and autoPlayPending asks for track 0. Whichever of onServiceConnected and setupList first
	 * has both a playlist and a service consumes and clears them.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;

	/**
	 * Whether the next blink run shows (true) or hides (false) the time text.
	 */
	private boolean blinkState = false;

	/**
	 * Created with the activity on the main thread, so runnables posted to it from background
	 * callbacks run on the UI thread.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * True from onServiceConnected until onServiceDisconnected or onStop.
	 */
	private boolean audioBound = false;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * True once bindService was called, even before the connection arrives; it keeps onStart from
	 * binding twice and lets onStop unbind a connection that is still pending.
	 */
	private boolean bindRequested = false;

	/**
	 * Taken from the binder's serviceReference and may be null, so callers check it; onDestroy
	 * clears it.
	 */
	private AudioService audioService;
	private boolean audioCacheBound;
	private AudioCacheService audioCacheService;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private AudioCacheSyncTask cacheTask;

	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing, saved as
	 * StatusText and compared with no_track by the receivers.
	 */
	private String statusText;
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Context menu switches: while one is false its item is not added in onCreateItemContextMenu,
	 * and selecting its group does nothing in onContextItemSelected.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * Keeps the share action in the toolbar; when false onCreateOptionsMenu removes it.
	 */
	private boolean shareMenuShown = true;

	/**
	 * True while the track info dialog is meant to be visible; its buttons clear it, and
	 * onPrepareDialog fills the view only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Background fetch of track details; cancelled by the loading dialog's cancel listener and in
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Track whose details are being fetched; saved as GettingTrackInfo so a recreated activity
	 * knows a lookup was in progress.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	static final int TRACK_INFO_LOADING_DIALOG_ID = 3;
	static final int TRACK_INFO_DIALOG_ID = 2;
	/**
	 * Vertical scroll of the track info text, read from the live view on save and restored with a
	 * posted scrollTo.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown by the info dialog, filled by setTrackInfo and saved and restored with the
	 * instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Compared with an item's uri by hasNewHtml; volatile so a write from another thread is seen
	 * by the UI thread.
	 */
	volatile String lastHtml;

	/**
	 * Context menu group ids: the group picks the action in onContextItemSelected and the item id
	 * carries the track position.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_INFO = 6;
	private static final int MENU_GROUP_PLAY_FROM_CACHE = 11;
	private static final int MENU_GROUP_DOWNLOAD_FILE = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_PLAY_NEXT = 14;
	private static final int MENU_GROUP_PLAY_FROM_CLICK = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_DELETE_FILE = 18;
	private static final int MENU_GROUP_DELETE_STREAM = 19;

	/**
	 * Receives the AudioService once bindService connects and reconciles the service's playlist
	 * with the one shown here.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder must be the app's ServiceBinder; any other binder type makes this cast
			// throw.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			audioBound = true;

			// Brings the title, time and buttons up to the service's current state as soon as the
			// service is available.
			updatePlaybackUi();

			// A paused track of this playlist shows as blinking time text, as the Paused broadcast
			// would do.
			if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkController != null) blinkController.start(); // start flashing the time text
			}

			// A matching playlist already in the service wins, so the list shows the service's
			// current index and state; a missing or empty service playlist is replaced by this
			// one.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) { // service has a playlist that is not empty
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Playing playlist is same as this playlist, so use the service's copy.
						playlist = servicePlaylist;

						// playerType 3 is the same value this activity sends as the PLAYER_TYPE
						// extra; autoplay is turned off so the service waits for an explicit play.
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						// Update UI with the playlist from the service.
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(servicePlaylist);
					}
				}
				else {
					// Service doesn't have a playlist.
					audioService.setPlaylist(playlist);
					// Same player type and autoplay settings as above, for the playlist just
					// handed to the service.
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// An explicit track from the launch intent takes priority over the plain autoplay
				// flag. Both are cleared so only one start happens. With no playlist yet,
				// setupList performs the autoplay later. As there, a track starts only when the
				// service is stopped, or paused on another playlist.
				boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (mayPlay) playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					if (mayPlay) playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its old reference until onDestroy.
			audioBound = false;
		}
	};

	/**
	 * Connection for AudioCacheService; isCachedFileExisting, the cache context actions and
	 * AudioCacheSyncTask use audioCacheService only while it is non-null.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			audioCacheBound = true;

			// The shared audio_cache.dat is selected first, then Radio99679_cache.dat is passed to
			// mergeAndDeleteCache.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Radio99679_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Also drops pendingDialog.
			audioCacheBound = false;
			pendingDialog = null;
		}
	};

	// Toggles the visibility of the current time text.
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each run flips the time text and blinkState remembers the direction of the next
			// flip. Callers that stop the timer set the view VISIBLE themselves, because it can
			// stop during a hidden phase.
			if (timeCurrentView != null) {
				if (blinkState) {
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Refreshes the seek bar and time text from the service, then reposts itself after 1000 ms
	 * while the service is playing. Once playback stops it is not rescheduled, so each later
	 * Playing state relies on updatePlaybackUi to start it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Ends the chain once the service reference is gone, for example after onDestroy
			// clears it.
			if (audioService == null) return;
			if (seekBar != null) {
				int position = audioService.getPosition();
				// -1 means the service has no position; the text then shows 0:00.
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				// Without a seek bar, for example after onStop cleared it, only the text is
				// updated and the repost goes through the time view.
				int position = audioService.getPosition();
				if (position != -1) {
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Builds the share text. For example, title "T", artist "A" and year "Y" give "T (A, Y)", and
	 * remote items append a space and the URL. Without a title the URL alone is used. A non-empty
	 * result is wrapped in the listening_to string; with no title and no URL it is empty.
	 */
	private String describeItem(AudioItem item) {
		// Stays empty when the item is null or has neither title nor uri; the method then returns
		// "" without using listening_to.
		String description = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean showAlbum = album != null && album.length() > 0;
				boolean showArtist = artist != null && artist.length() > 0;
				boolean showYear = year != null && year.length() > 0;

				// Add album, artist, etc. to description.
				if (showAlbum || showArtist || showYear) {
					title += " (";
					// With an album the order is album, artist, year: title "T", album "B" and
					// year "Y" with no artist give "T (B, Y)".
					if (showAlbum) {
						title += album;
						if (showArtist) title += ", " + artist;
						if (showYear) title += ", " + year;
					}
					else if (showArtist) {
						title += artist;
						if (showYear) title += ", " + year;
					}
					else {
						// Only the year is left here, giving for example "T (Y)".
						if (showYear) title += year;
					}
					title += ")";
				}

				if (item.hasShareableUri()) {
					if (title.length() > 0) title += " ";
					title += item.uri;
				}

				description = title;
			}
			else if (item.uri != null && item.uri.length() > 0) {
				description = item.uri;
			}
		}

		// Callers treat an empty result as the cue to share the app name instead.
		if (description.length() == 0) return "";
		String listening_to = getString(R.string.listening_to, description);
		return listening_to;
	}

	// Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound.
	private void setRingtoneWithPermission(int type, int trackIndex) {
		// Stored before any dialog, so the dialog callbacks, onRequestPermissionsResult and
		// onActivityResult pick up the same request.
		pendingRingtoneType = type;
		pendingTrackIndex = trackIndex;

		// The storage write permission is checked on every attempt; only when it is already
		// granted is the ringtone set directly here.
		int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED) {
			// After an earlier refusal the user first sees an explanation with OK and Cancel; OK
			// asks again with the pending type as request code, so onRequestPermissionsResult
			// knows which kind of sound to set.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showOptionsDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Radio99679.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRingtoneType);
										break;

									// default falls into the negative case, so anything but OK
									// forgets the request.
									default:
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRingtoneType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Dismissing the dialog with back also forgets the request.
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
							}
						});
			}
			else {
				// No explanation is needed, so the request goes out at once with the type 1, 2 or
				// 3 as request code.
				ActivityCompat.requestPermissions(
						this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		}
		else {
			// Permission already granted: the request type is mapped to its RingtoneManager
			// constant and set now. Any other type does nothing, but the pending values are still
			// cleared below.
			switch (type) {
				case 1:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
				case 2:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
				case 3:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM); break;
			}

			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	// Loads the playlist from the PlaylistManager service.
	private void loadPlaylist(long maxAgeMillis) {
		// The PlaylistManager service will do the actual work and
		// will notify us when the playlist is ready.
		Intent loadIntent = new Intent("com.ixlevan.usanews.Radio99679.PlaylistManager.action.LOAD", null, this, Radio99679_PlaylistManager.class);
		// The file name tells the service which saved playlist to read; the max age decides
		// whether a saved copy is still acceptable, onCreate passing one day normally and 0 to
		// force a reload.
		loadIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99679_playlist.json");
		loadIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		// Replies reach PlaylistManagerReceiver: PLAYLIST_LOADED installs the playlist and
		// PLAYLIST_NOT_LOADED falls back to expandPlaylist.
		startService(loadIntent);
	}

	/**
	 * Called when a track info lookup finishes, possibly off the UI thread. The task and pending
	 * item are cleared at once so a state save no longer records a lookup in progress, and the
	 * dialog swap is posted to the UI thread.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		trackInfoTask = null;
		pendingTrackItem = null;

		if (uiHandler != null) uiHandler.post(new Runnable() {
			@Override
			public void run() {
				// If the dialog with the title "Getting track info..." is showing, remove it.
				removeDialog(TRACK_INFO_LOADING_DIALOG_ID);

				setTrackInfo(item, info);

				// showingTrackInfo is set before showDialog because onPrepareDialog fills the view
				// only while it is true; new info starts scrolled to the top.
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(TRACK_INFO_DIALOG_ID);

				hasNewHtml(item.uri);
			}
		});
	}

	private void setTrackInfo(AudioItem item, TrackInfo2 info) {
		String shoutcast;
		// TrackInfo2.empty() is compared by identity, so that instance counts as no info even
		// though it is non-null.
		if (info != null && info != TrackInfo2.empty()) {
			String newline = System.getProperty("line.separator");
			// With a description the title becomes the item title, a blank line and the
			// description; without one it is just the item title.
			trackInfoTitle = info.getDescription().length() > 0 ? item.title + newline + newline + info.getDescription() : item.title;

			// The Shoutcast block has five lines: online or offline (a non-zero status means
			// online), current and unique listeners, peak, maximum and bitrate.
			shoutcast = getString(info.status != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline) + newline;
			shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline;
			shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + newline;
			shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + newline;
			shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
		}
		else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}

		trackInfoShoutcast = shoutcast;
		// Artist, album and year are always blanked here, so the info dialog hides those three
		// sections; only the description comes from the item.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Both buttons share one listener that tells them apart by which; the cancel listener covers
	 * back presses and outside taps.
	 */
	private void showOptionsDialog(String message, DialogInterface.OnClickListener okCancelListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(message);
		dialog.setPositiveButton(android.R.string.ok, okCancelListener);
		dialog.setNegativeButton(android.R.string.cancel, okCancelListener);
		dialog.setOnCancelListener(cancelListener);
		dialog.create().show();
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Exactly one of play and pause is visible: pause only when the service is playing this
		// playlist, play in every other case, including while another playlist plays.
		boolean currentPlaylistPlaying = isPlaying && isCurrentPlaylistPlaying();

		// Buttons are looked up lazily because the controls come from a ViewStub and may be
		// absent.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (currentPlaylistPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (currentPlaylistPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False without a bound cache service or with an empty path; otherwise the path is resolved
	 * through the cache service and checked on disk.
	 */
	private boolean isCachedFileExisting(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * True for any non-null url that differs from lastHtml, so with a null lastHtml every url is
	 * new; a null url is never new.
	 */
	private boolean hasNewHtml(String url) {
		return url != null && !url.equals(lastHtml);
	}

	/**
	 * Used when canWriteSettings is false, which happens only from Android M on; OK opens the
	 * system write settings screen for this package, and the result returns to onActivityResult
	 * with code 50.
	 */
	private void requestWriteSettingsPermission(int type, int index) {
		pendingRingtoneType = type;
		pendingTrackIndex = index;

		showOptionsDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.ixlevan.usanews"));
								startActivityForResult(intent, 50);
								break;

							default:
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	private void mergePlaylists(Playlist receivedPlaylist) {
		// Hands a freshly loaded playlist to the service while keeping the playing track selected;
		// with no service or no playlist nothing happens.
		if (audioService != null && receivedPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				// When the service's playlist differs from the one shown, the loaded list replaces
				// it only if both are the same logical playlist; otherwise the service keeps its
				// own and the method returns.
				if (!serviceList.equals((Object) playlist)) {
					if (!serviceList.isSamePlaylist(receivedPlaylist)) return;

					// Keep the track that the service is on selected in the new playlist.
					int index = serviceList.getCurrentIndex();
					// The service's current index is kept while it still points at the playing
					// item. Otherwise the playing item is searched in the loaded list, first as an
					// item and then by uri: if the service's index is -1 and the playing item sits
					// at 2 in the loaded list, index becomes 2.
					if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = receivedPlaylist.indexOf(currentItem);
							if (index == -1) index = receivedPlaylist.indexOfUri(currentItem.uri);
						}
						else {
							index = -1;
						}
					}

					// An index of -1 or outside the loaded list leaves the loaded selection as it
					// is.
					if (receivedPlaylist.isValidIndex(index)) receivedPlaylist.setCurrentIndex(index);
				}

				receivedPlaylist.playerState = audioService.getState();
			}

			// Also reached when the service had no playlist, which makes the loaded one the
			// service's playlist.
			audioService.setPlaylist(receivedPlaylist);
			audioService.playerType = 3;
		}
	}

	private void showToast(String message) {
		if (message == null || message.length() == 0) return;

		// The Toast is created once with empty text and reused; setText followed by show replaces
		// any message still on screen.
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int fgColor) {
		// -1 means no background swatch, so the controls keep their background; the foreground is
		// applied either way.
		if (bgColor != -1) {
			toolbarColor = bgColor;

			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(fgColor);
	}

	private void applyToolbarTheme(int foregroundColor) {
		// Without a foreground swatch the colour comes from the toolbar_theme attribute; if the
		// theme defines none, accentColor keeps its previous value.
		if (foregroundColor == -1) {
			int enumId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (enumId != 0) {
				foregroundColor = ThemeUtils.getPrimaryColor(this, enumId);
				accentColor = foregroundColor;
			}
		}
		else {
			accentColor = foregroundColor;
		}

		toolbarTextColor = accentColor;
		// toolbarTextColor starts as the accent and is replaced by the theme's accent colour when
		// toolbar_theme is set.
		int enumId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (enumId != 0) {
			toolbarTextColor = ThemeUtils.getAccentColor(this, enumId, accentColor);
		}

		// The same accentColor tints the play, pause and stop icons with SRC_IN, which keeps their
		// shape and replaces their colour, and colours the title and time texts.
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(accentColor);
		}

		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(accentColor);
		}

		ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Broadcast receiver to receive broadcasts from the AudioService.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Handles playback broadcasts; the playlist check below drops every one of them while
			// the service holds another playlist.
			String action = intent.getAction();

			// Ignore if currently playing playlist is not in this activity.
			if (!isCurrentPlaylistPlaying()) return;

			if ("com.ixlevan.usanews.broadcast.STATE_CHANGED".equals(action)) {
				// The state arrives by name; a missing or unknown name makes valueOf throw.
				String stateName = intent.getStringExtra("com.ixlevan.usanews.extra.STATE");
				intent.getIntExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state) {
					// A new track is loading: show its title and the pause button, stop any
					// blinking and reset the time to 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkController != null && timeCurrentView != null) {
							blinkController.stop(); // stop flashing the time text
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					// updatePlaybackUi also restarts progressUpdater, which stops reposting
					// whenever playback pauses or stops.
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (blinkController != null && timeCurrentView != null) {
							blinkController.stop(); // stop flashing the time text
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;

					// Paused shows the play button and blinks the time text until the next state
					// change.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkController != null) blinkController.start(); // start flashing the time text
						break;

					// The seek bar is looked up again because onStop clears the field.
					case Stopped:
						if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkController != null && timeCurrentView != null) {
							blinkController.stop(); // stop flashing the time text
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// After a stop the title is blanked, unless it already shows no_track,
						// which is kept.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
						break;

				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged(); // to update image
				}
			}
			else if ("com.ixlevan.usanews.broadcast.POSITION_CHANGED".equals(action)) {
				// Streams won't have a seekbar if there is no duration, but they can still call
				// to update the tracker text.
				if (seekBar != null) {
					// The extra defaults to 0 when missing, which shows as the start of the track.
					int seekPosition = intent.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
				else {
					int seekPosition = intent.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text becomes no_track. A real text arriving while the service is
				// stopped is blanked, unless the title currently shows no_track.
				String text = intent.getStringExtra("com.ixlevan.usanews.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {

					text = "";
				}

				setTrackTitle(text);
			}
			else if ("com.ixlevan.usanews.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do.
			}
			else if ("com.ixlevan.usanews.broadcast.ERROR".equals(action)) {
				// Errors replace the title text; a missing message changes nothing.
				String msg = intent.getStringExtra("com.ixlevan.usanews.extra.ERROR_MESSAGE");
				if (msg != null) setTrackTitle(msg);
			}
		}
	}

	/**
	 * Broadcast receiver to receive broadcasts from the AudioCacheService.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET".equals(action)) {

			}
			else if ("com.ixlevan.usanews.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Takes the RingtoneManager type constants used by setRingtoneFromItem, not the request codes
	 * 1 to 3, and throws for any other value.
	 */
	private String ringtoneTypeName(int type) {
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
			case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
			case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;
			default: throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * Handles the replies of Radio99679_PlaylistManager for this activity's playlist file.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.ixlevan.usanews.Radio99679.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it compares the service with the
				// playlist shown until now: true when the service has no playlist or holds that
				// one.
				boolean reapplyMode = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// Repeat is always reset to OFF on load, while shuffle comes from getPlaylistMode,
				// which prefers the saved preference.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				// The playlist travels through the manager's static slot, not the intent; a null
				// slot leaves everything unchanged.
				Playlist loadedPlaylist = Radio99679_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist == null) return;

				playlist = loadedPlaylist;
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = shuffleMode;
				// Order matters: mergePlaylists fixes the selection against the service before
				// setupList shows the list and may autoplay, and savePlaylist then stores that
				// selection.
				mergePlaylists(playlist);
				setupList();

				savePlaylist(); // Save the playlist with the current track updated.

				// When the service held the old playlist or none, it receives the new instance
				// again after setupList, even if mergePlaylists returned early.
				if (reapplyMode) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
				}

				// Refreshes the controls and resumes blinking for a paused track of this playlist,
				// as onServiceConnected does.
				updatePlaybackUi();
				if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkController != null) blinkController.start(); // start flashing the time text
				}
			}
			else if ("com.ixlevan.usanews.Radio99679.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The PlaylistManager service couldn't load the playlist, so expand it from the resources.
				expandPlaylist();
			}
			else if ("com.ixlevan.usanews.Radio99679.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Expanding completed.
				// Replace the old playlist and update the list widget.
				boolean reapplyMode = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// Same steps as PLAYLIST_LOADED except that nothing is saved, and a null slot
				// still collapses the refresh spinner.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio99679_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylists(playlist);
					setupList();

					if (reapplyMode) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Always collapses the refresh spinner started by expandPlaylist.
				hideRefreshAction();
			}
			else if ("com.ixlevan.usanews.Radio99679.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do.
			}
			else if ("com.ixlevan.usanews.Radio99679.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.ixlevan.usanews.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// Only an expansion error is acted on: it stops the spinner. An unknown status
					// name makes valueOf throw.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions such as RecyclerView.NO_POSITION are ignored.
		if (position < 0) return;

		playTrack(position);

		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// No menu items at all for a missing playlist or an index outside it.
		if (playlist == null || !playlist.isValidIndex(position)) return;

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// The track position becomes the menu item id, so onContextItemSelected reads it back
			// with getItemId.
			menu.add(MENU_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone item also requires a phone radio, checked by hasTelephony.
		if (ringtoneAllowed && hasTelephony()) menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		if (notificationAllowed) menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
		if (alarmAllowed) menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
		if (shareAllowed) menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the write settings screen opened by requestWriteSettingsPermission; with the
		// grant the pending request goes on to the storage permission step, without it the request
		// is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
				}
			}
			else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands this playlist to the service and starts it at the selected index, or at 0
			// when there is no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", index);
					intent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
					startService(intent);
					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				// Pause and stop act on whatever the service is playing, whichever playlist it
				// comes from.
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (view.getId() == R.id.prev) {
				// Previous and next go through the service while it holds this playlist; otherwise
				// only the selection in the list moves. isCurrentPlaylistPlaying is true only with
				// a non-null audioService, which the dereference below relies on.
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.moveToPrevious();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (view.getId() == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (view.getId() == R.id.indicator_shuffle) {
				// The toggle reads the saved mode through getPlaylistMode, not the playlist field,
				// and flips between SEQUENTIAL and SHUFFLE.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (view.getId() == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the
				// mode counts as OFF, so the first tap selects ONE_TRACK.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:
						applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track position set in onCreateItemContextMenu; an id of -1 and
		// unknown groups go to the superclass.
		int index = item.getItemId();
		if (index != -1) {
			Intent intent = null;

			switch (item.getGroupId()) {
				case MENU_GROUP_RINGTONE:
					if (ringtoneAllowed) {
						// Without the write settings grant the user is sent to that screen first,
						// and onActivityResult resumes the request.
						if (canWriteSettings()) {
							setRingtoneWithPermission(1, index);
						} else {
							requestWriteSettingsPermission(1, index);
						}
					}
					break;

				case MENU_GROUP_NOTIFICATION:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(2, index);
						} else {
							requestWriteSettingsPermission(2, index);
						}
					}
					break;

				case MENU_GROUP_ALARM:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							setRingtoneWithPermission(3, index);
						} else {
							requestWriteSettingsPermission(3, index);
						}
					}
					break;

				case MENU_GROUP_INFO:
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(index);
						if (item2 != null) {
							// The lookup itself starts in onPrepareDialog, which reads
							// pendingTrackItem when the loading dialog is shown.
							pendingTrackItem = item2;
							showDialog(TRACK_INFO_LOADING_DIALOG_ID);
						}
					}
					break;

				case MENU_GROUP_SHARE:
					if (shareAllowed) {
						if (this.playlist != null) {
							AudioItem item3 = this.playlist.getItem(index);
							if (item3 != null) {
								String description = describeItem(item3);

								// describeItem returns "" for an item with neither title nor uri;
								// the share text then names the app.
								if (description.length() == 0) {
									// Use the name of the app.
									String appName = AppUtils.getAppName(this, themeColor);
									description = getString(R.string.listening_to, appName);
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, description);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						// Only a built intent is started; the error paths leave it null.
						if (intent != null) startActivity(intent);
					}
					break;

				case MENU_GROUP_PLAY_FROM_CACHE:
					if (playlist != null) {
						AudioItem item6 = playlist.getItem(index);
						// Only downloadable items that are not live streams can be cached and
						// played this way.
						if (item6 != null && item6.isDownloadable() && !item6.type.isLiveStream()) {
							PendingIntent contentIntent = null;
							// Two separate request codes keep the play PendingIntent and the
							// nested load PendingIntent distinct from each other.
							int requestCode = RequestCodes.next();
							Intent intent2 = null;

							// The PLAY intent is wrapped in a PendingIntent so the cache service
							// can start playback of this index later; the playlist id, manager
							// prefix and an optional title travel with it.
							intent2 = new Intent(
									"com.ixlevan.usanews.audio.action.PLAY",
									null,
									this,
									AudioService.class);
							intent2.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", index);
							intent2.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
							Playlist thePlaylist = playlist;
							String theTitle = item6.title;

							if (thePlaylist != null) intent2.putExtra("com.ixlevan.usanews.extra.PLAYLIST_ID", thePlaylist.id);

							// Add the manager prefix so AudioService knows which
							// PlaylistManager to use.
							intent2.putExtra("com.ixlevan.usanews.extra.PLAYLIST_MANAGER_PREFIX", Radio99679_PlaylistManager.getPrefix());

							// Set the title if we have it.
							if (theTitle != null && !theTitle.isEmpty()) {
								intent2.putExtra("com.ixlevan.usanews.extra.TITLE", theTitle);
							}

							// Generate the same intent that the manager will generate.
							Intent loadIntent = Radio99679_PlaylistManager.createLoadIntent(
									this,
									"Radio99679_playlist.json");

							intent2.putExtra("com.ixlevan.usanews.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

							contentIntent = PendingIntent.getService(this, requestCode, intent2, 0);

							if (contentIntent != null) {
								// A bound cache service queues the download directly; otherwise a
								// DOWNLOAD intent with AUTOPLAY true and the same PendingIntent
								// starts the cache service.
								if (audioCacheService != null) {
									audioCacheService.queueDownload(item6.uri, false, true, contentIntent);
								} else {
									Intent intent3 = new Intent("com.ixlevan.usanews.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent3.putExtra("com.ixlevan.usanews.extra.FROM_URI", item6.uri);
									intent3.putExtra("com.ixlevan.usanews.extra.AUTOPLAY", true);
									intent3.putExtra("com.ixlevan.usanews.extra.AUTOPLAY_INTENT", contentIntent);

									startService(intent3);
								}

								analyticsEventName();
								getActivityTitleForAnalytics();
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;

				case MENU_GROUP_DOWNLOAD_FILE:
					if (playlist != null) {
						AudioItem item4 = playlist.getItem(index);
						if (item4 != null && item4.isDownloadable() && !item4.type.isLiveStream()) {
							// Plain download without autoplay, through a DOWNLOAD intent with
							// AUTOPLAY false or the bound service.
							if (audioCacheService == null) {
								Intent intent2 = new Intent("com.ixlevan.usanews.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent2.putExtra("com.ixlevan.usanews.extra.FROM_URI", item4.uri);
								intent2.putExtra("com.ixlevan.usanews.extra.AUTOPLAY", false);
								startService(intent2);
							} else {
								audioCacheService.downloadFile(item4.uri);
							}
						}
					}
					break;

				case MENU_GROUP_CANCEL_DOWNLOAD:
					// Cancelling needs the bound cache service; without it nothing happens.
					if (playlist != null && audioCacheService != null) {
						AudioItem item5 = playlist.getItem(index);
						if (item5 != null) {
							audioCacheService.cancelDownload(item5.uri);
						}
					}
					break;

				// Both groups play the chosen position.
				case MENU_GROUP_PLAY_NEXT:
				case MENU_GROUP_PLAY_FROM_CLICK:
					playTrack(index);
					analyticsEventName();
					getActivityTitleForAnalytics();
					break;

				case MENU_GROUP_PAUSE: {
					// Pause and stop apply only when the service holds this playlist and the
					// chosen row is its current track.
					boolean currentPlaylist = audioService != null &&
							playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

					if (currentPlaylist) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pause);
					}
				}
				break;

				case MENU_GROUP_STOP: {
					boolean currentPlaylist = audioService != null &&
							playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

					if (currentPlaylist) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stop);
					}
				}
				break;

				// Deleting the playing track's file first stops playback. The download progress is
				// then reset to 0 and the rows redrawn; for another track both happen only while
				// the cache service is bound.
				case MENU_GROUP_DELETE_FILE: {
					boolean needRedraw = false;

					if (audioService != null && playlist != null) {
						boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(index);

						if (currentPlaylist) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();

							if (audioCacheService != null) audioCacheService.setProgress(playlist.getUri(index), 0);
							needRedraw = true;
						}
						else {
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(index), 0);
								needRedraw = true;
							}
						}

						if (needRedraw) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) adapter.notifyDataSetChanged();
						}
					}
				}
				break;

				// A DELETE intent is sent when the cache service is not bound.
				case MENU_GROUP_DELETE_STREAM:
					if (playlist != null) {
						AudioItem item5 = playlist.getItem(index);
						if (item5 != null) {
							if (audioCacheService == null) {
								Intent intent2 = new Intent("com.ixlevan.usanews.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent2.putExtra("com.ixlevan.usanews.extra.FROM_URI", item5.uri);
								startService(intent2);
							} else {
								audioCacheService.deleteFile(item5.uri);
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}

			// Every handled group consumes the selection, even when its conditions kept it from
			// doing anything.
			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Needed before onStart registers the receivers on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio99679_activity_title);

		// The controls come from a ViewStub; setInflatedId(View.NO_ID) lets the inflated
		// radio_controls layout keep its own ids, which the lookups below and onToolbarSwatchReady
		// depend on.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.radio_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			View musicControlsStubView = musicControlsStub.inflate();
			if (musicControlsStubView == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// Each button routes its clicks to onClick.
		if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Filled only once, since a value other than -1 is kept.
		if (themeColor == -1) {
			themeColor = AppUtils.getAppNameResId(this);
		}

		// True if the track info dialog was showing or being loaded.
		boolean trackInfoPending = false;

		// After recreation the track info state, title text and refresh flags come back from the
		// bundle.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// A visible dialog or a lookup in progress both count as pending, which later forces a
			// fresh playlist load.
			trackInfoPending = showingTrackInfo;
			lastHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) trackInfoPending = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Status text.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// See if there is a track to autoplay.
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// AutoPlayTrack names a position to play; -1 means none.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Plain autoplay only on a fresh start not opened from the notification, so recreation
		// never restarts playback.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// If the manager is already busy no new load starts; a fresh activity recomputes the
		// expandable and refresh flags, and an ongoing expansion shows the spinner, deferred by
		// showRefreshAction until the menu exists.
		if (Radio99679_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				// The playlist manager is already loading or expanding.
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio99679_track_types, R.array.Radio99679_track_files);
				refreshNeeded = playlistExpandable;
			}

			if (Radio99679_PlaylistManager.isExpanding(this)) showRefreshAction();
		} else {
			// Otherwise an expandable playlist is loaded through the manager with a one day limit,
			// and a fixed one is built here from the resource arrays and shown at once.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio99679_track_types, R.array.Radio99679_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				long maxAge = DateUtils.DAY_IN_MILLIS; // use existing if less than a day old
				if (showingTrackInfo || trackInfoPending) maxAge = 0L; // force reload
				loadPlaylist(maxAge);
			} else {
				// Create the new playlist in the UI thread.
				Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
				// The folder prefixes asset file names, as onPrepareDialog does when it opens an
				// asset.
				pe.folder = "Radio99679/radio_playlist_23";
				pe = pe.addTracks(this,
						R.array.Radio99679_track_files,
						R.array.Radio99679_track_titles,
						R.array.Radio99679_track_descriptions,
						R.array.Radio99679_track_types);
				pe.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				pe.shuffleMode = getPlaylistMode();
				pe.repeatMode = Playlist.RepeatMode.OFF;
				// The class name serves as the playlist id, the same value expandPlaylist uses.
				pe.id = getClass().getName();
				playlist = pe.build();
				setupList();
			}
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Ads.
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, layout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 makes applyToolbarTheme take colours from the theme until a swatch arrives.
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case TRACK_INFO_DIALOG_ID:
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// OK and cancel both clear showingTrackInfo, so the dialog is no
								// longer filled or saved as visible.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			case TRACK_INFO_LOADING_DIALOG_ID:
				ProgressDialog loadingDialog = new ProgressDialog(this);
				dialog = loadingDialog;
				loadingDialog.setMessage(getString(R.string.getting_track_info));
				loadingDialog.setIndeterminate(true);
				// Cancelling the loading dialog stops the task and removes the dialog so the next
				// showDialog builds it again; with no task running nothing is done.
				loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(TRACK_INFO_LOADING_DIALOG_ID);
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share action is pinned to the toolbar with its icon, or removed.
		if (shareMenuShown) {
			MenuItem mi = menu.findItem(R.id.share);
			if (mi != null) {
				mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (mi != null) {
					mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					mi.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// Only display the refresh action item if it is needed.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			// A spinner requested before the menu existed is started now.
			if (startProgressWhenReady) showRefreshAction();
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Ads.
		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, layout);
	}

	@Override
	public void onDestroy() {
		// A running lookup is cancelled and references dropped; stopping the blink timer ends its
		// repeated runs.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;
		audioService = null;
		if (blinkController != null) blinkController.stop();

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items that set handled are consumed here; the others, including the shuffle items, also
		// reach the superclass.
		boolean handled = false;

		switch (item.getItemId()) {
			// This action always answers with the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			case R.id.shuffle_mode_off:
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.refresh:
				// The scroll position is saved before the playlist is rebuilt.
				saveListState();
				expandPlaylist();

				analyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.share:
				String description = "";

				// While the service has a track, its now playing text and shareable uri are used
				// whichever playlist it comes from, skipping the no_track placeholder. Otherwise
				// the selected item of this playlist is described.
				if (audioService != null && audioService.hasCurrentTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						description = getString(R.string.listening_to, title);
					}

					// Append the current url.
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.hasShareableUri()) {
						if (description.length() > 0) description += " ";
						description += item2.uri;
					}
				}
				else {
					// Playlist is not playing, so use the currently selected item.
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem item2 = playlist.getCurrentItem();
						description = describeItem(item2);
					}
				}

				// With nothing to share the text names the app instead.
				if (description.length() == 0) {
					// Use the name of the app.
					String appName = AppUtils.getAppName(this, themeColor);
					description = getString(R.string.listening_to, appName);
				}

				Intent intent;
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(intent);
				handled = true;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Scroll position, player state and current index are written each time the activity
		// leaves the foreground.
		saveListState();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			// The info dialog is refilled from the saved fields each time it is shown. Each
			// section below shows its heading, divider line and text when the value is non-empty
			// and hides all three otherwise.
			case TRACK_INFO_DIALOG_ID:

				// If a dialog has already been created, we need to update the displayed info
				// before showing it.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						// An empty title shows track_has_no_title.
						String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
						titleTextView.setText(title);
					}

					// Artist.
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView value = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (value != null) {
							value.setText(trackInfoArtist);
							value.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (value != null) value.setVisibility(View.GONE);
					}

					// Album.
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					value = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (value != null) {
							value.setText(trackInfoAlbum);
							value.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (value != null) value.setVisibility(View.GONE);
					}

					// Year.
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					value = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (value != null) {
							value.setText(trackInfoYear);
							value.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (value != null) value.setVisibility(View.GONE);
					}

					// Shoutcast.
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					value = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (value != null) {
							value.setText(trackInfoShoutcast);
							value.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (value != null) value.setVisibility(View.GONE);
					}

					// Description.
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					value = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (value != null) {
							value.setText(trackInfoDescription);
							value.setVisibility(View.VISIBLE);

							// Restore the scroll position after layout.
							final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollview != null) {
								scrollview.post(new Runnable() {
									@Override
									public void run() {
										scrollview.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (value != null) value.setVisibility(View.GONE);
					}
				}
				break;

			case TRACK_INFO_LOADING_DIALOG_ID: {
				// Showing the loading dialog starts the lookup for pendingTrackItem.
				AudioItem item = pendingTrackItem;
				if (item != null) {
					// Live streams are queried only when hasNewHtml reports the uri as new;
					// otherwise the dialog goes straight to empty info.
					if (item.type.isLiveStream()) {
						if (hasNewHtml(item.uri)) {
							pendingTrackItem = item; // Restore when we rotate

							TrackLoadListener listener = new TrackLoadListener(this, item);

							StreamInfoTask task = new StreamInfoTask(listener);
							trackInfoTask = task;
							task.execute(item.uri);
						}
						else {
							showTrackInfo(item, TrackInfo2.empty());
						}
					}
					else {
						pendingTrackItem = item; // Restore when we rotate

						TrackInfoLoadedListener listener = new TrackInfoLoadedListener(this, item);
						// Bundled assets are opened from the playlist folder; other items are
						// fetched by uri.
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(listener);
							trackInfoTask = task;

							try {
								String filename = item.uri;
								String folder = playlist != null ? playlist.folder : "Radio99679/radio_playlist_23";
								// Folder and name are joined with a slash: folder
								// "Radio99679/radio_playlist_23" and uri "song.mp3" give
								// "Radio99679/radio_playlist_23/song.mp3"; an empty folder leaves
								// the name alone.
								if (folder != null && !"".equals(folder)) filename = folder + "/" + filename;
								AssetFileDescriptor fd = getAssets().openFd(filename);
								task.execute(fd);
							} catch (IOException e) {
								// When the asset cannot be opened the lookup is cleared and empty
								// info is posted, so the loading dialog is still replaced.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if (uiHandler != null) {
									// Fallback on an empty TrackInfo object.
									uiHandler.post(new FallbackTrackInfoRunnable(Radio99679.this, item));
								}
							}
						} else {
							RemoteInfoTask task = new RemoteInfoTask(listener);
							trackInfoTask = task;
							task.execute(item.uri);
						}
					}
				}
				else if (uiHandler != null) {
					// No pending item, for example after it was cleared, is handled by
					// Radio99679ErrorRunnable.
					uiHandler.post(new Radio99679ErrorRunnable(this));
				}
			}
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String permissions[],
			int[] grantResult) {
		// Codes 1 to 3 come from setRingtoneWithPermission and use the stored track index; the
		// pending request is cleared afterwards whatever the outcome.
		switch (requestCode) {
			case 1:
				if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResult);
				break;
		}

		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed on return: an EXPANDED status expands again, a
		// SAVED one reloads with the one day limit, and any other status does nothing.
		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus status = Radio99679_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
		// Marks that the activity is being recreated for a configuration change; onPause clears it
		// again.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// A lookup in progress is saved so it can resume; the info text's scroll is read from the
		// live view only while the dialog shows.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		// Refresh spinner, menu and expandable flags survive recreation, so onCreate and
		// onCreateOptionsMenu can reuse them.
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Reread on every start.
		streamType = PodcastPreferences.getPlayerType(this);

		// Bind to AudioService if not already bound.
		if (!audioBound && !bindRequested) {
			// Binding is requested once; bindRequested blocks a second bind while the first
			// connection is pending, and BIND_AUTO_CREATE creates the service if needed.
			bindRequested = true;
			Intent intent = new Intent("com.ixlevan.usanews.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only if null; onStop unregisters and clears them, so every
		// start registers a fresh set.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlevan.usanews.broadcast.STATE_CHANGED");
			filter.addAction("com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixlevan.usanews.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixlevan.usanews.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixlevan.usanews.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		// Register a broadcast receiver for the SetRingtoneReceiver.
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixlevan.usanews.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlevan.usanews.Radio99679.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixlevan.usanews.Radio99679.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixlevan.usanews.Radio99679.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixlevan.usanews.Radio99679.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixlevan.usanews.Radio99679.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// Update the UI in case the state changed while stopped.
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Save the playlist.
		if (playlistExpandable && !Radio99679_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();

		// The cache sync task is cancelled so it does not redraw after the activity stops.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// A pending bind is unbound too, which withdraws a connection that never arrived.
		if (audioBound || bindRequested) {
			unbindService(audioConnection);
			audioBound = false;
			bindRequested = false;
		}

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

		// Cached views are dropped so they are looked up again; a null title view also makes
		// updatePlaybackUi refill the title from the service.
		trackTitleView = null;
		seekBar = null;

		// The refresh spinner is collapsed and its deferred start cleared.
		hideRefreshAction();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Looks up the time view lazily and ignores the call when the layout has none.
	 */
	private void setCurrentTimeText(String text) {
		if (timeCurrentView == null) timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null) timeCurrentView.setText(text);
	}

	private void playTrack(int index) {
		// The selection moves first, so the list shows the chosen row even when nothing can play.
		if (playlist != null) playlist.setCurrentIndex(index);

		// The item is taken from the adapter; nothing plays when the adapter has no item there or
		// the service is not bound.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", index);
			startService(intent);

			trackTitleView = null; // force it to update next time
			// If the service is not bound, the same play intent is used to bind it; otherwise the
			// controls are refreshed now.
			if (!audioBound) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackUi();
			}
		}
	}

	private void setTrackTitle(String text) {
		// statusText is kept even without a view, so it can be saved and restored.
		statusText = text;

		if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(text);
	}

	private void updatePlaybackUi() {
		// Nothing changes while the service holds another playlist.
		if (audioService == null || !isCurrentPlaylistPlaying()) return;

		if (audioService.hasCurrentTrack()) {
			// If title text not created yet, the service was already playing.
			if (trackTitleView == null) {
				// A null title view means the title was not set in this view yet, so the service's
				// now playing text fills it.
				setTrackTitle(audioService.getNowPlayingText());
			}

			// -1 means no position and shows 0:00.
			int seekPosition = audioService.getPosition();
			if (seekPosition != -1) {
				setCurrentTimeText(TimeFormatter.format(seekPosition));
			}
			else {
				setCurrentTimeText("0:00");
			}

			if (audioService.isPlaying()) {
				// Add the progress runnable.
				if (timeCurrentView != null) timeCurrentView.postDelayed(progressUpdater, 1000);
			}
		}
		else {
			// No current track shows 0:00 and leaves the title as it is.
			setCurrentTimeText("0:00");
		}

		// Set play button state.
		updatePlayPauseButtons(audioService.isPlaying());
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio99679_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	private static String analyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * True whenever the service holds the same playlist, whether it is playing, paused or stopped;
	 * false without a service or a playlist.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before Android M no grant is needed; from M on the system write settings permission decides.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (Settings.System.canWrite(this)) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * A device without a TelephonyManager counts as having telephony; otherwise any phone type
	 * except NONE does.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager == null) return true;
		int phoneType = telephonyManager.getPhoneType();
		return phoneType != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index; then refuses live
	 * streams and a ringtone on a device without telephony. Only then does SetRingtoneService
	 * receive the item, its folder and the RingtoneManager type.
	 */
	private void setRingtoneFromItem(int index, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) item = playlist.getItem(index);

				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.ixlevan.usanews.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return sAboutHelper.isParentReachable(this, "material");
	}

	/**
	 * Shared preference file holding PLAYLIST_MODE and REPEAT_MODE; the scroll state lives in the
	 * activity's own preferences instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.ixlevan.usanews.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Scrolls to the first row saved by saveListState, or 0 if none was saved.
	 */
	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE); // activity-specific preferences
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Sets the mode on this playlist, on the service's playlist and in the preferences, with
	 * commit writing synchronously. A null toast, as from the options menu, changes the mode
	 * silently.
	 */
	private void applyShuffleMode(Playlist.ShuffleMode mode, String toast) {
		if (playlist != null) playlist.shuffleMode = mode;
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) servicePlaylist.shuffleMode = mode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) showToast(toast);
	}

	private void applyRepeatMode(Playlist.RepeatMode mode, String toast) {
		// The service receives the repeat mode through setRepeatMode, while shuffle is set
		// directly on its playlist.
		if (audioService != null) audioService.setRepeatMode(mode);
		if (playlist != null) playlist.repeatMode = mode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0) showToast(toast);
	}

	private void saveListState() {
		if (layoutManager != null) {
			// First fully visible row, or 0 when no row is fully visible.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE); // activity-specific preferences
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						// Player state and current index are written only when a playlist exists.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Background pass that reconciles the cache record of each playlist track with the files on
	 * disk and with the service's playback; it returns whether anything changed, and onPostExecute
	 * then redraws the list. activity must be set before execute, since doInBackground reads it.
	 */
	final class AudioCacheSyncTask extends AsyncTask {
		Radio99679 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean modified = false;
			Playlist playlist = activity.playlist;
			// Needs a playlist and a bound cache service; otherwise it reports no change.
			if (playlist != null && activity.audioCacheService != null) {
				// Both flags come from NetworkState.isConnected(); with no connection each
				// existence check below counts the file as missing.
				boolean onWiFi = NetworkState.isConnected();
				boolean allowMobile = NetworkState.isConnected();
				String url;
				// With the service bound, play states are corrected as well as file states.
				if (activity.audioService != null) {
					boolean currentPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When this playlist is not the service's, items are compared against
					// AudioItem.empty(), so currentTrack only matters for the service's own
					// playlist.
					AudioItem audioItem = currentPlaylistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

					for (int i = 0, n = activity.playlist.size(); i < n; i++) {
						if (isCancelled()) break;

						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;
						url = item.uri;
						boolean currentTrack = item.isSameAs(audioItem);
						if (activity.audioCacheService.isTracked(url)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
							// A complete record whose file is not found is marked incomplete.
							if (cacheItem.complete) {
								// This is a stream.
								boolean fileExists = onWiFi && activity.isCachedFileExisting(cacheItem.fileName);
								if (!fileExists) {
									activity.audioCacheService.setComplete(url, false);
									modified = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// This is a file. Check if it still exists.
								boolean fileExists = onWiFi && activity.isCachedFileExisting(cacheItem.fileName);
								if (fileExists) {
									activity.audioCacheService.setComplete(url, true);
								}
								else {
									activity.audioCacheService.setCacheState(url, CacheItem.CacheState.NONE);
								}
								// A DOWNLOADED record becomes complete when its file exists and
								// NONE otherwise; either way it counts as a change.
								modified = true;
							}

							CacheItem.CacheState status = cacheItem.state;
							// QUEUED downloads resume when allowed, and PLAYING or STREAMING
							// records of any track except the service's current one become
							// STOPPED.
							if (allowMobile && status == CacheItem.CacheState.QUEUED) {
								// Resume download.
								if (item.isDownloadable() && !item.type.isLiveStream()) activity.audioCacheService.downloadFile(item.uri);
							} else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
								if (!(currentPlaylistPlaying && currentTrack)) {
									activity.audioCacheService.setCacheState(url, CacheItem.CacheState.STOPPED);
									modified = true;
								}
							}
						}

						// Make sure item shows correct play/pause status.
						if (currentPlaylistPlaying && currentTrack) {
							// The current track's record follows the service: STREAMING or PLAYING
							// while playing, PAUSED when paused; when stopped it is left
							// unchanged.
							CacheItem.CacheState status;
							if (activity.audioService.isPlaying()) {
								status = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
							} else if (activity.audioService.isPaused()) {
								status = CacheItem.CacheState.PAUSED;
							} else {
								continue;
							}
							activity.audioCacheService.setCacheState(url, status);
							modified = true;
						}
					}
				} else {
					// Without the service only the file checks run; a complete record whose file
					// exists is skipped.
					for (int i = 0, n = activity.playlist.size(); i < n; i++) {
						if (isCancelled()) break;
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) continue;
						url = item.uri;
						if (activity.audioCacheService.isTracked(url)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
							if (cacheItem.complete) {
								// This is a stream.
								boolean fileExists = onWiFi && activity.isCachedFileExisting(cacheItem.fileName);
								if (fileExists) continue;
								activity.audioCacheService.setComplete(url, false);
							} else {
								// This is a file.
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
								boolean fileExists = onWiFi && activity.isCachedFileExisting(cacheItem.fileName);
								if (fileExists) {
									activity.audioCacheService.setComplete(url, true);
								}
								else {
									activity.audioCacheService.setCacheState(url, CacheItem.CacheState.NONE);
								}
							}
							modified = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}

			// Returned boxed as a Boolean, which onPostExecute casts back.
			return modified;
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean modified = (Boolean) result;

			// A cancelled task or an unchanged cache skips the redraw.
			if (!isCancelled() && modified && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * The saved preference wins, then the shown playlist, then the service, and finally
	 * SEQUENTIAL. An unknown saved name makes valueOf throw.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void setupList() {
		// Without the recycler there is nothing to show.
		if (recyclerView == null) return;

		// The adapter is created once with this activity as its three listeners; later calls only
		// swap the playlist in.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_radio99679));
		}
		else {
			PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
			if (pa != null) pa.setPlaylist(playlist);
		}

		// The saved scroll position is applied after every playlist change.
		restoreListScroll();

		// Autoplay runs here only when the service is already bound; otherwise onServiceConnected
		// does it. A track plays when the service is stopped or paused on another playlist; paused
		// on this playlist, it stays paused.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
					playTrack(autoPlayTrack);
				}

				// Cleared even when nothing played, so autoplay happens at most once per launch.
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending) {
				boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
					playTrack(0);
				}

				autoPlayPending = false;
			}
		}
	}

	/**
	 * Starts a rebuild from the resource arrays in the manager service and shows the refresh
	 * spinner; PLAYLIST_EXPANDED or an ERROR_EXPANDING status collapses it.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.ixlevan.usanews.Radio99679.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio99679_PlaylistManager.class);

		// Set up the builder.
		Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
		pe.folder = "Radio99679/radio_playlist_23";
		pe.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		pe.shuffleMode = getPlaylistMode();
		pe.repeatMode = Playlist.RepeatMode.OFF;
		pe.id = getClass().getName();

		// The template with folder, modes and id goes through the manager's static slot; the
		// intent carries only resource ids and the file name.
		Radio99679_PlaylistManager.setCurrentPlaylist(pe.build());

		// Now set up the intent.
		expandIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILES_RES_ID", R.array.Radio99679_track_files);
		expandIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio99679_track_titles);
		expandIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio99679_track_descriptions);
		expandIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio99679_track_types);
		expandIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99679_playlist.json");
		// The expanded playlist is saved to the same file loadPlaylist reads.
		expandIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);
		showRefreshAction();
	}

	/**
	 * Expands the refresh item's action view if the menu exists; otherwise startProgressWhenReady
	 * asks onCreateOptionsMenu to do it.
	 */
	private void showRefreshAction() {
		boolean delayStart = false;

		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
		}
		else {
			delayStart = true;
		}

		startProgressWhenReady = delayStart;
	}

	/**
	 * Collapses the action view and cancels any deferred start.
	 */
	private void hideRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Saves the shown playlist to Radio99679_playlist.json through the manager; the playlist is
	 * placed in the static slot before the service starts, because the intent carries only the
	 * file name.
	 */
	private void savePlaylist() {
		// The PlaylistManager will do the actual work and will notify
		// us when it is done.
		Intent saveIntent = new Intent("com.ixlevan.usanews.Radio99679.PlaylistManager.action.SAVE", null, this, Radio99679_PlaylistManager.class);
		saveIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99679_playlist.json");
		Radio99679_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}
}
