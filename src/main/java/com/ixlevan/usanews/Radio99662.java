/*
 * An Android activity that lists a radio station's tracks in a RecyclerView and controls playback
 * by sending start-service intents to a bound AudioService. When the string-array resources
 * describe an expandable playlist, Radio99662_PlaylistManager loads, expands and saves it as JSON,
 * and reports back through local broadcasts that PlaylistManagerReceiver applies. Otherwise the
 * playlist is built directly in onCreate. AudioServiceReceiver turns playback broadcasts into UI
 * state: play/pause buttons, elapsed time, blinking while paused, and now-playing text. The
 * service binding and all three receivers are created in onStart and released in onStop, so
 * onServiceConnected re-syncs the UI on every return. Context-menu actions share tracks, show a
 * track-info dialog filled by background tasks, and set ringtones through a permission chain that
 * carries the request across system dialogs in two fields.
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
 * Implements the adapter's click and context-menu callbacks, so each row tap reaches onItemClick
 * and each long press reaches onCreateItemContextMenu with the row position.
 */
public class Radio99662 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean defaultEnabled = true;

	/**
	 * Name of the shared-preferences file that getPrefs uses for shuffle and repeat modes. The
	 * list scroll index and player state go instead to getPreferences(0), the activity's own
	 * preferences file.
	 */
	private static final String PREFERENCES = "com.ixlevan.usanews.AudioActivity";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Bundle keys written by onSaveInstanceState and read back in onCreate, so dialog and refresh
	 * state survive recreation.
	 */
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
	private static final String STATE_REFRESH_PROGRESS = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_STATUS_TEXT = "StatusText";

	/**
	 * These request codes go to requestPermissions and are also kept in permissionRequestCode. The
	 * result callback and requestRingtonePermission switch on them to choose the RingtoneManager
	 * type.
	 */
	private static final int PERMISSION_REQUEST_CODE_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_CODE_NOTIFICATION = 2;
	private static final int PERMISSION_REQUEST_CODE_ALARM = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches on it to resume
	 * the ringtone request.
	 */
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

	private int toolbarColor;
	private String statusText;

	/**
	 * The three receivers are registered through this local broadcast manager in onStart and
	 * unregistered in onStop; each is null while unregistered.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private CacheConnectionState cacheStatusListener;

	/**
	 * Cancelled and cleared in onStop if present.
	 */
	private PlaylistCacheTask cacheTask;
	/**
	 * Inflated in onCreateDialog for dialog 2, filled by onPrepareDialog, and read by
	 * onSaveInstanceState to capture the description scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Track-info values filled by fillTrackInfo, shown by onPrepareDialog, and saved in the
	 * instance state so the dialog can be rebuilt after rotation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. It is non-null while progress dialog 3 is pending and is
	 * saved in the state, so a recreated activity restarts the lookup.
	 */
	AudioItem pendingTrack;
	/**
	 * Running info task. Cancelling the progress dialog and onDestroy cancel it;
	 * showTrackInfoAsync clears it once a result arrives.
	 */
	TrackInfoTask pendingLoader;
	/**
	 * Last stream uri recorded for isNewBadHtml. While it equals a live item's uri, the
	 * stream-info lookup is skipped. volatile makes writes from any thread visible to the UI
	 * thread.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track resources must be expanded by the playlist manager. onCreate, onRestart
	 * and onStop then load, re-expand or save the playlist through the service instead of building
	 * it directly.
	 */
	private boolean playlistExpandable;
	/**
	 * Set on a fresh launch that did not come from a notification. The first of onServiceConnected
	 * or refreshPlaylistAdapter that finds both the service and the playlist ready consumes it,
	 * starting track 0.
	 */
	private boolean autoPlayPending;
	private boolean retainingConfig;


	/**
	 * String resource id of the app name, used as the share-text fallback. It is looked up once in
	 * onCreate when still -1.
	 */
	int stationId = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show refresh progress made before the menu item existed;
	 * onCreateOptionsMenu replays it.
	 */
	private boolean refreshProgressShown;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
	 * playlists.
	 */
	private boolean needRefresh;


	boolean showingTrackInfo;
	/**
	 * On connect, selects the shared cache file and merges this activity's own cache file into it.
	 * A disconnect clears the bound flag and the cache status listener.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name,
				final IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Radio99662_cache.dat");
			isCacheEnabled();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			cacheServiceBound = false;
			cacheStatusListener = null;
			isCacheEnabled();
		}
	};
	/**
	 * Tracks whether the cache service connection is currently live.
	 */
	private boolean cacheServiceBound;

	/**
	 * -1 means no ringtone request is pending. The type and track index must be remembered here
	 * because the permission and settings callbacks return only a request code.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;

	/**
	 * Static, so every instance shares one helper for the parent-reachability check.
	 */
	private static AndromoActivity.ActivityHelper parentLinkChecker = new AndromoActivity.ActivityHelper();

	private Playlist playlist;

	/**
	 * Replaced in onStart with the value from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Reused by showToast, so a new message replaces the visible one instead of queueing behind
	 * it.
	 */
	private Toast toast = null;

	/**
	 * Placeholder colours until applyThemeColor resolves the real theme and accent colours.
	 */
	private int themeColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;

	private TextView timeCurrentView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives. onStop unbinds if either is set, so a bind still in flight is released too.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * With these false, onCreateItemContextMenu never adds the ringtone, notification or alarm
	 * entries, and onContextItemSelected ignores those groups.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;
	/**
	 * Each tick flips the elapsed-time view between visible and invisible. The timer runs only
	 * while the service is paused on this playlist, and every stop path forces the view back to
	 * visible.
	 */
	private BlinkTimer blinkController

			= new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so posted runnables run on the
	 * UI thread. Dialog changes from task callbacks go through it.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" extra, read only on first creation; -1 means none.
	 * Whenever it is set, it takes priority over autoPlayPending.
	 */
	private int autoPlayTrack = -1;

	/**
	 * On connect, adopts or supplies the playlist, restores the UI and blinking state, and
	 * performs any pending autoplay.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name,
				final IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			isLiveStream();
			syncPlayerUi();
			// onStop stopped the blink timer, so resume it if the service is still paused on this
			// playlist.
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkController != null) {
						blinkController.start();
					}
				}
			}
			// If the service already holds a matching non-empty playlist, adopt its object so both
			// share one current index. If it holds none or an empty one, hand it ours. A different
			// non-empty playlist is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(isCacheEnabled());
						isCacheEnabled();
						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(isCacheEnabled());
				}
				isCacheEnabled();
				// Autoplay only starts when the service is stopped or paused on another playlist,
				// so reconnecting never interrupts current playback. Both flags are cleared either
				// way, so autoplay happens at most once.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped()
							|| (audioService.isPaused() && !isPlayingThisPlaylist())) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}else {
					if (autoPlayPending){
						if (audioService.isStopped()
								|| (audioService.isPaused() && !isPlayingThisPlaylist())) {
							playTrack(0);
						}
						autoPlayPending = false;
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Back from the write-settings screen. If writing is now allowed, continue with the
	 * storage-permission step for the remembered track; otherwise drop the pending request.
	 */
	@Override
	public void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		switch (requestCode) {
			case WRITE_SETTINGS_PERMISSION_REQUEST_CODE:
				if (canWriteSettings()) {
					if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
						requestRingtonePermission(permissionRequestCode,
								permissionTrackIndex);
					}
				} else {
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Reads the service position once a second and reschedules itself only while the service
	 * reports playing, so it stops by itself on pause or stop. A position of -1 shows "0:00".
	 */
	private final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int seek = audioService.getPosition();
					if (seek != -1) {
						seekBar.setProgress(seek);
						setCurrentTimeText(TimeFormatter.format(seek));
					} else {
						seekBar.setProgress(seek);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					isLiveStream();
					final int seek = audioService.getPosition();
					if (seek != -1) {
						setCurrentTimeText(TimeFormatter.format(seek));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	protected String getActivityTitleForAnalytics() {
		final String result = getString(R.string.Radio99662_activity_title);
		return result;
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
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Asks the shared helper whether a parent screen can be reached, using the "material" style
	 * key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentLinkChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}


	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(Radio99662.this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play, pause and stop always go through the service. Previous and next go through it only
	 * when it is playing this playlist; otherwise they just move the local selection and redraw
	 * the list.
	 */
	@Override
	public void onClick(final View v) {
		if (v != null) {
			final int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// The playlist is handed over before the intent is sent, so the play action
					// starts from this list at its current index, or 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					final Intent intent = new Intent(
							audioService.getPlayAction(), null, this,
							audioService.getClass());
					intent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX",
							(playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE",
							3);
					startService(intent);
					final String event = analyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(
							audioService.getPauseAction(), null, this,
							audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(
							audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(
							audioService.getPreviousAction(), null, this,
							audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.moveToPrevious();
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(
							audioService.getNextAction(), null, this,
							audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between the two modes. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS
				// and back to OFF, with a null mode treated as OFF.
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				if (playlist != null && playlist.repeatMode != null) {
					repeatMode = playlist.repeatMode;
				}
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * The group id carries the action and the item id carries the row position;
	 * onContextItemSelected decodes both. The track-info entry is added only when the row's item
	 * exists, and the ringtone entry also needs phone hardware.
	 */
	@Override
	public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			final AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && isPhoneCapable()) {
				menu.add(1, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dispatches on the group id, using the item id as the track position. Every listed group
	 * returns true even when its guard skips the work; an unknown group or id -1 goes to super.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int index = item.getItemId();
		if (index != -1) {
			final int type = item.getGroupId();
			switch (type) {
				case 1:
					if (ringtoneAllowed) {
						// On Android M and later, writing system settings must be granted first.
						// requestSettingsPermission detours through the settings screen, and
						// onActivityResult resumes from there.
						if (canWriteSettings()) {
							requestRingtonePermission(
									PERMISSION_REQUEST_CODE_RINGTONE,
									index);
						} else {
							requestSettingsPermission(
									PERMISSION_REQUEST_CODE_RINGTONE,
									index);
						}
					}
					break;
				case 2:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestRingtonePermission(
									PERMISSION_REQUEST_CODE_NOTIFICATION,
									index);
						} else {
							requestSettingsPermission(
									PERMISSION_REQUEST_CODE_NOTIFICATION,
									index);
						}
					}
					break;
				case 3:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestRingtonePermission(
									PERMISSION_REQUEST_CODE_ALARM,
									index);
						} else {
							requestSettingsPermission(
									PERMISSION_REQUEST_CODE_ALARM,
									index);
						}
					}
					break;
				case 4:
					if (shareAllowed) {
						Intent shareIntent = null;
						int errResourceId = 0;
						if (playlist != null) {
							AudioItem trackItem;
							trackItem = playlist.getItem(index);
							if (trackItem != null) {
								String text = describeTrack(trackItem);
								// A track with no title, details or uri yields "", so the share
								// text falls back to "listening to" plus the app name.
								if (text.length() == 0) {
									text = getString(
											R.string.listening_to,
											AppUtils.getAppName(this, stationId));
								}
								shareIntent = new Intent(
										Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								errResourceId = R.string.error_could_not_get_selected_item;
							}
						} else {
							errResourceId = R.string.error_no_playlist;
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						} else {
							Toast.makeText(this, errResourceId,
									Toast.LENGTH_LONG).show();
						}
					}
					break;
				case 6:
					if (playlist != null) {
						final AudioItem trackItem = playlist.getItem(index);
						if (trackItem != null) {
							pendingTrack = trackItem;
							// Shows progress dialog 3. Its onPrepareDialog starts the loader for
							// pendingTrack.
							showDialog(3);
						}
					}
					break;
				case 12:
					if (playlist != null) {
						final AudioItem trackItem = playlist.getItem(index);
						// Downloads only downloadable, non-live items. A bound cache service is
						// called directly; otherwise the DOWNLOAD intent starts the service with
						// autoplay off.
						if (trackItem != null && trackItem.isDownloadable()
								&& !trackItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile(trackItem.uri);
							} else {
								final Intent intent = new Intent(
										"com.ixlevan.usanews.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.ixlevan.usanews.extra.FROM_URI",
										trackItem.uri);
								intent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY",
										false);
								startService(intent);
							}
						}
					}
					break;
				case 13:
					if (playlist != null && audioCacheService != null) {
						final AudioItem trackItem = playlist.getItem(index);
						if (trackItem != null) {
							audioCacheService.cancelDownload(trackItem.uri);
						}
					}
					break;
				case 19:
					if (playlist != null) {
						final AudioItem trackItem = playlist.getItem(index);
						if (trackItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteFile(trackItem.uri);
							} else {
								final Intent intent = new Intent(
										"com.ixlevan.usanews.AudioCache.action.DELETE", null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.ixlevan.usanews.extra.FROM_URI",
										trackItem.uri);
								startService(intent);
							}
						}
					}
					break;
				// Download-then-play. A play intent for this track is wrapped in a PendingIntent,
				// together with a PendingIntent that reloads the playlist JSON. The cache service
				// fires the play intent once the download completes. Fresh RequestCodes values
				// keep the two PendingIntents from matching each other or earlier ones.
				case 11:
					if (playlist != null) {
						final AudioItem trackItem = playlist.getItem(index);
						final boolean invokeAudioService = trackItem != null
								&& trackItem.isDownloadable()
								&& !trackItem.type.isLiveStream();
						if (invokeAudioService) {
							final int requestCode = RequestCodes.next();
							Playlist currentPlaylist = playlist;
							final String title = trackItem.title;
							final Intent playIntent = new Intent(
									"com.ixlevan.usanews.audio.action.PLAY", null,
									this,
									AudioService.class);
							playIntent.putExtra(
									"com.ixlevan.usanews.extra.TRACK_INDEX",
									index);
							playIntent.putExtra(
									"com.ixlevan.usanews.extra.PLAYER_TYPE",
									3);
							if (currentPlaylist != null) {
								playIntent.putExtra(
										"com.ixlevan.usanews.extra.PLAYLIST_ID",
										currentPlaylist.id);
							}
							playIntent
									.putExtra("com.ixlevan.usanews.extra.PLAYLIST_MANAGER_PREFIX",
											Radio99662_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.ixlevan.usanews.extra.TITLE",
										title);
							}
							final Intent intent = Radio99662_PlaylistManager.createLoadIntent(
									this, "Radio99662_playlist.json");
							final PendingIntent pendingLoadIntent = PendingIntent
									.getService(this, RequestCodes.next(),
											intent, 0);
							playIntent.putExtra(
									"com.ixlevan.usanews.extra.PLAYLIST_LOAD_INTENT",
									pendingLoadIntent);
							final PendingIntent pendingPlayIntent = PendingIntent
									.getService(this, requestCode,
											playIntent, 0);
							if (pendingPlayIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.queueDownload(trackItem.uri, false,
											true, pendingPlayIntent);
								} else {
									final Intent downloadIntent = new Intent(
											"com.ixlevan.usanews.AudioCache.action.DOWNLOAD", null,
											Radio99662.this.getApplicationContext(),
											AudioCacheService.class);
									downloadIntent.putExtra(
											"com.ixlevan.usanews.extra.FROM_URI",
											trackItem.uri);
									downloadIntent.putExtra(
											"com.ixlevan.usanews.extra.AUTOPLAY", true);
									downloadIntent
											.putExtra(
													"com.ixlevan.usanews.extra.AUTOPLAY_INTENT",
													pendingPlayIntent);
									startService(downloadIntent);
								}
								analyticsEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(
										this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 14:
				case 15:
					playTrack(index);
					analyticsEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause and stop act only when the row is the service's current track on this same
				// playlist; other rows are ignored.
				case 16:
					if (audioService != null) {
						if (playlist != null) {
							final boolean match = playlist.isSamePlaylist(audioService
									.getPlaylist()) && playlist.isCurrentIndex(index);
							if (match) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								final Intent intent = new Intent(
										audioService.getPauseAction(), null,
										this, audioService.getClass());
								startService(intent);
							}
						}
					}
					break;
				case 17:
					if (audioService != null) {
						if (playlist != null) {
							final boolean match = playlist.isSamePlaylist(audioService
									.getPlaylist()) && playlist.isCurrentIndex(index);
							if (match) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								final Intent intent = new Intent(
										audioService.getStopAction(), null,
										this, audioService.getClass());
								startService(intent);
							}
						}
					}
					break;
				// Resets a track's saved progress to 0. If it is the track now playing, playback
				// is stopped first. Other tracks are reset only when the cache service is bound,
				// and the list redraws only if a reset happened.
				case 18:
					if (audioService != null) {
						if (playlist != null) {
							boolean reset = false;
							final boolean match = playlist.isSamePlaylist(audioService
									.getPlaylist()) && playlist.isCurrentIndex(index);
							if (match) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								audioService.stopPlayback();
								if (audioCacheService != null) {
									audioCacheService.setProgress(
											playlist.getUri(index),
											0);
								}
								reset = true;
							} else {
								if (audioCacheService != null) {
									audioCacheService.setProgress(
											playlist.getUri(index),
											0);
									reset = true;
								}
							}
							if (reset) {
								final RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Builds "title (album, artist, year)" from the non-empty parts. Example: title "Song", album
	 * "A", no artist, year "1999" gives "Song (A, 1999)", and a remote item adds " " and its uri.
	 * With no title, only the uri is used. Non-empty text is wrapped in listening_to; otherwise an
	 * empty string is returned.
	 */
	private String describeTrack(AudioItem item) {
		String text = "";
		if (item != null) {
			final String title = item.title;
			final boolean hasTitle = title != null
					&& title.length() > 0;
			if (hasTitle) {
				text = title;
				final String album = item.album;
				final String artist = item.artist;
				final String year = item.year;
				final boolean hasAlbum = album != null
						&& album.length() > 0;
				final boolean hasArtist = artist != null
						&& artist.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					text += " (";
					if (hasAlbum) {
						text += album;
						if (hasArtist) {
							text += ", " + artist;
							if (hasYear) {
								text += ", " + year;
							}
						} else {
							if (hasYear) {
								text += ", " + year;
							}
						}
					} else {
						if (hasArtist) {
							text += artist;
							if (hasYear) {
								text += ", " + year;
							}
						} else {
							if (hasYear) {
								text += year;
							}
						}
					}
					text += ")";
				}
				if (item.hasShareableUri()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				final String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					text = item.uri;
				}
			}
		}
		return text.length() == 0 ? "" : getString(R.string.listening_to, text);
	}

	/**
	 * Negative positions are ignored.
	 */
	@Override
	public void onItemClick(final int position) {
		if (position >= 0) {
			playTrack(position);
			final String event = analyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * The order matters. The controls stub is inflated before the buttons are looked up. Saved
	 * state is restored before the playlist decision reads showingTrackInfo and the pending track.
	 * Autoplay flags are set before any playlist can arrive.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio99662_activity_title);
		final int gone = View.GONE;
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated controls keep the id from their own layout.
			stub.setInflatedId(-1);
			final View stub_object = stub.inflate();
			if (stub_object == null) {
				stub.setVisibility(gone);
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
		if (stationId == -1) {
			stationId = AppUtils.getAppNameResId(this);
		}
		boolean getTrackInfo = false;
		// Restores dialog, status and refresh flags. A saved pendingTrack means the info lookup
		// was still running and must be restarted.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean(Radio99662.STATE_SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState
					.getString(STATE_LAST_BAD_HTML);
			pendingTrack = savedInstanceState
					.getParcelable(Radio99662.STATE_GETTING_TRACK_INFO);
			if (pendingTrack != null) {
				getTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState
					.getString(Radio99662.STATE_TRACK_INFO_TITLE);
			this.trackInfoAlbum = savedInstanceState
					.getString(Radio99662.STATE_TRACK_INFO_ALBUM);
			this.trackInfoArtist = savedInstanceState
					.getString(Radio99662.STATE_TRACK_INFO_ARTIST);
			this.trackInfoYear = savedInstanceState
					.getString(Radio99662.STATE_TRACK_INFO_YEAR);
			this.trackInfoShoutcast = savedInstanceState
					.getString(Radio99662.STATE_TRACK_INFO_SHOUTCAST);
			this.trackInfoDescription = savedInstanceState
					.getString(Radio99662.STATE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState
					.getInt(Radio99662.STATE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState
					.getString(Radio99662.STATE_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshProgressShown = savedInstanceState
					.getBoolean(Radio99662.STATE_REFRESH_PROGRESS);
			needRefresh = savedInstanceState
					.getBoolean(Radio99662.STATE_NEED_REFRESH);
			playlistExpandable = savedInstanceState
					.getBoolean(Radio99662.STATE_PLAYLIST_EXPANDABLE);
		}
		final Intent intent = this.getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// Only a fresh launch reads the autoplay extra, so recreation after rotation does not
			// start the track again.
			if (savedInstanceState == null) {
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			}
			fromNotification = intent
					.getBooleanExtra("fromNotification", false);
		}
		// Launching from the launcher gives true. Opening from the notification or recreating the
		// activity gives false, so playback already underway is left alone.
		autoPlayPending = savedInstanceState == null && !fromNotification;
		// When the manager is idle, an expandable playlist is requested from the JSON file with a
		// one-day maximum age (86400000 ms), or with 0 when track info is shown or pending. A
		// plain playlist is built here at once.
		if (! Radio99662_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio99662_track_types,
					R.array.Radio99662_track_files);
			if (playlistExpandable) {
				if (showingTrackInfo || getTrackInfo) {
					loadPlaylist(0);
				} else {
					loadPlaylist(86400000);
				}
				needRefresh = true;
			} else {
				// The folder, modes and id match those in expandPlaylist, so both paths give
				// playlists with the same id and assets folder.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
						this);
				expander.folder = "Radio99662/radio_playlist_7";
				final Playlist.PlaylistExpander loaded = expander.addTracks(this,
						R.array.Radio99662_track_files,
						R.array.Radio99662_track_titles,
						R.array.Radio99662_track_descriptions,
						R.array.Radio99662_track_types);
				loaded.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				loaded.shuffleMode = shuffleMode;
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.id = this.getClass().getName();
				playlist = loaded.build();
				refreshPlaylistAdapter();
			}
		} else {
			// A load is already running, so the playlist will arrive by broadcast. Flags are
			// computed only on a fresh start, and refresh progress is shown while expansion
			// continues.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio99662_track_types,
						R.array.Radio99662_track_files);
				needRefresh = playlistExpandable;
			}
			final boolean expanding = Radio99662_PlaylistManager.isExpanding(this);
			if (expanding) {
				showRefreshMenu();
			}
		}
		// Lets the hardware volume keys adjust music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(Radio99662.this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// 0xffffffff is the sentinel that tells applyThemeColor to resolve the colour from the
		// toolbar theme.
		applyThemeColor(0xffffffff);
	}

	/**
	 * Dialog 2 shows track info and dialog 3 shows lookup progress. Closing dialog 2 clears
	 * showingTrackInfo, so it is not reopened after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		switch (id) {
			case 2:
				final LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(
						R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new android.content.DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											final DialogInterface dialog,
											final int which) {
										showingTrackInfo = false;
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(
									final DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			case 3:
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(
									final DialogInterface dialog) {
								// Cancels the running lookup and removes the dialog, so the next
								// showDialog(3) builds a fresh one.
								if (pendingLoader != null) {
									pendingLoader.cancel(true);
									pendingLoader = null;
									pendingTrack = null;
									removeDialog(3);
								}
							}
						});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Dialog 2: each optional section (artist, album, year, stream stats, description) shows its
	 * heading, separator and text only when its value is non-empty. Dialog 3 starts the background
	 * lookup.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView
							.findViewById(R.id.title_text);
					if (titleText != null) {
						final String titleValue = trackInfoTitle != null
								&& trackInfoTitle.length() > 0 ? trackInfoTitle
								: getString(R.string.track_has_no_title);
						titleText.setText(titleValue);
					}
					View artistHeaderView = trackInfoView
							.findViewById(R.id.artist_heading);
					View artistSeparatorView = trackInfoView
							.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView
							.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeaderView != null) {
							artistHeaderView.setVisibility(View.VISIBLE);
						}
						if (artistSeparatorView != null) {
							artistSeparatorView.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeaderView != null) {
							artistHeaderView.setVisibility(View.GONE);
						}
						if (artistSeparatorView != null) {
							artistSeparatorView.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					View albumHeaderView = trackInfoView
							.findViewById(R.id.album_heading);
					View albumSeparatorView = trackInfoView
							.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView
							.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeaderView != null) {
							albumHeaderView.setVisibility(View.VISIBLE);
						}
						if (albumSeparatorView != null) {
							albumSeparatorView.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeaderView != null) {
							albumHeaderView.setVisibility(View.GONE);
						}
						if (albumSeparatorView != null) {
							albumSeparatorView.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					View yearHeaderView = trackInfoView
							.findViewById(R.id.year_heading);
					View yearSeparatorView = trackInfoView
							.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView
							.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeaderView != null) {
							yearHeaderView.setVisibility(View.VISIBLE);
						}
						if (yearSeparatorView != null) {
							yearSeparatorView.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeaderView != null) {
							yearHeaderView.setVisibility(View.GONE);
						}
						if (yearSeparatorView != null) {
							yearSeparatorView.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					View shoutcastHeaderView = trackInfoView
							.findViewById(R.id.shoutcast_heading);
					View shoutcastSeparatorView = trackInfoView
							.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView
							.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null
							&& trackInfoShoutcast.length() > 0) {
						if (shoutcastHeaderView != null) {
							shoutcastHeaderView.setVisibility(View.VISIBLE);
						}
						if (shoutcastSeparatorView != null) {
							shoutcastSeparatorView
									.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeaderView != null) {
							shoutcastHeaderView.setVisibility(View.GONE);
						}
						if (shoutcastSeparatorView != null) {
							shoutcastSeparatorView.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					View descriptionHeaderView = trackInfoView
							.findViewById(R.id.description_heading);
					View descriptionSeparatorView = trackInfoView
							.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView
							.findViewById(R.id.description_text);
					if (trackInfoDescription != null
							&& trackInfoDescription.length() > 0) {
						if (descriptionHeaderView != null) {
							descriptionHeaderView.setVisibility(View.VISIBLE);
						}
						if (descriptionSeparatorView != null) {
							descriptionSeparatorView
									.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView
									.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the new text has been laid out;
								// scrolling earlier could be clamped to the old content height.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeaderView != null) {
							descriptionHeaderView.setVisibility(View.GONE);
						}
						if (descriptionSeparatorView != null) {
							descriptionSeparatorView.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3:
				final AudioItem item = pendingTrack;
				if (null != item) {
					// A live stream is queried for stream info only when its uri differs from
					// lastBadHtml; otherwise empty info is shown at once. Other items are read
					// from an asset or a remote uri.
					if (item.type.isLiveStream()) {
						if (isNewBadHtml(item.uri)) {
							pendingTrack = item;
							final StreamInfoTask.Listener streamListener = new Radio99662StreamInfoListener(this, item);
							final StreamInfoTask streamTask = new StreamInfoTask(
									streamListener);
							pendingLoader = streamTask;
							streamTask.execute(item.uri);
						} else {
							showTrackInfoAsync(item, TrackInfo2.empty());
						}
					} else {
						pendingTrack = item;
						final TrackInfoCallback itemListener = new Radio99662TrackInfoCallback(this, item);
						if (item.isAsset()) {
							final AssetInfoTask assetTask = new AssetInfoTask(
									itemListener);
							pendingLoader = assetTask;
							try {
								String uri = item.uri;
								// Asset tracks live under the playlist's folder when one is
								// set. Example: folder "music" and uri "a.mp3" open "music/a.mp3".
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder)) {
									uri = folder + "/" + uri;
								}
								final AssetFileDescriptor afd = getAssets()
										.openFd(uri);
								assetTask.execute(afd);
							} catch (final IOException e) {
								e.printStackTrace();
								pendingLoader = null;
								pendingTrack = null;
								if (handler != null) {
									handler.post(new Radio99662ShowTrackInfoRunnable(this, item));
								}
							}
						} else {
							final RemoteInfoTask remoteTask = new RemoteInfoTask(
									itemListener);
							pendingLoader = remoteTask;
							remoteTask
									.execute(item.uri);
						}
					}
				} else {
					// pendingTrack is null here, for example after a restore with nothing in
					// flight. Removal and the toast are posted because the dialog is still being prepared.
					if (handler != null) {
						handler.post(new Radio99662ErrorRunnable(this));
					}
				}
				break;
		}
	}

	/**
	 * Share is promoted to an always-visible action. The refresh item is kept only when
	 * needRefresh is set, and a progress request made before the menu existed is replayed here.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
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
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressShown) {
				showRefreshMenu();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancels the running lookup and drops the pending track and service reference before the
	 * activity goes away.
	 */
	@Override
	public void onDestroy() {
		if (pendingLoader != null) {
			pendingLoader.cancel(true);
			pendingLoader = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * The share text comes from the service's now-playing text, unless it is the no_track
	 * placeholder, plus a shareable uri. Without a service track it comes from the playlist's
	 * current item, and the app name is the last resort. Example: title "Song X" with a shareable
	 * uri gives the listening_to text for "Song X", a space, then the uri.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		final int id = item.getItemId();
		switch (id) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(
							audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before expansion replaces the adapter contents, so
				// refreshPlaylistAdapter can restore it.
				saveListState();
				expandPlaylist();
				final String event = analyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.share:
				String shareText = "";
				if (audioService != null
						&& audioService.hasCurrentTrack()) {
					final String title = audioService.getNowPlayingText();
					boolean hasTitle = title != null
							&& title.length() > 0;
					if (hasTitle == true
							&& title.equals(getString(R.string.no_track))) {
						hasTitle = false;
					}
					if (hasTitle) {
						shareText = getString(R.string.listening_to, title);
					}
					final AudioItem trackItem = audioService.getCurrentItem();
					if (trackItem != null && trackItem.hasShareableUri()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += trackItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = describeTrack(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to,
							AppUtils.getAppName(this, stationId));
				}
				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			// The shuffle cases leave handled false, so super.onOptionsItemSelected also receives
			// them.
			case R.id.shuffle_mode_on:
				final Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.shuffle_mode_off:
				final Playlist.ShuffleMode shuffleModeOff = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleModeOff, null);
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll position and playlist state each time the activity leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		retainingConfig = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * A grant sets the remembered track as the matching sound type. The pending fields are cleared
	 * whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode,
			final String[] permissions, final int[] results) {
		switch (requestCode) {
			case PERMISSION_REQUEST_CODE_RINGTONE:
				if (results.length > 0
						&& results[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOfType(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSION_REQUEST_CODE_NOTIFICATION:
				if (results.length > 0
						&& results[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOfType(permissionTrackIndex,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSION_REQUEST_CODE_ALARM:
				if (results.length > 0
						&& results[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOfType(permissionTrackIndex,
							RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, results);
				break;
		}
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * When returning to an expandable playlist, an EXPANDED status re-runs expansion and a SAVED
	 * status reloads the file with a one-day maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			final PlaylistStatus status = Radio99662_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000);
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is read from the live dialog only while it is showing; otherwise the last
	 * stored offset is kept in memory.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrack != null) {
			outState.putParcelable(Radio99662.STATE_GETTING_TRACK_INFO,
					pendingTrack);
		}
		outState.putString(Radio99662.STATE_LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(Radio99662.STATE_SHOWING_TRACK_INFO,
				showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView
					.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(Radio99662.STATE_TRACK_INFO_SCROLL_Y,
						trackInfoScrollY);
			}
		}
		outState.putString(Radio99662.STATE_TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(Radio99662.STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(Radio99662.STATE_TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(Radio99662.STATE_TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(Radio99662.STATE_TRACK_INFO_SHOUTCAST,
				trackInfoShoutcast);
		outState.putString(Radio99662.STATE_TRACK_INFO_DESCRIPTION,
				trackInfoDescription);
		outState.putBoolean(Radio99662.STATE_REFRESH_PROGRESS,
				refreshProgressShown);
		outState.putBoolean(Radio99662.STATE_NEED_REFRESH, needRefresh);
		outState.putBoolean(Radio99662.STATE_PLAYLIST_EXPANDABLE,
				playlistExpandable);
		outState.putString(Radio99662.STATE_STATUS_TEXT, statusText);
	}

	/**
	 * Binds with the START action and player type 3. Each receiver is registered only while its
	 * field is null, so repeated starts never register twice; onStop clears the fields.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.ixlevan.usanews.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE",
					3);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"com.ixlevan.usanews.broadcast.STATE_CHANGED");
			filter.addAction("com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixlevan.usanews.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixlevan.usanews.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixlevan.usanews.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver,
						filter);
			}
		}

		if (ringtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixlevan.usanews.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(
						ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			final IntentFilter filter = new IntentFilter(
					"com.ixlevan.usanews.Radio99662.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixlevan.usanews.Radio99662.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixlevan.usanews.Radio99662.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixlevan.usanews.Radio99662.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixlevan.usanews.Radio99662.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(
						playlistReceiver, filter);
			}
		}
		syncPlayerUi();
	}

	/**
	 * Releases everything onStart acquired. An expandable playlist is saved unless the manager is
	 * already saving or expanding. trackTitleView is cleared so the next syncPlayerUi re-reads the
	 * now-playing title.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Radio99662_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistToFile();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// onServiceConnected starts blinking again after the next onStart() binds.
		if (blinkController != null && timeCurrentView != null) {
			blinkController.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshMenu();
	}

	/**
	 * A status-bar colour of 0xffffffff means no swatch colour, so the controls bar keeps its
	 * colour; the content colour is applied either way.
	 */
	@Override
	protected void onToolbarSwatchReady(final int statusBarColor,
			final int contentColor) {
		if (statusBarColor != 0xffffffff) {
			this.toolbarColor = statusBarColor;
			final LinearLayout controls_bar = (LinearLayout) findViewById(R.id.music_controls);
			if (controls_bar != null) {
				controls_bar.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(contentColor);
	}

	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Evaluates to "radio_event".
	 */
	private static String analyticsEventName() {
		final String event = ("Radio").toLowerCase() + "_event";
		return event;
	}

	// Fixed feature switches of this player variant.
	private static boolean isSeekable() {
		return false;
	}

	private static boolean isLiveStream() {
		return true;
	}

	private static boolean showNowPlayingText() {
		return true;
	}

	private static boolean isCacheEnabled() {
		return false;
	}

	private static Playlist.RepeatMode defaultRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * With the 0xffffffff sentinel, the primary colour is resolved from the toolbar theme
	 * attribute, and the previous colour stays if the theme cannot be resolved. Any other value is
	 * used as given. The play, pause and stop icons are tinted with SRC_IN, and the title and time
	 * text are coloured to match.
	 */
	private void applyThemeColor(int themeColor) {
		if (themeColor == 0xffffffff) {
			int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (theme != 0) {
				themeColor = ThemeUtils.getPrimaryColor(this, theme);
				this.themeColor = themeColor;
			}
		} else {
			this.themeColor = themeColor;
		}
		this.accentColor = this.themeColor;
		int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (theme != 0) {
			this.accentColor = ThemeUtils.getAccentColor(this, theme,
					this.themeColor);
		}
		final ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(this.themeColor,
					PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(this.themeColor,
					PorterDuff.Mode.SRC_IN);
		}
		final TextView trackTitmeText = (TextView) findViewById(R.id.track_title);
		if (trackTitmeText != null) {
			trackTitmeText.setTextColor(this.themeColor);
		}

		final TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(this.themeColor);
		}

		final ImageView stopImage = (ImageView) findViewById(R.id.stop);
		if (stopImage != null) {
			stopImage.setColorFilter(this.themeColor,
					PorterDuff.Mode.SRC_IN);
		}

	}

	/**
	 * Before Android M, apps could write system settings without a runtime grant, so this returns
	 * true there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Seeds the manager with a playlist that carries only folder, modes and id, then asks it to
	 * build tracks from the resource arrays and save the result. The progress shown here is hidden
	 * by PLAYLIST_EXPANDED or ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent(
				"com.ixlevan.usanews.Radio99662.PlaylistManager.action.EXPAND", null,
				getApplicationContext(),
				Radio99662_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
				this);
		expander.folder = "Radio99662/radio_playlist_7";
		expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = this.getClass().getName();
		Radio99662_PlaylistManager.setLoadedPlaylist(expander.build());
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio99662_track_files);
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio99662_track_titles);
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio99662_track_descriptions);
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio99662_track_types);
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME",
				"Radio99662_playlist.json");
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshMenu();
	}

	private static boolean isExternalStorageMounted() {
		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		if ("mounted".equals(Environment.getExternalStorageState())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A missing telephony service counts as phone-capable; only PHONE_TYPE_NONE returns false.
	 */
	private boolean isPhoneCapable() {
		final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager == null
				|| manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			return true;
		} else {
			return false;
		}
	}

	private boolean isPlayingThisPlaylist() {
		boolean match = audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
		return match;
	}

	/**
	 * Returns false for a null uri and for the uri last recorded in lastBadHtml; any other uri
	 * returns true.
	 */
	private boolean isNewBadHtml(String newBadHtml) {
		return newBadHtml != null
				&& !newBadHtml.equals(lastBadHtml);
	}

	/**
	 * True only when the cache service is bound and the named file exists at the path it reports.
	 */
	private boolean isCachedFilePresent(final String fileName) {
		return audioCacheService != null && fileName != null
				&& fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * The manager reads the named JSON file if it is no older than maxAgeMillis, and answers with
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(final long maxAgeMillis) {
		final Intent intent = new Intent(
				"com.ixlevan.usanews.Radio99662.PlaylistManager.action.LOAD", null, this,
				Radio99662_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME",
				"Radio99662_playlist.json");
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	private SharedPreferences getPrefs() {
		final SharedPreferences prefs = getSharedPreferences(PREFERENCES, 0);
		return prefs;
	}

	/**
	 * Returns the stored shuffle mode; without one, the playlist's or the service's mode.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		// A stored name that matches no ShuffleMode makes valueOf throw. Without a stored name,
		// the fallbacks are the playlist's mode, then the service's mode, then SEQUENTIAL.
		Playlist.ShuffleMode shuffleMode = null;
		final String storedMode = getPrefs().getString(PREF_PLAYLIST_MODE, null);
		if (storedMode != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	/**
	 * Collapses the refresh action view and clears any pending request to show progress.
	 */
	private void hideRefreshMenu() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshProgressShown = false;
	}

	/**
	 * Creates the adapter on first use, otherwise swaps in the new playlist, then restores the
	 * scroll position. Pending autoplay is consumed here only when the service is already bound;
	 * otherwise onServiceConnected does it.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null){
			return;
		}
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist,
                    R.layout.audio_list_row_radio99662));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
		restoreListIndex();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (!autoPlayPending) {
				return;
			} else {

				final boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Scrolls to the row saved by saveListState, or to row 0 if none was saved.
	 */
	private void restoreListIndex() {
		final SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			final int index = prefs.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when no row is fully visible (-1), plus the
	 * playlist's player state and current index. commit writes synchronously.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			index = index == -1 ? 0 : index;

			final SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PREF_LIST_INDEX, index);
					if (playlist != null) {
						editor.putString(PREF_PLAYER_STATE,
								playlist.playerState.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	// Hands the given playlist to the audio service, keeping the service's current track selected.
	private void syncServicePlaylist(final Playlist newPlaylist) {
		// Example: the service plays item X at index 5 of playlist A, and new playlist B has the
		// same id with X at index 2; B's current index becomes 2. If the service holds our own
		// playlist object, the index is kept. A service playlist that is neither ours nor the same
		// id leaves everything unchanged.
		if (audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.equals((Object) playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int start = servicePlaylist.getCurrentIndex();
					if (start == -1 || !AudioItem.areSame(servicePlaylist.getItem(start),
							audioService.getCurrentItem())) {
						final AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							start = newPlaylist.indexOf(item);
							if (start == -1) {
								start = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							start = -1;
						}
					}
					if (newPlaylist.isValidIndex(start)) {
						newPlaylist.setCurrentIndex(start);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * The item is looked up through the adapter, so nothing plays until the adapter exists. If the
	 * service is not bound, the play intent is also used to bind, and onServiceConnected refreshes
	 * the UI.
	 */
	private void playTrack(final int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem trackItem = adapter != null ? (AudioItem) adapter
				.getItem(index) : null;
		if (trackItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			final Intent intent = new Intent(
					audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached view makes syncPlayerUi re-read the new now-playing title.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection,
						BIND_AUTO_CREATE);
			} else {
				syncPlayerUi();
			}
		}
	}

	/**
	 * Checks external storage write permission. If a rationale is needed, a dialog asks first, and
	 * OK issues the request. A grant already held sets the sound at once and clears the pending
	 * fields.
	 */
	private void requestRingtonePermission(final int type, final int index) {
		permissionRequestCode = type;
		permissionTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat
					.shouldShowRequestPermissionRationale(
							this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
							final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat
										.requestPermissions(
												Radio99662.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);
								break;
							default:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
						}
					}
				};

				final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				};

				final String message = Radio99662.this
						.getString(R.string.file_save_permission_request);
				showPermissionDialog(message, clickListener,
						cancelListener);
				return;
			}
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
		} else {
			switch (type) {
				case PERMISSION_REQUEST_CODE_RINGTONE:
					setRingtoneOfType(index,
							RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_REQUEST_CODE_NOTIFICATION:
					setRingtoneOfType(index,
							RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_REQUEST_CODE_ALARM:
					setRingtoneOfType(index,
							RingtoneManager.TYPE_ALARM);
					break;
			}
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	/**
	 * Explains the need to write system settings, then opens the write-settings screen for this
	 * package. Cancel or back clears the pending request.
	 */
	private void requestSettingsPermission(final int type, final int index) {
		permissionRequestCode = type;
		permissionTrackIndex = index;
		final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						final Intent settingsIntent = new Intent(
								Settings.ACTION_MANAGE_WRITE_SETTINGS);
						settingsIntent.setData(Uri.parse("package:com.ixlevan.usanews"));
						startActivityForResult(settingsIntent,
								WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
						break;
					default:
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
						break;
				}
			}
		};
		final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog) {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		};
		String message = Radio99662.this
				.getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, clickListener, cancelListener);
	}

	/**
	 * The manager takes the playlist from its static holder, so it is placed there before the SAVE
	 * intent is sent.
	 */
	private void savePlaylistToFile() {
		Intent intent;
		intent = new Intent("com.ixlevan.usanews.Radio99662.PlaylistManager.action.SAVE",
				null, this, Radio99662_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99662_playlist.json");
		Radio99662_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Applies the mode to the service and the local playlist and persists its name. Callers pass
	 * null to skip the toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode,
			final String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * The same mode is written to both the local and the service playlist objects, since they may
	 * be different instances.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode,
			String shuffleToastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		if (shuffleToastMessage != null && shuffleToastMessage.length() > 0) {
			showToast(shuffleToastMessage);
		}
	}

	/**
	 * Refuses when external storage is not mounted, when the index is invalid, for live streams,
	 * and for the ringtone type on devices without phone hardware. Otherwise SetRingtoneService
	 * does the work, and its result is broadcast to SetRingtoneReceiver.
	 */
	private void setRingtoneOfType(final int index, final int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem trackItem;
				if (playlist.isValidIndex(index)) {
					trackItem = playlist.getItem(index);
				} else {
					trackItem = null;
				}
				if (trackItem != null) {
					if (trackItem.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										ringtoneTypeName(type)), Toast.LENGTH_LONG)
								.show();
					} else {
						final boolean phoneCapable = isPhoneCapable();
						if (!phoneCapable
								&& type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(
									this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							final Intent intent = new Intent(this,
									SetRingtoneService.class);
							intent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_ITEM",
									trackItem);
							intent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra("com.ixlevan.usanews.SetRingtoneService.RINGTONE_TYPE",
									type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			final String typeName = ringtoneTypeName(type);
			Toast.makeText(this,
					getString(
							R.string.unable_to_set_no_external_storage,
							typeName), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the ringtone, notification and alarm types are valid; any other value throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(final int type) {
		int resourceId = 0;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException(
						"Invalid type: " + String.valueOf(type));
		}
		return getString(resourceId);
	}

	private void setCurrentTimeText(final String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * statusText is stored even when the view is missing, so onSaveInstanceState keeps the latest
	 * status.
	 */
	private void setTrackTitle(final String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument.
	 */
	private void showPermissionDialog(final String message,
			final DialogInterface.OnClickListener clickListener,
			final DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * If the menu has not been created yet, the request is remembered in refreshProgressShown for
	 * onCreateOptionsMenu to replay.
	 */
	private void showRefreshMenu() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshProgressShown = false;
		} else {
			refreshProgressShown = true;
		}
	}

	private void showToast(final String text) {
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
	 * info is compared by reference with the shared empty instance. Real info gives a title
	 * followed by two line separators and the stream description, plus lines for online state,
	 * listeners, peak, maximum and bitrate. Artist, album and year are blanked, so those sections
	 * hide.
	 */
	private void fillTrackInfo(final AudioItem item, final TrackInfo2 info) {
		String shoutcast;
		if (info != null && info != TrackInfo2.empty()) {
			final String LF = System
					.getProperty("line.separator");
			trackInfoTitle = info.getDescription().length() > 0 ? item.title
					+ LF + LF + info.getDescription() : item.title;
			String off = Radio99662.this
					.getString(info.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline);
			shoutcast = off + LF
					+ Radio99662.this.getString(
							R.string.metadata_current_listeners,
							info.currentListeners, info.uniqueListeners) +
					LF + Radio99662.this.getString(
							R.string.metadata_peak_listeners,
							info.peakListeners) +
					LF + Radio99662.this.getString(
							R.string.metadata_max_listeners,
							info.maxListeners) +
					LF + Radio99662.this.getString(
							R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Callable from loader callbacks. Pending state is cleared at once, while the dialog work is
	 * posted to the UI thread: remove the progress dialog, fill the fields, reset the scroll and
	 * show dialog 2.
	 */
	void showTrackInfoAsync(final AudioItem item, final TrackInfo2 info) {
		pendingLoader = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					final int DIALOG_TRACK_INFO = 2;
					Radio99662.this.removeDialog(3);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Does nothing unless the service is playing this playlist. The title is refreshed only when
	 * the view reference was cleared, and the position updater is scheduled while playing.
	 */
	private void syncPlayerUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					final String trackTitle = audioService.getNowPlayingText();
					setTrackTitle(trackTitle);
				}
				final int seek = audioService.getPosition();
				final String seekText
						= (seek != -1) ? TimeFormatter.format(seek) : "0:00";
				setCurrentTimeText(seekText);
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			final boolean isPlaying = audioService.isPlaying();
			updatePlayPauseButtons(isPlaying);
		}
	}

	private void updatePlayPauseButtons(final boolean isPlaying) {
		// The pause button shows only while the service plays this playlist; in every other case
		// the play button shows.
		final boolean needsPlayingChange = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (needsPlayingChange) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (needsPlayingChange) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Applies playlist-manager results. LOADED and EXPANDED adopt the manager's playlist with the
	 * default repeat mode and the stored shuffle mode. NOT_LOADED falls back to expansion. An
	 * ERROR carrying ERROR_EXPANDING hides the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			boolean wasPlaying = false;
			final String action = intent.getAction();
			if ("com.ixlevan.usanews.Radio99662.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// The service counts as playing ours when it holds no playlist or a matching one;
				// only then is the adopted playlist pushed to it.
				wasPlaying
						= (audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist)));
				final Playlist.RepeatMode repeatMode = defaultRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				final Playlist loadedPlaylist = Radio99662_PlaylistManager
						.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					// A freshly loaded playlist is written straight back to the file.
					savePlaylistToFile();
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isSeekable();
					isLiveStream();
					syncPlayerUi();
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkController != null) {
								blinkController.start();
							}
						}
					}
					isCacheEnabled();
				}

				return;
			}else if ("com.ixlevan.usanews.Radio99662.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
				return;
			} else if ("com.ixlevan.usanews.Radio99662.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				wasPlaying
						= (audioService != null
						&& (audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist(playlist)));
				final Playlist.RepeatMode repeatMode = defaultRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				final Playlist loadedPlaylist = Radio99662_PlaylistManager
						.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isCacheEnabled();
				}
				hideRefreshMenu();
			} else if ("com.ixlevan.usanews.Radio99662.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				final String statusText = intent
						.getStringExtra("com.ixlevan.usanews.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// An unknown status name makes valueOf throw.
					final PlaylistStatus status = PlaylistStatus
							.valueOf(statusText);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshMenu();
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {

			final String action = intent.getAction();
			if ("com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
			} else if ("com.ixlevan.usanews.SetRingtoneService.ERROR"
					.equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			isCacheEnabled();
		}
	}

	/**
	 * Ignores every broadcast unless the service is playing this playlist. STATE_CHANGED also
	 * redraws the list so rows reflect the new state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			final boolean playingThisPlaylist = isPlayingThisPlaylist();
			if (!playingThisPlaylist) {
				return;
			}

			if ("com.ixlevan.usanews.broadcast.STATE_CHANGED"
					.equals(action)) {
				final String stateText = intent
						.getStringExtra("com.ixlevan.usanews.extra.STATE");
				final int playerType = intent
						.getIntExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 0);
				// An unknown or missing state name makes valueOf throw.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
				switch (state) {
					// Preparing shows the pause button early and resets the time. Paused starts
					// the blink timer. Stopped resets the time and blanks the title unless it
					// already shows the no_track placeholder.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkController != null && timeCurrentView != null) {
							blinkController.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						isSeekable();
						isLiveStream();
						syncPlayerUi();
						updatePlayPauseButtons(true);
						if (blinkController != null && timeCurrentView != null) {
							blinkController.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkController != null) {
							blinkController.start();
						}
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkController != null && timeCurrentView != null) {
							blinkController.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ixlevan.usanews.broadcast.POSITION_CHANGED"
					.equals(action)) {
				if (seekBar != null) {
					final int seek = intent
							.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seek);
					setCurrentTimeText(TimeFormatter.format(seek));
				} else {
					isLiveStream();
					final int seek = intent
							.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seek));
				}
			} else if ("com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				showNowPlayingText();
				String text = intent
						.getStringExtra("com.ixlevan.usanews.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no_track placeholder. Non-empty text is blanked while the
				// service is stopped and the title is not that placeholder.
				final boolean empty = text == null || text.length() == 0;
				if (empty) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						if (audioService.getState() == AudioService.PlaybackState.Stopped
								&& statusText != null && !statusText
								.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.ixlevan.usanews.broadcast.TRACK_CHANGED"
					.equals(action)) {
			} else if ("com.ixlevan.usanews.broadcast.ERROR"
					.equals(action)) {
				final String text = intent
						.getStringExtra("com.ixlevan.usanews.extra.ERROR_MESSAGE");
				if (text != null) {
					setTrackTitle(text);
				}
			}
		}
	}

	/**
	 * Reconciles cache bookkeeping with the files on disk and with the track now playing, off the
	 * UI thread. The activity field must be set before execute. Cancellation is checked before
	 * each item.
	 */
	final class PlaylistCacheTask extends AsyncTask<Object, Object, Object> {

		Radio99662 activity;

		@Override
		protected Object doInBackground(final Object... params) {
			boolean changed = false;
			boolean onWifi;
			if (activity.playlist != null
					&& activity.audioCacheService != null) {
				// Both flags come from the same connectivity check.
				final boolean cacheEnabled = NetworkState.isConnected();
				onWifi = NetworkState.isConnected();
				if (activity.audioService != null) {
					AudioItem playingItem;
					final boolean playingThisPlaylist = activity.playlist
							.isSamePlaylist(activity.audioService.getPlaylist());
					if (playingThisPlaylist) {
						playingItem = activity.audioService.getCurrentItem();
					} else {
						// The empty item matches no real track, so no row counts as playing.
						playingItem = AudioItem.empty();
					}
					final int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount; ++i) {
						if (isCancelled()) {
							break;
						}
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							final boolean playing = item.isSameAs(playingItem);
							final boolean cached = activity.audioCacheService
									.isTracked(uri);
							if (cached) {
								boolean hasFile = true;
								final CacheItem cacheItem = activity.audioCacheService
										.getCacheItem(uri);
								// A complete entry whose file is missing, or any entry while
								// disconnected, is marked incomplete. A DOWNLOADED but incomplete
								// entry becomes complete if its file exists, otherwise NONE.
								if (cacheItem.complete) {
									if (!cacheEnabled
											|| !activity.isCachedFilePresent(cacheItem.fileName)) {
										hasFile = false;
									}
									if (!hasFile) {
										activity.audioCacheService.setComplete(uri,
												false);
										changed = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										if (!cacheEnabled
												|| !activity.isCachedFilePresent(cacheItem.fileName)) {
											hasFile = false;
										}
										if (hasFile) {
											activity.audioCacheService.setComplete(
													uri, true);
										} else {
											activity.audioCacheService.setCacheState(
													uri,
													CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
								final CacheItem.CacheState state = cacheItem.state;
								// Queued downloads start while connected. A PLAYING or STREAMING
								// mark on a track that is not the current one is reset to STOPPED.
								if (onWifi && state == CacheItem.CacheState.QUEUED) {
									final boolean invokeAudioService = item.isDownloadable()
											&& !item.type.isLiveStream();
									if (invokeAudioService) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								} else {
									if (state == CacheItem.CacheState.PLAYING
											|| state == CacheItem.CacheState.STREAMING) {
										if (!playingThisPlaylist
												|| !playing) {
											activity.audioCacheService
													.setCacheState(uri,
															CacheItem.CacheState.STOPPED);
											changed = true;
										}
									}
								}
							}
							// The current track is marked STREAMING, PLAYING or PAUSED from the
							// live service state.
							if (playingThisPlaylist && playing) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setCacheState(
												uri,
												CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setCacheState(
												uri,
												CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setCacheState(uri,
											CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service, only the file-presence checks run, and
					// entries that are neither complete nor DOWNLOADED are skipped.
					boolean hasFile;
					final int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount; ++i) {
						if (isCancelled()) {
							break;
						}
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							final boolean cached = activity.audioCacheService
									.isTracked(uri);
							if (cached) {
								final CacheItem cacheItem = activity.audioCacheService
										.getCacheItem(uri);
								if (cacheItem.complete) {
									hasFile = true;
									if (!cacheEnabled
											|| !activity.isCachedFilePresent(cacheItem.fileName)) {
										hasFile = false;
									}
									if (!hasFile) {
										activity.audioCacheService.setComplete(uri,
												false);
										changed = true;
									}
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									hasFile = true;
									if (!cacheEnabled
											|| !activity.isCachedFilePresent(cacheItem.fileName)) {
										hasFile = false;
									}
									if (hasFile) {
										activity.audioCacheService.setComplete(uri,
												true);
									} else {
										activity.audioCacheService.setCacheState(uri,
												CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				final AudioCacheService cacheService = activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(final Object result) {
			// The result is always the Boolean from doInBackground; the list redraws only if an
			// entry changed and the task was not cancelled.
			final Boolean changedResult = (Boolean) result;
			if (!isCancelled()) {
				if (changedResult && activity.recyclerView != null) {
					final RecyclerView.Adapter adapter = activity.recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
