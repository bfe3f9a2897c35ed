/*
 * Shows a radio track list with play, pause and stop controls, handing playback to a bound
 * AudioService and playlist loading, expanding and saving to the Radio99660_PlaylistManager
 * service. onStart binds the service and registers local broadcast receivers, and onStop unbinds
 * and unregisters them, so service updates reach this screen only between those calls. The
 * playlist is read from a saved JSON file, expanded by the manager from resource arrays, or built
 * directly from those arrays. Auto-play is attempted by whichever of the service connection and
 * the playlist arrives second. Context-menu actions set ringtones after permission checks, share a
 * track or open a track info dialog.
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
 * Displays an audio playlist with a set of music controls and a scrolling
 * list of tracks. Playback is handled by AudioService; the playlist is loaded
 * and saved by a PlaylistManager service.
 */
public class Radio99660 extends AndromoActivity  implements View.OnClickListener,
														PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabled = true;
	/**
	 * Shared helper, used here only by isParentReachable to test reachability with the "material"
	 * argument.
	 */
	private static AndromoActivity.ActivityHelper themeChecker = new AndromoActivity.ActivityHelper();
	/**
	 * Last toolbar background color from onToolbarSwatchReady, which also paints it on the music
	 * controls.
	 */
	private int toolbarColor;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirrors AudioService broadcasts into the title, time, seek bar and play/pause buttons. Every
	 * broadcast is dropped unless the service's playlist is this activity's playlist, so playback
	 * started from another screen never changes these views. Each action returns after its own
	 * branch, so at most one branch runs per intent.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}

			// Take action depending on the state broadcast by the AudioService
			if ("com.ixlevan.usanews.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.ixlevan.usanews.extra.STATE");
				intent.getIntExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 0);
				// Enum valueOf throws IllegalArgumentException for an unknown name and
				// NullPointerException when the STATE extra is missing.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					// A track is about to start: its text is shown, the buttons switch to the
					// pause state, and the seek bar and time are zeroed.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							int seekPosition = 0;
							seekBar.setProgress(seekPosition);
						}

						setTimeText("0:00");
						break;

					case Playing:
						// syncPlaybackUi schedules the one-second progress updater again when the
						// service reports it is playing.
						syncPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					case Paused:
						// Paused shows the play button and makes the time blink until playback
						// resumes or stops.
						updatePlayPauseButtons(false);
						startBlinking();
						break;

					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// statusText is the last text given to setTrackTitle; the title is blanked
						// unless it already shows the no_track placeholder, which is kept.
						if (statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					default:
						break;
				}

				// All rows are redrawn so the list can reflect the new state of the current track.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}

			if ("com.ixlevan.usanews.broadcast.POSITION_CHANGED".equals(action)) {
				// The same extra is shown as formatted time whether or not a seek bar has been
				// looked up; only the progress update depends on it.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
				return;
			}

			if ("com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String status = intent.getStringExtra("com.ixlevan.usanews.extra.NOW_PLAYING_TEXT");
				// A null or empty now-playing text is replaced by the no_track placeholder rather
				// than leaving the title blank.
				if (status == null || status.length() == 0) {
					status = getString(R.string.no_track);
				} else {
					// While stopped, don't show new now-playing text
					if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped) {
						// Only a title that is not already the placeholder is blanked; the
						// placeholder stays visible while stopped.
						if (statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
							status = "";
						}
					}
				}
				setTrackTitle(status);
				return;
			}

			if ("com.ixlevan.usanews.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			}

			// An error message replaces the track title; a broadcast without a message leaves the
			// title as it was.
			if ("com.ixlevan.usanews.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.ixlevan.usanews.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}

				return;
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}

			if ("com.ixlevan.usanews.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles results from the playlist manager service. The playlist itself does not travel in
	 * the intent; it is read from the manager's static slot through getLoadedPlaylist. Unlike
	 * AudioServiceReceiver, these broadcasts are not filtered by which playlist is playing.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.ixlevan.usanews.Radio99660.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before the field is replaced, so it compares with the old playlist. It
				// is true when the service holds no playlist at all or the same one; example: a
				// service with a null playlist gives true, so the loaded playlist is installed in
				// it below.
				boolean isPlayingThisPlaylist = audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(playlist));
				// Repeat is reset to OFF on every load, while shuffle follows the saved
				// PLAYLIST_MODE preference through getPlaylistShuffleMode.
				Playlist.RepeatMode repeatModeToUse = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleModeToUse = getPlaylistShuffleMode();
				Playlist loadedPlaylist = Radio99660_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatModeToUse;
					playlist.shuffleMode = shuffleModeToUse;
					// Carries the service's current track index into the new playlist before the
					// service receives it, so the highlighted row stays on the playing track.
					syncServicePlaylist(playlist);

					updateRecyclerView();

					// Writes the freshly loaded playlist back through the manager, which also puts
					// it in the manager's static slot.
					savePlaylist();

					// The service gets the playlist here only when it had none or already held
					// this one, so playback of a different playlist is left alone.
					if (isPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					syncPlaybackUi();

					// The blink restarts when the screen comes back to a paused track of this
					// playlist.
					if (audioService != null &&
						isPlayingThisPlaylist() &&
						audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
				return;
			}

			// No usable saved file: the playlist is rebuilt from the resource arrays by an expand
			// request, whose answer arrives as PLAYLIST_EXPANDED.
			if ("com.ixlevan.usanews.Radio99660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				loadExpandedPlaylist();
				return;
			}

			// Handled like PLAYLIST_LOADED except that nothing is saved here, because the expand
			// request already asks the manager to save after expanding, and the playback UI is not
			// resynced.
			if ("com.ixlevan.usanews.Radio99660.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlayingThisPlaylist = audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatModeToUse = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleModeToUse = getPlaylistShuffleMode();
				Playlist loadedPlaylist = Radio99660_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatModeToUse;
					playlist.shuffleMode = shuffleModeToUse;
					syncServicePlaylist(playlist);

					updateRecyclerView();

					if (isPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The refresh spinner is collapsed even when no playlist came back, so a failed
				// expansion does not leave it spinning.
				hideRefreshItem();

				return;
			}

			if ("com.ixlevan.usanews.Radio99660.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

				return;
			}

			if ("com.ixlevan.usanews.Radio99660.PlaylistManager.broadcast.ERROR".equals(action)) {
				// valueOf throws for a status name that is not a PlaylistStatus constant; a
				// missing extra skips the switch.
				String statusString = intent.getStringExtra("com.ixlevan.usanews.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {

						// Only an expansion error stops the refresh spinner; other errors are
						// ignored on this screen.
						case ERROR_EXPANDING:
							hideRefreshItem();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Background pass that reconciles each playlist item's cache record with the files on disk and
	 * with what the AudioService is playing, returning a boxed true when any record changed so
	 * onPostExecute can redraw the list. It reaches the playlist and both services through the
	 * activity field, which has to be set before execute. Cancellation is checked once per item,
	 * so a cancel stops the loop at the next item.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio99660 activity;

		@Override
		protected final Object doInBackground(Object[] args) {
			Playlist currentPlaylist = activity.playlist;
			boolean playlistChanged = false;
			// With no playlist or no cache service connected, no record is touched and the task
			// returns false.
			if (currentPlaylist == null || activity.audioCacheService == null) {
				if (activity.playlist != null) {
					AudioCacheService cacheService = activity.audioCacheService;
				}
			} else {
				// Both flags take the same NetworkState.isConnected() value.
				boolean offlineMode = NetworkState.isConnected();
				boolean cellularAllowed = NetworkState.isConnected();
				if (activity.audioService != null) {
					// isPlaying means the service holds this playlist, not that audio is currently
					// running.
					boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem nowPlaying;
					if (isPlaying) {
						nowPlaying = activity.audioService.getCurrentItem();
					} else {
						// With another playlist in the service, nowPlaying is the empty item, so
						// isNowPlaying is computed against that placeholder rather than null.
						nowPlaying = AudioItem.empty();
					}

					int maxIndex = activity.playlist.size();
					for (int index = 0; index < maxIndex; ++index) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String key = item.uri;
							boolean isNowPlaying = item.isSameAs(nowPlaying);
							if (activity.audioCacheService.isTracked(key)) {
								CacheItem cacheInfo = activity.audioCacheService.getCacheItem(key);
								// A record marked complete keeps that mark only when the
								// connectivity flag is true and its file exists in the cache;
								// otherwise the mark is cleared.
								if (cacheInfo.complete) {
									if (!(offlineMode && activity.isCachedFilePresent(cacheInfo.fileName))) {
										activity.audioCacheService.setComplete(key, false);
										playlistChanged = true;
									}
								} else if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
									if (offlineMode && activity.isCachedFilePresent(cacheInfo.fileName)) {
										activity.audioCacheService.setComplete(key, true);
									} else {
										activity.audioCacheService.setCacheState(key, CacheItem.CacheState.NONE);
									}
									playlistChanged = true;
								}

								CacheItem.CacheState state = cacheInfo.state;
								// Queued downloads start only when the flag allows it and the item
								// is downloadable and not a live stream.
								if (cellularAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING ||
											state == CacheItem.CacheState.STREAMING) &&
											(!isPlaying || !isNowPlaying)) {
									// Streams of items that are no longer playing are stopped
									activity.audioCacheService.setCacheState(key, CacheItem.CacheState.STOPPED);
									playlistChanged = true;
								}
							}

							// Make sure the currently playing audio file has the correct state
							if (isPlaying && isNowPlaying) {
								AudioCacheService cache = activity.audioCacheService;
								CacheItem.CacheState state;
								// Streaming playback maps to STREAMING, local playback to PLAYING
								// and a pause to PAUSED; any other service state takes the
								// continue, leaving the record and playlistChanged as they were.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										state = CacheItem.CacheState.STREAMING;
									} else {
										state = CacheItem.CacheState.PLAYING;
									}
								} else if (activity.audioService.isPaused()) {
									state = CacheItem.CacheState.PAUSED;
								} else {
									continue;
								}

								cache.setCacheState(key, state);
								playlistChanged = true;
							}
						}
					}
				} else {
					// Without a playback service only the completeness check runs; queued and
					// streaming records are left untouched.
					int maxIndex = activity.playlist.size();
					for (int index = 0; index < maxIndex; ++index) {
						if (isCancelled()) {
							break;
						}

						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String key = item.uri;
							if (activity.audioCacheService.isTracked(key)) {
								CacheItem cacheInfo = activity.audioCacheService.getCacheItem(key);
								if (cacheInfo.complete) {
									// continue skips the change flag, so a record that is kept as
									// it was does not cause a redraw.
									if (offlineMode && activity.isCachedFilePresent(cacheInfo.fileName)) {
										continue;
									}

									activity.audioCacheService.setComplete(key, false);
								} else {
									if (cacheInfo.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}

									if (offlineMode && activity.isCachedFilePresent(cacheInfo.fileName)) {
										activity.audioCacheService.setComplete(key, true);
									} else {
										activity.audioCacheService.setCacheState(key, CacheItem.CacheState.NONE);
									}
								}
								playlistChanged = true;
							}
						}
					}
				}
			}

			// Autoboxed to Boolean; every path through doInBackground reaches this line, so
			// onPostExecute never receives null.
			return playlistChanged;
		}

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean playlistModified = (Boolean) result;
			// A cancelled task does not touch the adapter, even when records changed before the
			// cancel.
			if (!isCancelled()) {
				if (playlistModified) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * Texts for the track info dialog (id 2): showTrackInfo fills them, onPrepareDialog displays
	 * them, and onSaveInstanceState and onCreate carry them across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Running lookup for the progress dialog; cancelled when that dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Item whose info is being fetched; onPrepareDialog(3) reads it to choose the lookup, and it
	 * is saved as GettingTrackInfo so a recreated activity can start again.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Vertical scroll of the dialog's description, captured in onSaveInstanceState and reapplied
	 * after the dialog is laid out.
	 */
	int trackInfoScrollY;
	boolean showingTrackInfo;
	/**
	 * True when the resource arrays describe a playlist that the manager has to expand; decides
	 * whether onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onCreate for a fresh launch not opened from a notification, and cleared after the
	 * first auto-play attempt so playback starts at most once.
	 */
	private boolean autoPlayPending;
	/**
	 * Keeps the refresh item in the options menu; saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Remembers a request to show the refresh spinner made before the options menu existed, so
	 * onCreateOptionsMenu can apply it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configChanging;
	/**
	 * Track requested by the "AutoPlayTrack" extra, -1 for none; when set it takes precedence over
	 * autoPlayPending.
	 */
	private int autoPlayTrackIndex;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	/**
	 * -1 until onCreate fills it from AppUtils.getAppNameResId; passed to AppUtils.getAppName when
	 * building the fallback share text.
	 */
	int accentColor;

	/**
	 * Set by applyToolbarTheme and used to tint the controls.
	 */
	private int textColor;
	private int themedTextColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; compared with
	 * no_track by the receivers and saved as StatusText.
	 */
	private String statusText;
	/**
	 * Null until the options menu is created, and kept null when the refresh item is removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * May be replaced by the service's own instance in onServiceConnected, so that both sides then
	 * share one object.
	 */
	private Playlist playlist;
	private AudioService audioService;
	private boolean serviceBound;
	/**
	 * Set before bindService so onStart does not start a second bind while one is pending; onStop
	 * clears both flags.
	 */
	private boolean serviceBinding;
	private AudioCacheService audioCacheService;
	private boolean audioCacheBound;
	private CacheConnectionState fileTask;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private SeekBar seekBar;
	/**
	 * Last stream URL whose info lookup failed; read by isNewUrl and saved under LastBad7Html.
	 */
	volatile String lastBadUrl;
	/**
	 * One Toast is reused; showToast replaces its text on each call.
	 */
	private Toast toast;
	private View trackInfoView;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Player type preference, reread from PodcastPreferences on each onStart.
	 */
	private PlayerType streamMode;
	/**
	 * Ringtone request waiting for a permission: 1 ringtone, 2 notification, 3 alarm, -1 none. The
	 * same number is used as the runtime permission request code, so onRequestPermissionsResult
	 * can map the answer back.
	 */
	private int pendingPermissionRequest;
	private int pendingTrackIndex;
	/**
	 * The constructor sets these: ringtone, notification and alarm entries off, share entry and
	 * share action on.
	 */
	private boolean showRingtoneOption;
	private boolean showNotificationOption;
	private boolean showAlarmOption;
	private boolean showShareOption;
	private boolean showShareAction;
	/**
	 * Blink phase flipped on each BlinkTimer tick.
	 */
	private boolean textVisible;
	/**
	 * Created in the constructor with the no-argument Handler, so posted work runs on the thread
	 * that created the activity.
	 */
	private final Handler handler;

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Display rotation read in onCreate, -1 when no display was available.
	 */
	private int displayRotation;

	/**
	 * Receives the AudioService through the ServiceBinder reference when binding completes. This
	 * is the first point where the service can be used, so the UI sync, playlist exchange and
	 * service-side half of auto-play run here.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			ServiceBinder binder = (ServiceBinder) iBinder;
			// The checks below allow audioService to be null after this line.
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			syncPlaybackUi();
			if (audioService != null && isPlayingThisPlaylist() &&
				audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// If the service already holds a non-empty playlist that matches this one, the
			// activity adopts the service's instance so position and state are shared; a different
			// non-empty playlist is left playing; when it holds none or an empty one, this
			// playlist is handed over.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// Auto-play needs both a playlist and a connected service. updateRecyclerView
				// handles the case where the playlist arrives last, and this handles the case
				// where the service arrives last. An explicit track index wins over
				// autoPlayPending, and both are cleared so playback starts only once. As in
				// updateRecyclerView, a track plays only when the service is stopped, or paused
				// on another playlist.
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Precedence makes this isStopped() || (isPaused() && !playingThisPlaylist).
				// Example: paused on another playlist gives true and the track plays; paused on
				// this playlist gives false, so a paused track is not restarted.
				boolean canAutoPlay = audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist;
				if (autoPlayTrackIndex >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
					// Returning here skips the autoPlayPending branch, which has already been
					// cleared.
					return;
				}

				if (autoPlayPending) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			// Only the flag changes; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	/**
	 * Selects the shared audio_cache.dat file and folds this screen's own cache file into it once
	 * the cache service is bound.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			ServiceBinder binder = (ServiceBinder) iBinder;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			audioCacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Radio99660_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			audioCacheBound = false;
			fileTask = null;
		}
	};

	// Toggles the visibility of the current time while paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick shows the time if textVisible was true and hides it otherwise, then flips
			// the flag, so consecutive ticks alternate.
			if (timeCurrentView == null) {
				return;
			} else if (textVisible) {
				timeCurrentView.setVisibility(View.VISIBLE);
			} else {
				timeCurrentView.setVisibility(View.INVISIBLE);
			}

			textVisible = !textVisible;
		}
	});
	/**
	 * Copies the service position into the seek bar and time, then reposts itself after 1000 ms
	 * while the service reports playing; once playback ends the chain stops by itself. A position
	 * of -1 means no position and shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) {
				return;
			} else if (seekBar != null) {
				int seekPosition = audioService.getPosition();
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					// -1 goes to setProgress unchanged; ProgressBar clamps it to its minimum.
					seekBar.setProgress(seekPosition);
					setTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					// Posting through the seek bar or the time view only selects which view's
					// queue carries the next run.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				int seekPosition = audioService.getPosition();
				if (seekPosition != -1) {
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					setTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Builds the share text for an item, wrapped in the listening_to string. With a title, the
	 * album, year and artist follow in brackets, comma-separated, skipping any that are empty. The
	 * path is then added if the item has a shareable URL. Example: title "Song", no album, year
	 * "1999", artist "Band" gives "Song (1999, Band)". Without a title the path alone is used, or
	 * with no path an empty string, left unwrapped.
	 */
	private String describeItem(AudioItem item) {
		// An item with neither title nor path leaves details empty, so the method returns an empty
		// string.
		String details = "";
		if (item != null) {
			String name = item.title;
			if (name != null && name.length() > 0) {
				String album = item.album;
				String year = item.year;
				String artist = item.artist;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				// Example with an album: album "A", no year, artist "B" gives "Song (A, B)"; with
				// none of the three the brackets are left out.
				if (hasAlbum || hasYear || hasArtist) {
					name += " (";
					if (hasAlbum) {
						name += album;
						if (hasYear) {
							name += ", " + year;
						}
						if (hasArtist) {
							name += ", " + artist;
						}
					} else {
						if (!hasYear) {
							if (hasArtist) {
								name += artist;
							}
						} else {
							name += year;
							if (hasArtist) {
								name += ", " + artist;
							}
						}
					}

					name += ")";
				}

				if (item.hasShareableUri()) {
					if (name.length() > 0) {
						name += " ";
					}

					name += item.uri;
				}

				details = name;
			} else {
				String itemPath = item.uri;
				if (itemPath != null && itemPath.length() > 0) {
					details = item.uri;
				}
			}
		}

		// Only a non-empty result is wrapped, so callers can test for length 0 and use their own
		// fallback.
		return details.length() == 0 ? "" : getString(R.string.listening_to, details);
	}

	/**
	 * Stores the request first so that the rationale dialog, the permission callback and
	 * onActivityResult can complete it later. With WRITE_EXTERNAL_STORAGE granted, types 1, 2 and
	 * 3 start the ringtone service at once and the pending fields are cleared; otherwise the
	 * permission is requested, after a rationale dialog when the platform says one is due.
	 */
	private void setRingtoneWithPermission(int type, int trackIndex) {
		pendingPermissionRequest = type;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") !=
			PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							switch (which) {

								case Dialog.BUTTON_POSITIVE:
									// Request permission
									ActivityCompat.requestPermissions(Radio99660.this,
										new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionRequest);
									break;

								case Dialog.BUTTON_NEGATIVE:
								default:
									// Cancel the request
									pendingPermissionRequest = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							// Cancel the request
							pendingPermissionRequest = -1;
							pendingTrackIndex = -1;
						}
					}
				);
				return;
			}

			// The ringtone type is used as the request code; onRequestPermissionsResult maps 1, 2
			// and 3 back to ringtone, notification and alarm.
			ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
													type);
		} else {
			switch (type) {

				case 1:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;

				// Any other type does nothing, but the pending fields are still cleared below.
				default:
					break;
			}

			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the manager service to read Radio99660_playlist.json; the answer arrives as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver. maxAge goes in the
	 * MAX_AGE_MILLISECS extra.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.ixlevan.usanews.Radio99660.PlaylistManager.action.LOAD", null,
			this, Radio99660_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99660_playlist.json");
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Receives a lookup result. It clears the running task and pending item, then on the handler's
	 * thread removes the progress dialog (id 3), fills the dialog fields and shows dialog 2. A
	 * null or empty info shows just the item title with no stream block.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		final Radio99660 activity = this;
		activity.trackInfoTask = null;
		activity.pendingTrackItem = null;
		final Handler handler = activity.handler;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					String shoutcast;
					String status;
					String lineSeparator;
					String currentListeners;
					String peakListeners;
					String maxListeners;
					String bitrate;
					activity.removeDialog(3);
					// Artist, album and year are blanked on every path below, so onPrepareDialog
					// hides those rows for results shown here.
					if (info == null || info == TrackInfo2.empty()) {
						activity.trackInfoTitle = item.title;
						activity.trackInfoShoutcast = "";
					} else {
						lineSeparator = System.getProperty("line.separator");
						// With a description the title becomes item title, two line separators,
						// then the description.
						activity.trackInfoTitle = info.getDescription().length() > 0 ?
							item.title + lineSeparator + lineSeparator + info.getDescription() :
							item.title;
						// A status of 0 selects the offline text and any other value the online
						// text; the listener counts and bitrate follow on separate lines.
						status = activity.getString(info.status != 0 ? R.string.metadata_status_online :
									R.string.metadata_status_offline);
						currentListeners = activity.getString(R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners);
						peakListeners = activity.getString(R.string.metadata_peak_listeners, info.peakListeners);
						maxListeners = activity.getString(R.string.metadata_max_listeners, info.maxListeners);
						bitrate = activity.getString(R.string.metadata_bitrate, info.bitrate);
						shoutcast = status + lineSeparator + currentListeners + lineSeparator +
								peakListeners + lineSeparator + maxListeners + lineSeparator + bitrate;
						activity.trackInfoShoutcast = shoutcast;
					}

					activity.trackInfoArtist = "";
					activity.trackInfoAlbum = "";
					activity.trackInfoYear = "";
					activity.trackInfoDescription = item.description;
					activity.trackInfoScrollY = 0;
					activity.showingTrackInfo = true;
					activity.showDialog(2);
					activity.isNewUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Sets the mode on both the activity's playlist and the service's, which may be separate
	 * objects, then stores it as PLAYLIST_MODE, the first source getPlaylistShuffleMode reads.
	 * commit writes synchronously.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String messageToShow) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (messageToShow != null && messageToShow.length() > 0) {
			showToast(messageToShow);
		}
	}

	/**
	 * Goes through the service's setRepeatMode and the activity's playlist, then stores the mode
	 * as REPEAT_MODE. A null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String messageToShow) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (messageToShow != null && messageToShow.length() > 0) {
			showToast(messageToShow);
		}
	}

	/**
	 * The same listener handles OK and Cancel and tells them apart by the which argument;
	 * dismissing with back or outside the dialog goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
								DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

	/**
	 * One of the two buttons is visible at a time: pause only when the argument is true and the
	 * service plays this playlist, play otherwise. Buttons are looked up on first use and cached.
	 */
	private void updatePlayPauseButtons(boolean activePlayPauseButtons) {
		boolean playing = activePlayPauseButtons && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False when the cache service is not bound or the name is null or empty; otherwise the file's
	 * existence decides.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0 &&
			new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * False for null and for the last URL whose stream info lookup failed, so that URL
	 * is not queried again.
	 */
	private boolean isNewUrl(String urlToCompare) {
		if (urlToCompare == null ||
			urlToCompare.equals(lastBadUrl)) {
			return false;
		}

		return true;
	}

	/**
	 * Write-settings access is granted in a system settings screen rather than a runtime dialog,
	 * so OK opens ACTION_MANAGE_WRITE_SETTINGS for this package with request code 50.
	 * onActivityResult checks canWriteSettings when the user returns and resumes the stored
	 * request.
	 */
	private void requestWriteSettingsPermission(final int type, int id) {
		pendingPermissionRequest = type;
		pendingTrackIndex = id;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					switch (which) {

						case Dialog.BUTTON_POSITIVE:
							// Request permission
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.ixlevan.usanews"));
							startActivityForResult(intent, 50);
							break;

						case Dialog.BUTTON_NEGATIVE:
						default:
							// Cancel the request
							pendingPermissionRequest = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Cancel the request
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}

	// Hands the given playlist to the AudioService, keeping the service's current track
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing without a service or playlist; when the service has no playlist the new one
		// is given to it directly.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Only when the service holds a different object does the index need carrying
				// over; a different playlist makes the method return and leaves the service
				// untouched.
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}

					// The service playlist's index is trusted only if its item matches the
					// service's current item; otherwise the current item is looked up in the new
					// playlist, first by item and then by URI. Example: index 2 pointing at a
					// track other than the one playing triggers the lookup; if both fail, index is
					// -1 and the new playlist keeps its own index.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 ||
						!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The service state is copied into the playlist so saveListState can store it.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null &&
			message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * -1 means no color was supplied: the toolbar theme's primary color is used when the theme
	 * attribute resolves, otherwise textColor keeps its previous value. themedTextColor is then
	 * the accent derived from textColor, and the controls are tinted with textColor.
	 */
	private void applyToolbarTheme(int toolbarTextColor) {
		if (toolbarTextColor == -1) {
			int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (theme != 0) {
				toolbarTextColor = ThemeUtils.getPrimaryColor(this, theme);
				textColor = toolbarTextColor;
			}
		} else {
			textColor = toolbarTextColor;
		}

		themedTextColor = textColor;
		int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (theme != 0) {
			themedTextColor = ThemeUtils.getAccentColor(this, theme, textColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			// SRC_IN recolors the icon while keeping its shape.
			playButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(textColor);
		}

		TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(textColor);
		}

		ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid with
	 * an item, the item is not a live stream, and for ringtones that the device has a phone radio.
	 * Each failure shows a long toast; only when all pass is SetRingtoneService started with the
	 * item, the playlist folder and the type.
	 */
	private void startSetRingtone(int trackIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			Playlist currentPlaylist = playlist;
			if (currentPlaylist == null) {
				Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
				return;
			}

			AudioItem selectedTrack = null;
			boolean validIndex = currentPlaylist.isValidIndex(trackIndex);

			if (validIndex) {
				selectedTrack = currentPlaylist.getItem(trackIndex);
			}

			if (selectedTrack == null) {
				Toast.makeText(this, getString(R.string.error_could_not_get_selected_item),
					Toast.LENGTH_LONG).show();
				return;
			}

			Intent intent;
			if (selectedTrack.type.isLiveStream()) {
				String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
				Toast.makeText(this,
					getString(R.string.unable_to_set_live_stream, ringtoneTypeName), Toast.LENGTH_LONG)
					.show();
			} else if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(this, getString(R.string.unable_to_set_ringtone_on_wifi), Toast.LENGTH_LONG)
					.show();
			} else {
				intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_ITEM", selectedTrack);
				intent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
				intent.putExtra("com.ixlevan.usanews.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			}
		} else {
			String ringtoneTypeName = getRingtoneTypeName(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName)
				, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The time view is looked up on first use and cached; nothing happens when the layout has
	 * none.
	 */
	private void setTimeText(String timeText) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(timeText);
		}
	}

	/**
	 * Sets the playlist's current index, then plays through the service only when the adapter has
	 * an item at that index and the service is connected; otherwise only the index moves.
	 * trackTitleView is nulled so that syncPlaybackUi looks the view up again and rewrites the
	 * title.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(index);
		}

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			// Without a binding the same play intent is used to bind; flag 1 is
			// Context.BIND_AUTO_CREATE.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, 1);
			} else {
				syncPlaybackUi();
			}
		}
	}

	/**
	 * statusText is updated before the view lookup, so it holds the text even when the view is
	 * missing.
	 */
	private void setTrackTitle(String status) {
		statusText = status;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(status);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
	 * other value.
	 */
	private String getRingtoneTypeName(int type) {
		int id;
		switch (type) {

			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
		}

		return getString(id);
	}

	/**
	 * Produces "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Builds an empty playlist shell with the folder, shuffle from preferences, repeat OFF and the
	 * class name as id, stores it in the manager's static slot before sending the expand request,
	 * and passes the four resource arrays with SAVE_AFTER_EXPANDING. The refresh spinner stays
	 * until PLAYLIST_EXPANDED or an ERROR_EXPANDING error arrives.
	 */
	private void loadExpandedPlaylist() {
		Intent intent = new Intent("com.ixlevan.usanews.Radio99660.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Radio99660_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Radio99660/radio_playlist_5";
		expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
		expander.shuffleMode = shuffleMode;
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio99660_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILES_RES_ID", R.array.Radio99660_track_files);
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio99660_track_titles);
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio99660_track_descriptions);
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio99660_track_types);
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99660_playlist.json");
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshItem();
	}

	/**
	 * Creates the adapter on the first call and otherwise swaps the playlist into it, restores the
	 * saved scroll, then runs the playlist-side half of auto-play. With a service connected
	 * autoPlayPending is cleared even when nothing plays, so auto-play is tried once; without one,
	 * both flags wait for onServiceConnected.
	 */
	private void updateRecyclerView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
				playlist, R.layout.audio_list_row_radio99660));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListScroll();

		if (playlist == null) {
			return;
		}

		if (audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Same test as in onServiceConnected: stopped, or paused on another playlist; a
				// paused track of this playlist is not restarted.
				if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}

				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Preferences file holding the PLAYLIST_MODE and REPEAT_MODE keys.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.ixlevan.usanews.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Order of sources: saved preference, then this playlist, then the service, then SEQUENTIAL.
	 * Example: no saved value and no playlist but a connected service gives the service's mode.
	 * valueOf throws if the stored name is not a ShuffleMode constant.
	 */
	private Playlist.ShuffleMode getPlaylistShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getAudioPreferences();
		String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Uses the activity's own preferences; 0 when no listIndex was saved, which scrolls to the
	 * top.
	 */
	private void restoreListScroll() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = 0;
			listIndex = preferences.getInt("listIndex", listIndex);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, which is
	 * stored as 0.
	 */
	private void saveListState() {
		if (layoutManager == null) {
			return;
		}

		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == -1) {
			listIndex = 0;
		}

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				if (playlist != null) {
					// The player state and current track are stored only when a playlist exists;
					// listIndex is stored either way.
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * Forces the time visible so that stopping mid-blink never leaves it hidden; nothing happens
	 * before the time view is looked up.
	 */
	private void stopBlinking() {
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * False when either the service or the playlist is missing.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null &&
			playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before API 23 no runtime check exists, so the method reports true.
	 */
	private boolean canWriteSettings() {
		final boolean hasPermission;
		if (Build.VERSION.SDK_INT >= 23) {
			hasPermission = Settings.System.canWrite(this);
		} else {
			hasPermission = true;
		}

		return hasPermission;
	}

	/**
	 * The seek bar is looked up on first use; the time resets even when there is no seek bar.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		setTimeText("0:00");
	}

	/**
	 * A missing TelephonyManager is treated as a phone; only PHONE_TYPE_NONE gives false.
	 */
	private boolean hasCellularPhone() {
		boolean hasCellularPhone = false;
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (manager == null) {
			hasCellularPhone = true;
		} else if (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			hasCellularPhone = true;
		}

		return hasCellularPhone;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * If the menu item does not exist yet, the flag stays true and onCreateOptionsMenu expands the
	 * item later.
	 */
	private void showRefreshItem() {
		startProgressWhenReady = true;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
	}

	/**
	 * Clears the pending flag too, so a later menu creation does not show the spinner.
	 */
	private void hideRefreshItem() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Acts only while the service plays this playlist. The title is taken from the service only
	 * when the title view reference has been cleared by playTrack or onStop, and the progress
	 * updater is scheduled after 1000 ms while playing.
	 */
	private void syncPlaybackUi() {
		if (audioService == null) {
			return;
		}

		if (isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int seekPosition = audioService.getPosition();
				if (seekPosition != -1) {
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					setTimeText("0:00");
				}

				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Puts the current playlist in the manager's static slot and asks the manager to write it to
	 * Radio99660_playlist.json; the answer arrives as PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.ixlevan.usanews.Radio99660.PlaylistManager.action.SAVE", null,
			this, Radio99660_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99660_playlist.json");
		Radio99660_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * -1 marks unset values for colors, indices, rotation and pending permissions; the text colors
	 * start from a fixed value that applyToolbarTheme later replaces.
	 */
	public Radio99660() {
		accentColor = -1;
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
		streamMode = PlayerType.STREAM;
		textColor = -536870913;
		themedTextColor = -536870913;
		serviceBound = false;
		serviceBinding = false;
		showRingtoneOption = false;
		showNotificationOption = false;
		showAlarmOption = false;
		showShareOption = true;
		showShareAction = true;
		textVisible = false;
		handler = new Handler();
		displayRotation = -1;
		autoPlayTrackIndex = -1;
	}

	/**
	 * Negative positions are ignored; any other position plays that track.
	 */
	@Override
	public final void onItemClick(int i) {
		if (i < 0) {
			return;
		} else {
			playTrack(i);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * The group id names the action and the item id carries the track index, which
	 * onContextItemSelected reads back. The track info entry needs an item at that index, and the
	 * ringtone entry needs both the option and a phone radio.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu contextMenu, int i) {
		if (playlist != null && playlist.isValidIndex(i)) {
			AudioItem item = playlist.getItem(i);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(6, i, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (showRingtoneOption && hasCellularPhone()) {
				contextMenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
			}

			if (showNotificationOption) {
				contextMenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
			}

			if (showAlarmOption) {
				contextMenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (showShareOption) {
				contextMenu.add(4, i, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio99660_activity_title);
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
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return themeChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 comes from requestWriteSettingsPermission; a granted access resumes the
	 * stored ringtone request, and a refusal drops it. The result is passed to super in every
	 * case.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// If a set ringtone request is pending, start it
				if (pendingPermissionRequest != -1 &&
					pendingTrackIndex != -1) {
					setRingtoneWithPermission(pendingPermissionRequest, pendingTrackIndex);
				}
			} else {
				// Cancel the request
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play restarts the service at the playlist's current index, or 0 without a playlist. Prev and
	 * next go through the service only while it plays this playlist; otherwise just the playlist
	 * cursor moves and the list is redrawn, without starting playback.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int index;
				if (playlist != null) {
					index = playlist.getCurrentIndex();
				} else {
					index = 0;
				}

				intent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", index);
				intent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();

			}
		} else { if (id == R.id.pause) {
			if	(audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else { if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else { if (id == R.id.prev) {
			if (isPlayingThisPlaylist() && audioService != null) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.moveToPrevious();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else { if (id == R.id.next) {
			if (isPlayingThisPlaylist() && audioService != null) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else { if (id == R.id.indicator_shuffle) {
			// Shuffle toggles from the current mode as read by getPlaylistShuffleMode: SEQUENTIAL
			// becomes SHUFFLE and anything else becomes SEQUENTIAL.
			Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else { if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode
			// counts as OFF, so the first tap gives ONE_TRACK.
			Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ?
				playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {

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
		}}}}}}}
	}

	/**
	 * The item id is the track index set in onCreateItemContextMenu; -1 goes to super. Every
	 * handled group returns true, including groups whose option is switched off.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			// Groups 1 to 3 need write-settings access first; without it the system settings
			// screen is opened and the request resumes in onActivityResult.
			case 1:
				if (showRingtoneOption) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(1, trackIndex);
						break;
					} else {
						requestWriteSettingsPermission(1, trackIndex);
						break;
					}
				}

				break;

			case 2:
				if (showNotificationOption) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(2, trackIndex);
						break;
					} else {
						requestWriteSettingsPermission(2, trackIndex);
						break;
					}
				}

				break;

			case 3:
				if (showAlarmOption) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(3, trackIndex);
						break;
					} else {
						requestWriteSettingsPermission(3, trackIndex);
						break;
					}
				}

				break;

			case 4:
				if (showShareOption) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String description = describeItem(audioItem);
							// An item that yields no description is shared as the listening_to
							// text around the app name.
							if (description.length() == 0) {
								description = getString(R.string.listening_to,
									AppUtils.getAppName(this, accentColor));
							}

							shareIntent = new Intent("android.intent.action.SEND");
							shareIntent.setType("text/plain");
							shareIntent.putExtra("android.intent.extra.TEXT", description);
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
				break;

			// The item is stored and the progress dialog shown; onPrepareDialog(3) starts the
			// actual lookup.
			case 6:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(trackIndex);
					if (item2 != null) {
						pendingTrackItem = item2;
						showDialog(3);
					}
				}
				break;

			// Downloads the track and plays it when done. A PendingIntent to PLAY the track
			// carries the playlist id, the manager's key prefix, the title and a pending load
			// intent, and is handed over with the download, through the bound cache service or
			// else a DOWNLOAD intent. Each PendingIntent gets its own request code from
			// RequestCodes.next().
			case 11:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(trackIndex);
					if (item2 != null &&
						item2.isDownloadable() &&
						!item2.type.isLiveStream()) {
						int requestCode = RequestCodes.next();
						Playlist autoDownloadPlaylist = playlist;
						String audioItemTitle = item2.title;
						Intent playbackIntent = new Intent("com.ixlevan.usanews.audio.action.PLAY", null, this,
							AudioService.class);
						playbackIntent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", trackIndex);
						playbackIntent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
						if (autoDownloadPlaylist != null) {
							playbackIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_ID",
								autoDownloadPlaylist.id);
						}

						playbackIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_MANAGER_PREFIX",
							Radio99660_PlaylistManager.getKeyPrefix());

						if (audioItemTitle != null &&
							!audioItemTitle.isEmpty()) {
							playbackIntent.putExtra("com.ixlevan.usanews.extra.TITLE", audioItemTitle);
						}

						Intent loadIntent = Radio99660_PlaylistManager.createLoadIntent(this, "Radio99660_playlist.json");
						playbackIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(),
							loadIntent, 0));

						PendingIntent playbackPendingIntent = PendingIntent.getService(this,
							requestCode, playbackIntent, 0);

						if (playbackPendingIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						} else {
							if (audioCacheService == null) {
								Intent downloadIntent = new Intent("com.ixlevan.usanews.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.ixlevan.usanews.extra.FROM_URI", item2.uri);
								downloadIntent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY_INTENT", playbackPendingIntent);
								startService(downloadIntent);
							} else {
								audioCacheService.queueDownload(item2.uri, false, true,
									playbackPendingIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
					}
				}
				break;

			// Download without playing, through the bound cache service when connected and a
			// DOWNLOAD intent otherwise.
			case 12:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(trackIndex);
					if (item2 != null &&
						item2.isDownloadable() &&
						!item2.type.isLiveStream()) {
						Intent intent = null;
						if (audioCacheService == null) {
							intent = new Intent("com.ixlevan.usanews.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ixlevan.usanews.extra.FROM_URI", item2.uri);
							intent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY", false);
						} else {
							audioCacheService.downloadFile(item2.uri);
						}

						if (intent != null) {
							startService(intent);
						}
					}
				}
				break;

			// Cancelling needs the bound cache service; without it nothing happens.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem item2 = playlist.getItem(trackIndex);
					if (item2 != null) {
						audioCacheService.cancelDownload(item2.uri);
					}
				}
				break;

			case 14:
			case 15:
				playTrack(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause applies only when the chosen track is the current one of the playlist the
			// service is playing.
			case 16:
				if (audioService != null &&
					playlist != null) {
					boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					if (isPlaying &&
						playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent3 = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
						startService(intent3);
					}
				}
				break;

			case 17:
				if (audioService != null &&
					playlist != null) {
					boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					if (isPlaying && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent3 = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
						startService(intent3);
					}
				}
				break;

			// Restarts a track from the beginning by resetting its cached progress to 0; when it
			// is the playing track, playback is stopped first. Without a cache service a
			// non-playing track is left as it was.
			case 18:
				if (audioService != null &&
					playlist != null) {
					boolean nowPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					boolean shouldRefreshItem = false;
					if (nowPlaying && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							String key = playlist.getUri(trackIndex);
							audioCacheService.setProgress(key, 0);
						}

						shouldRefreshItem = true;
					} else if (audioCacheService != null) {
						String key = playlist.getUri(trackIndex);
						audioCacheService.setProgress(key, 0);
						shouldRefreshItem = true;
					}

					if (shouldRefreshItem) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Deletes the cached file, through the bound cache service when connected and a DELETE
			// intent otherwise.
			case 19:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(trackIndex);
					if (item2 != null) {
						if (audioCacheService == null) {
							Intent intent5 = new Intent("com.ixlevan.usanews.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							intent5.putExtra("com.ixlevan.usanews.extra.FROM_URI", item2.uri);
							startService(intent5);
						} else {
							audioCacheService.deleteFile(item2.uri);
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
	 * Inflates the controls stub and wires the buttons, sets up the list, restores dialog and
	 * title state, decides auto-play, then obtains the playlist. When the manager is already busy
	 * no new request is sent; otherwise an expandable playlist is loaded through the manager and a
	 * fixed one is built directly from the resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio99660_activity_title);
		ViewStub controlsViewStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsViewStub != null) {
			controlsViewStub.setLayoutResource(R.layout.radio_controls);
			controlsViewStub.setInflatedId(View.NO_ID);
			View inflatedView = controlsViewStub.inflate();
			if (inflatedView == null) {
				controlsViewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = AppUtils.getAppNameResId(this);
		}

		boolean showTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showTrackInfo = showingTrackInfo;
			// The saved key is LastBad7Html, matching onSaveInstanceState.
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				showTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean autoPlay = false;
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// AutoPlayTrack is read only on a fresh launch, so recreating the activity does not
			// replay the track.
			if (savedInstanceState == null) {
				autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			}
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play is armed only for a fresh launch that did not come from a notification.
		if (savedInstanceState == null && !fromNotification) {
			autoPlay = true;
		}

		autoPlayPending = autoPlay;

		if (Radio99660_PlaylistManager.isLoadingOrExpanding(this)) {
			// A fresh launch still has to work out whether the refresh item is needed; after
			// recreation the saved flags are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio99660_track_types, R.array.Radio99660_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio99660_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Radio99660_track_types,
				R.array.Radio99660_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxFileAge;
				// A normal start passes a maximum age of 86400000 ms (24 hours); when a track info
				// dialog is being restored 0 is passed instead.
				if (!showingTrackInfo && !showTrackInfo) {
					maxFileAge = 86400000;
				} else {
					maxFileAge = 0;
				}
				loadPlaylist(maxFileAge);
			} else {
				// A playlist that needs no expansion is built here with its tracks and shown at
				// once, without a round trip through the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Radio99660/radio_playlist_5";
				expander = expander.addTracks(this,
							R.array.Radio99660_track_files, R.array.Radio99660_track_titles,
							R.array.Radio99660_track_descriptions, R.array.Radio99660_track_types);
				expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
				expander.shuffleMode = shuffleMode;
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();
				playlist = expander.build();
				updateRecyclerView();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display;
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		if (windowManager != null) {
			display = windowManager.getDefaultDisplay();
			if (display != null) {
				displayRotation = display.getRotation();
			}
		}

		// -1 means the toolbar theme color is used until onToolbarSwatchReady supplies one.
		applyToolbarTheme(-1);
	}

	/**
	 * Id 2 is the track info dialog and id 3 the progress dialog shown during a lookup. Closing
	 * dialog 2 by OK or cancel clears showingTrackInfo so it is not restored after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog progressDialog;
		Dialog dialog;
		switch (id) {

			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();

			case 3:
				progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the lookup and removes the dialog, so the next showDialog(3)
				// creates it again and onPrepareDialog starts a fresh lookup. With no task running
				// the listener does nothing.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}

					}
				});
				break;

			default:
				return super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * The share item is forced into the toolbar, and the refresh item is kept only when
	 * needRefreshAction is set; a spinner request made before the menu existed is applied here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshItem();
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
	 * A lookup still running is cancelled so it does not report to a destroyed activity.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Share prefers the service's now-playing text plus the current item's shareable URI, then
	 * describeItem of the playlist's current item, then the app name. The shuffle entries return
	 * false so super also receives them, and the repeat entries count as handled only when a
	 * playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int choice = item.getItemId();
		boolean handled = false;
		switch (choice) {
			case R.id.share:
				AudioItem nowPlaying;
				String details = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String detailsString = audioService.getNowPlayingText();
					if (detailsString != null && detailsString.length() > 0 &&
						!detailsString.equals(getString(R.string.no_track))) {
						details = getString(R.string.listening_to, detailsString);
					}

					nowPlaying = audioService.getCurrentItem();
					if (nowPlaying != null && nowPlaying.hasShareableUri()) {
						if (details.length() > 0) {
							details += " ";
						}

						details += nowPlaying.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					details = describeItem(playlist.getCurrentItem());
				}

				if (details.length() == 0) {
					details = getString(R.string.listening_to,
						AppUtils.getAppName(this, accentColor));
				}

				Intent sendIntent = new Intent("android.intent.action.SEND");
				sendIntent.setType("text/plain");
				sendIntent.putExtra("android.intent.extra.TEXT", details);
				startActivity(sendIntent);

				handled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}

				handled = true;
				break;

			case R.id.refresh:
				saveListState();
				loadExpandedPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.shuffle_mode_on:
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				handled = false;
				break;

			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				handled = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				handled = true;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// The list position is stored on every pause so restoreListScroll can return to it.
		saveListState();
		configChanging = false;
	}

	/**
	 * For dialog 2, each of artist, album, year, stream and description has a heading, line and
	 * text that are shown together only when the text is non-empty. For dialog 3, the pending item
	 * decides which lookup starts.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
						: getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}

					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}

					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}

					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}

					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}

					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}

					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}

					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}

					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}

					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}

					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}

					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}

					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}

					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the dialog is laid out; returning
							// skips nothing, since the description block is the last one.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}

					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}

					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				// Live streams query stream info unless the URL failed before, and a failed query
				// records the URL as bad.
				if (item.type.isLiveStream()) {
					if (isNewUrl(item.uri)) {
						pendingTrackItem = item;
						StreamInfoTask task = new StreamInfoTask(new Radio99660StreamInfoListener(this, item));
						trackInfoTask = task;
						task.execute(new String[] { item.uri });
						return;
					}

					showTrackInfo(item, TrackInfo2.empty());
					return;
				}

				pendingTrackItem = item;
				TrackInfoCallback callback = new Radio99660TrackInfoCallback(this, item);

				// Asset paths are joined with the playlist folder. Example: folder
				// "Radio99660/radio_playlist_5" and URI "a.mp3" give
				// "Radio99660/radio_playlist_5/a.mp3"; an empty or missing folder uses the URI
				// alone.
				if (item.isAsset()) {
					AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
					trackInfoTask = assetInfoTask;
					try {
						String path = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
						assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Radio99660ShowTrackInfoRunnable(this, item));
						}
						return;
					}
				}

				// Any item that is neither a live stream nor an asset is looked up remotely by its
				// URI.
				RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
				trackInfoTask = remoteInfoTask;
				remoteInfoTask.execute(new String[] { item.uri });
				return;
			}

			// With no pending item there is nothing to look up, so the progress dialog is removed
			// and a toast is shown.
			if (handler != null) {
				handler.post(new Radio99660ErrorRunnable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code equals the ringtone type given in setRingtoneWithPermission. A denied or
	 * empty result does nothing, and the pending fields are cleared on every path, including the
	 * default.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Reset the pending permission request
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Only an expandable playlist is refreshed here: EXPANDED re-expands from resources, SAVED
	 * reloads the file with the 86400000 ms age limit, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus playlistStatus = Radio99660_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				loadExpandedPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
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
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog scroll is read from the live view only while the track info dialog is showing;
	 * otherwise no value is written and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadUrl);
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds with the START action unless a binding exists or is pending, registers each receiver
	 * once, and syncs the UI with whatever service reference is already held.
	 */
	@Override
	public void onStart() {
		IntentFilter filter;
		super.onStart();

		streamMode = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.ixlevan.usanews.audio.action.START", null,
				this, AudioService.class);
			intent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, 1);
		}

		if (audioServiceReceiver == null) {
			filter = new IntentFilter("com.ixlevan.usanews.broadcast.STATE_CHANGED");
			filter.addAction("com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixlevan.usanews.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixlevan.usanews.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixlevan.usanews.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			filter = new IntentFilter("com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixlevan.usanews.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			filter = new IntentFilter("com.ixlevan.usanews.Radio99660.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixlevan.usanews.Radio99660.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixlevan.usanews.Radio99660.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixlevan.usanews.Radio99660.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixlevan.usanews.Radio99660.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		syncPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache pass, unbinds, stops the blink and unregisters the receivers. The cached title and
	 * seek bar views are cleared so they are looked up again, and the title refreshed, after the
	 * next start.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable &&
			!Radio99660_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// onServiceConnected starts blinking again after the next onStart binds.
		stopBlinking();

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshItem();
	}

	/**
	 * A background of -1 keeps the current colors; the text color is applied in either case.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// audio_main provides the controls stub, list and ad layout that onCreate looks up.
		setContentView(R.layout.audio_main);
	}


}
