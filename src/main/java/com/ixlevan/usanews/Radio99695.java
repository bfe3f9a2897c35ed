/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService.
 * onCreate builds the playlist from resource arrays or asks Radio99695_PlaylistManager for it,
 * which answers by local broadcast to PlaylistManagerReceiver. onStart binds the service and
 * registers the receivers; onStop saves, unbinds and unregisters. The playlist, audioService and
 * the autoplay fields are shared by the connection callback, refreshList and the receivers, so
 * pending autoplay runs in whichever of them first sees both a playlist and a service. Row clicks,
 * buttons and the context menu send intents to the services; dialogs 2 and 3 show track details.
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
 * The activity is the click listener for the player buttons, and refreshList passes it three times
 * to the PlaylistAdapter constructor for row clicks and context menus.
 */
public class Radio99695 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * A value of -1 means not yet resolved. onCreate fills it from AppUtils.getAppNameResId, and
	 * the share actions use it to get the app name for their fallback text.
	 */
	int themeResId = -1;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Holds the request type (1 ringtone, 2 notification, 3 alarm) while a permission prompt is
	 * open. A value of -1 means nothing is pending, and every outcome of a prompt resets it.
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * Holds the playlist position to use once permission arrives, or -1. It is paired with
	 * pendingPermissionRequest and the two are always cleared together.
	 */
	private int pendingRingtoneType = -1;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio99695_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	private static boolean enabledByDefault = true;
	private static ActivityHelper parentChecker = new ActivityHelper();

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isParentReachable(this, "material");
	}

	/**
	 * Lower-cases "Radio" and appends the suffix, so the result is always "radio_event".
	 */
	private static String getEventName() {
		final String eventName = "Radio".toLowerCase() + "_event";

		return eventName;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	private AudioService audioService;
	/**
	 * Set in onServiceConnected and cleared on disconnect or in onStop. While it is true,
	 * playTrack refreshes the UI directly instead of binding again.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, so onStart does not bind a second time before the
	 * connection arrives. onStop unbinds when either this flag or serviceBound is set.
	 */
	private boolean bindRequested = false;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheConnectionState infoTask;
	/**
	 * The ringtone, notification and alarm flags start false and nothing in this class sets them,
	 * so context menu groups 1 to 3 are not added and their handlers do nothing. Sharing starts
	 * enabled.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track info dialog's scroll view. It is saved while the dialog
	 * shows and re-applied in onPrepareDialog, and showTrackInfo resets it to 0.
	 */
	int trackInfoScrollY;

	/**
	 * The trackInfo strings are filled by showTrackInfo or restored from saved state.
	 * onPrepareDialog for dialog 2 reads them, and shows each row only when its string is
	 * non-empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingTrackItem;
	TrackInfoTask pendingTask;
	/**
	 * Compared against in hasNewHtml, and kept across recreation under LAST_BAD7_HTML. It is
	 * volatile so that a value written on another thread is seen by the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Flipped on every blink tick to alternate the visibility of the elapsed-time view.
	 */
	private boolean blinkVisible = false;

	/**
	 * These are keys for the instance state Bundle. PLAYER_STATE and CURRENT_TRACK go to the
	 * activity preferences in saveListPosition instead. GETTING_TRACK_INFO is the same string that
	 * onSaveInstanceState writes literally.
	 */
	private static final String PLAYER_STATE = "playerState";
	private static final String CURRENT_TRACK = "currentTrack";
	private static final String LAST_BAD7_HTML = "LastBad7Html";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String ACTION_REFRESH_PROGRESS = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";

	/**
	 * This Handler is created with the no-argument constructor on the thread that builds the
	 * activity, so Runnables posted by showTrackInfo and onPrepareDialog run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection audioConnection = new ServiceConnection() {
		// When the connection arrives, the service reference is taken from the ServiceBinder's
		// weak reference, the UI is refreshed from the service, and the playlist is then
		// reconciled with whatever the service already holds.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Bound to the service; get its instance from the binder
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			updateNowPlaying();

			// If the service is already paused on this playlist when the connection arrives, the
			// elapsed time starts blinking, as it does on a Paused broadcast.
			if (audioService != null && isPlayingPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null)
						blinkTimer.start();
				}
			}
			// The service is given this playlist only when it holds none or an empty one. If it
			// holds the same playlist, the activity adopts the service's instance, so both share
			// one current index and state, and the adapter is repointed to it. A different
			// non-empty playlist in the service is left alone.
			if (playlist != null && audioService != null) {
				final Playlist add = audioService.getPlaylist();
				if (add == null || add.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else {
					boolean b = playlist.isSamePlaylist(add);
					if (b) {
						playlist = add;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(add);
						}
					}
				}

				// Pending autoplay runs once. The index comes from the launch intent, and
				// autoPlayOnStart from a fresh launch. Both are cleared so a later rebind does not
				// start playback again. As in refreshList, it starts only if the service is
				// stopped, or paused on a different list.
				final boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
				final boolean idle = audioService.isStopped() || (audioService.isPaused() && !same);
				if (autoPlayTrackIndex >= 0) {
					if (idle) {
						playTrack(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
					autoPlayOnStart = false;
				} else if (autoPlayOnStart) {
					if (idle) {
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * Once connected, the cache service's reference is stored for the download, delete, progress
	 * and cache-sync code. It is pointed at audio_cache.dat before Radio99695_cache.dat is merged
	 * in and deleted.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Bound to the service; get its instance from the binder
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			// cacheBound and audioCacheService stay set until onServiceDisconnected, which also
			// drops infoTask.
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Radio99695_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			infoTask = null;
		}
	};

	/**
	 * Each tick toggles the elapsed-time view between visible and invisible. It is started on
	 * Paused and stopped on Preparing, Playing, Stopped and in onStop, and each of those stops
	 * forces the view visible again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE
						: View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position and reposts itself every 1000 ms only while the service reports
	 * playing, so the loop ends on its own when playback stops. A position of -1 shows 0:00. The
	 * repost goes on the seek bar when there is one, otherwise on timeCurrentView.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int pos = audioService.getPosition();
					if (pos != -1) {
						setTimeText(TimeFormatter.format(pos));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * True when Playlist.isExpandable reports that the track arrays need expanding. In that case
	 * the playlist comes from the playlist manager, and onStop and onRestart save, expand or
	 * reload it.
	 */
	private boolean playlistExpandable;
	/**
	 * True only for a fresh launch that did not come from the notification. Whichever of
	 * refreshList or onServiceConnected first has both a playlist and a service uses it and clears
	 * it.
	 */
	private boolean autoPlayOnStart;
	/**
	 * Intent extra key naming a track to start. autoPlayTrackIndex reads it with -1 as the default
	 * for no request.
	 */
	private static final String AUTO_PLAY_TRACK_INDEX = "AutoPlayTrack";

	/**
	 * Order of preference: the PLAYLIST_MODE preference saved by setShuffleMode, then the activity
	 * playlist's mode, then the service's mode, then SEQUENTIAL. A stored name that matches no
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		final String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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
	 * Sets the mode on both the activity's playlist and the service's playlist, which need not be
	 * the same object. It then persists the mode under PLAYLIST_MODE, so getPlaylistMode returns
	 * it on later launches. commit writes synchronously, and a null or empty msg shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist p = null;
		if (audioService != null) {
			p = audioService.getPlaylist();
		}
		if (p != null) {
			p.shuffleMode = mode;
		}

		final SharedPreferences settings = getPrefs();
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Repeat mode goes to the service through its setter rather than onto its playlist object. It
	 * is also set on the activity's playlist, which the repeat button reads next time, and is
	 * stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		final SharedPreferences settings = getPrefs();
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

	/**
	 * Below API 23 write access to system settings comes with the install, so the method returns
	 * true. From API 23 on it asks Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		boolean ok = true;
		if (Build.VERSION.SDK_INT >= 23) {
			ok = Settings.System.canWrite(this);
		}
		return ok;
	}

	/**
	 * A device reporting PHONE_TYPE_NONE counts as having no phone. This hides the ringtone menu
	 * entry and makes setAsRingtone refuse ringtones.
	 */
	private boolean isPhoneAvailable() {
		final TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (manager == null) {
			/*
			 * We couldn't get information so assume phone is available in case
			 * there even is one
			 */
			return true;
		}
		final int phoneType = manager
				.getPhoneType();
		return phoneType != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Only MEDIA_MOUNTED counts. A read-only mount returns false, and setAsRingtone then shows the
	 * no-external-storage toast.
	 */
	private static boolean isStorageMounted() {
		boolean result = false;
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// Storage in working condition. We can read and write to it.
			result = true;
		}
		return result;
	}

	/** True when the cache service has the named file and it exists on disk. */
	private boolean cachedFileExists(final String fileName) {
		// Short-circuit evaluation means a missing service or a null or empty name returns false
		// before getFilePath or the disk is touched.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the request code requestWriteSettings uses for the system write-settings
		// screen. The result code is not consulted. The grant is read back from canWriteSettings,
		// and on success the saved request is replayed through requestRingtoneSet, which then
		// checks storage permission.
		if (requestCode == 50) {
			// Make sure the request was successful
			if (canWriteSettings()) {
				// User granted the permission. Call the method again to set the
				// sound.
				if (pendingPermissionRequest != -1
						&& pendingRingtoneType != -1) {
					requestRingtoneSet(pendingPermissionRequest,
							pendingRingtoneType);
				}
			} else {
				// User denied the permission. Set ringtype to -1 to signal
				// failure.
				pendingPermissionRequest = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * A themeColor of -1 takes the text colour from the toolbar theme's primary colour, keeping
	 * the previous textColor if the attribute does not resolve. accentColor is derived with
	 * textColor as its fallback. Only textColor tints the play, pause and stop icons and the title
	 * and time texts.
	 */
	private void applyThemeColor(int themeColor) {
		if (themeColor == -1) {
			int id = ThemeUtils.resolveThemeAttr(Radio99695.this, R.attr.toolbar_theme);
			if (id != 0) {
				textColor = ThemeUtils.getPrimaryColor(Radio99695.this, id);
			}
		} else {
			textColor = themeColor;
		}
		accentColor = textColor;
		int id = ThemeUtils.resolveThemeAttr(Radio99695.this, R.attr.toolbar_theme);
		if (id != 0) {
			accentColor = ThemeUtils.getAccentColor(Radio99695.this, id, textColor);
		}

		ImageView view = (ImageView)findViewById(R.id.play);
		if (view != null) {
			view.setColorFilter(textColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		view = (ImageView)findViewById(R.id.pause);
		if (view != null) {
			view.setColorFilter(textColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView)findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(textColor);
		}
		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(textColor);
		}
		view = (ImageView)findViewById(R.id.stop);
		if (view != null) {
			view.setColorFilter(textColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onToolbarSwatchReady(final int toolbarColor,
			final int themeColor) {
		// A toolbarColor of -1 leaves the stored colour and the control strip background
		// unchanged. The theme colour is applied in either case.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColor(themeColor);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	private int toolbarColor;
	private String statusText;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int textColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;

	private int displayRotation = -1;
	private boolean configChanging;
	/**
	 * The playlist object is handed to the manager through the static setLoadedPlaylist before the
	 * SAVE intent starts, because the intent itself carries only the file name.
	 */
	private void savePlaylist() {
		final Intent svcIntent = new Intent(this, Radio99695_PlaylistManager.class);
		svcIntent.setAction("com.ixlevan.usanews.Radio99695.PlaylistManager.action.SAVE");
		svcIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME",
				"Radio99695_playlist.json");
		Radio99695_PlaylistManager.setLoadedPlaylist(playlist);
		startService(svcIntent);
	}

	/**
	 * Asks the manager to load the saved playlist file, passing maxAge in milliseconds. The answer
	 * arrives as PLAYLIST_LOADED, which installs the playlist, or PLAYLIST_NOT_LOADED, which
	 * starts expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		final Intent svcIntent = new Intent(this, Radio99695_PlaylistManager.class);
		svcIntent.setAction("com.ixlevan.usanews.Radio99695.PlaylistManager.action.LOAD");
		svcIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME",
				"Radio99695_playlist.json");
		svcIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(svcIntent);
	}

	/**
	 * While lastBadHtml is null, every non-null uri counts as new. A null uri never does.
	 */
	private boolean hasNewHtml(final String html) {
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * Clears the pending lookup, then posts the dialog work to the UI handler. There it removes
	 * progress dialog 3, fills the trackInfo fields and shows dialog 2, which onPrepareDialog
	 * fills from those fields.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		pendingTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					final StringBuilder desc = new StringBuilder();
					// TrackInfo2.empty() is compared by identity, so only null or that instance
					// skips the stream statistics. A non-empty info description is appended to the
					// item title after two line separators.
					if (info != null && info != TrackInfo2.empty()) {
						final String nl = System.getProperty("line.separator");
						if (info.getDescription().length() > 0) {
							trackInfoTitle = item.title + nl + nl + info.getDescription();
						} else {
							trackInfoTitle = item.title;
						}
						// A status of 0 reads as offline; anything else reads as online.
						desc.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
						// Each statistic goes on its own line, formatted by a string resource that
						// takes the numbers as arguments. The current-listeners line takes both
						// current and unique counts.
						desc.append(nl).append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
						desc.append(nl).append(getString(R.string.metadata_peak_listeners, info.peakListeners));
						desc.append(nl).append(getString(R.string.metadata_max_listeners, info.maxListeners));
						desc.append(nl).append(getString(R.string.metadata_bitrate, info.bitrate));
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = desc.toString();
					// Album, artist and year are cleared so that onPrepareDialog hides those rows
					// for stream info. Resetting the scroll to 0 opens the description at the top.
					trackInfoAlbum = "";
					trackInfoArtist = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * A single Toast is reused, so rapid messages replace its text instead of queueing one toast
	 * after another.
	 */
	private void showToast(final String msg) {
		if (msg != null && msg.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Pause shows only when the service is playing and holds this playlist; otherwise play shows.
	 * When both buttons exist, exactly one of them is visible.
	 */
	private void updatePlayPauseButtons(final boolean playing) {
		final boolean isPlaying = playing && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * The pending pair is recorded before asking, so onActivityResult can replay the request. OK
	 * opens the system write-settings screen for this package with request code 50. Cancel, back
	 * and the negative button clear the pair.
	 */
	private void requestWriteSettings(final int requestType, final int ringType) {
		pendingPermissionRequest = requestType;
		pendingRingtoneType = ringType;

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int buttonId) {
						switch (buttonId) {
							case DialogInterface.BUTTON_POSITIVE:
								// Request the MANAGE_WRITE_SETTINGS permission
								final Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.ixlevan.usanews"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEUTRAL:
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						pendingPermissionRequest = -1;
						pendingRingtoneType = -1;
					}
				});
	}

	/**
	 * Storage write permission is needed first. When it is granted, the sound is set at once and
	 * the pending pair cleared. Otherwise the user is asked, after a rationale dialog when Android
	 * suggests one, with requestType as the permission request code, so onRequestPermissionsResult
	 * knows which sound type to set.
	 */
	private void requestRingtoneSet(final int requestType, final int ringType) {
		pendingPermissionRequest = requestType;
		pendingRingtoneType = ringType;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				// Show an explanation to the user *asynchronously* -- don't
				// block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int buttonId) {
								switch (buttonId) {
									case DialogInterface.BUTTON_POSITIVE:
										// The request code is read from the field when OK is
										// clicked. It still holds the request type recorded at the
										// start of this method unless another request has replaced
										// it since.
										ActivityCompat.requestPermissions(
												Radio99695.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingPermissionRequest);
										break;
									case DialogInterface.BUTTON_NEUTRAL:
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionRequest = -1;
										pendingRingtoneType = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface arg0) {
								pendingPermissionRequest = -1;
								pendingRingtoneType = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestType);
			}
		} else {
			// Types 1, 2 and 3 map to ringtone, notification and alarm, matching context menu
			// groups 1 to 3. Any other type sets nothing but still clears the pending pair.
			switch (requestType) {
				case 1:
					setAsRingtone(ringType, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(ringType, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(ringType, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionRequest = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Request codes 1 to 3 are the request types passed to requestPermissions in
	 * requestRingtoneSet. The playlist position comes from pendingRingtoneType, saved before
	 * asking. A cancelled request arrives with empty arrays and sets nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtoneType,
							RingtoneManager.TYPE_RINGTONE);
				}
				break;

			}
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtoneType,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			}
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingRingtoneType,
							RingtoneManager.TYPE_ALARM);
				}
				break;

			}
			// Run the superclass method for any requestCode we don't handle
			// explicitly.
			default:
				super.onRequestPermissionsResult(requestCode, permissions,
						grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingRingtoneType = -1;
	}

	@Override
	public void onClick(final View v) {
		if (v != null) {
			final int id = v.getId();
			// Play always hands this activity's playlist to the service, replacing whatever it
			// held, and starts at the playlist's current index, or 0 with no playlist. The
			// resulting state comes back as local broadcasts to AudioServiceReceiver.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					final Intent intent = new Intent(
							audioService.getPlayAction(), null, this,
							audioService.getClass());

					int index = 0;
					if (playlist != null) {
						index = playlist.getCurrentIndex();
					}
					intent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", index);
					intent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					final Intent intent = new Intent(
							audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					final Intent intent = new Intent(
							audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When the service is absent or holding another playlist, previous and next only
				// move this playlist's current index and redraw the rows, without starting
				// playback.
				if (isPlayingPlaylist()) {
					final Intent intent = new Intent(
							audioService.getPreviousAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.moveToPrevious();
					final RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					final Intent intent = new Intent(
							audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between SEQUENTIAL and SHUFFLE based on what getPlaylistMode reports, so
				// a stored preference takes precedence over the playlist's own field.
				final Playlist.ShuffleMode mode = getPlaylistMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or a null
				// repeat mode counts as OFF, so the first press gives ONE_TRACK.
				final Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
						? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Order matters here. Views and the RecyclerView are set up before the playlist is built, and
	 * the autoplay fields are read from the intent before that too, because refreshList consumes
	 * them immediately when the playlist is built here.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager
				.getInstance(this);

		setToolbarTitle(R.string.Radio99695_activity_title);
		// The stub in audio_main is replaced with the radio_controls layout. An inflated id of -1
		// (View.NO_ID) leaves the inflated root with its own id from that layout.
		final ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			final int viewGoneId = -1;
			viewStub.setInflatedId(viewGoneId);
			final View inflated = viewStub.inflate();
			if (inflated == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// Button lookups are cached in fields, and updatePlayPauseButtons reuses them.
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
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean autoLoad = false;
		boolean doNotAutoLoad = false;
		if (themeResId == -1) {
			themeResId = AppUtils.getAppNameResId(this);
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrackIndex = intent.getIntExtra(AUTO_PLAY_TRACK_INDEX, -1);
			doNotAutoLoad = intent.getBooleanExtra("fromNotification", false);
		}
		// A fromNotification extra of true keeps autoPlayOnStart false even on a fresh launch, and
		// any saved state also keeps it false.
		autoPlayOnStart = (savedInstanceState == null && !doNotAutoLoad);

		// autoLoad records that a track info dialog was showing or a lookup was pending. That
		// later forces the playlist load to use a maxAge of 0. A restored status text is written
		// to the title view at once.
		if (savedInstanceState != null) {
			final Bundle savedState = savedInstanceState;

			refreshProgressPending = savedState.getBoolean(ACTION_REFRESH_PROGRESS);
			needRefreshAction = savedState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedState.getBoolean(PLAYLIST_IS_EXPANDABLE);
			showingTrackInfo = savedState.getBoolean(SHOWING_TRACK_INFO);
			lastBadHtml = savedState.getString(LAST_BAD7_HTML);
			autoLoad = showingTrackInfo;
			trackInfoTitle = savedState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedState.getInt(TRACK_INFO_SCROLL_Y, 0);
			// A pending item means dialog 3 was mid-lookup. onPrepareDialog for id 3 reads
			// pendingTrackItem when that dialog is prepared again.
			pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (pendingTrackItem != null) {
				autoLoad = true;
			}
			statusText = savedState.getString(STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
		}

		// When the manager is not already loading, an expandable playlist is requested from it and
		// delivered later by broadcast. Otherwise the playlist is built here from the resource
		// arrays and shown at once. When it is loading, only the refresh flags are set and the
		// coming broadcast delivers the playlist.
		if (!Radio99695_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio99695_track_types,
					R.array.Radio99695_track_files);
			final boolean dontRefresh = showingTrackInfo || autoLoad;
			// 24 * 60 * 60 * 1000 is 86,400,000 ms, one day. A maxAge of 0 is passed when track
			// info was showing or pending.
			final long maxAge = (dontRefresh ? 0 : 24 * 60 * 60 * 1000);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(maxAge);
			} else {
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
						this);
				expander.folder = "Radio99695/radio_playlist_39";
				final Playlist.PlaylistExpander loaded = expander.addTracks(this,
							R.array.Radio99695_track_files,
							R.array.Radio99695_track_titles,
							R.array.Radio99695_track_descriptions,
							R.array.Radio99695_track_types);
				loaded.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				loaded.shuffleMode = getPlaylistMode();
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				// expandPlaylist sets the same folder, modes and class-name id, so built and
				// expanded playlists carry one id.
				loaded.id = this.getClass().getName();
				playlist = loaded.build();
				refreshList();
			}
		} else {
			// On a recreation while the manager is loading, the restored playlistExpandable and
			// needRefreshAction values are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio99695_track_types,
						R.array.Radio99695_track_files);
				needRefreshAction = playlistExpandable;
			}
			// While the manager is expanding, the refresh progress is shown. If the menu does not
			// exist yet, showRefreshAction only records it as pending.
			if (Radio99695_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		/*
		 * Set the stream to use when audio volume changes.
		 */
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this,
				(LinearLayout)findViewById(R.id.contentAdLayout));

		final Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// Themes the controls from the toolbar attribute until onToolbarSwatchReady supplies real
		// colours.
		applyThemeColor(-1);
	}

	/**
	 * A named preferences file shared under this name, holding PLAYLIST_MODE and REPEAT_MODE. It
	 * is separate from the per-activity getPreferences file used for the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.ixlevan.usanews.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Scrolls to the saved listIndex, or to row 0 when none was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			int index = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Saves the first fully visible row, or 0 when no row is fully visible (NO_POSITION), together
	 * with the playlist's player state name and current index.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			final SharedPreferences settings = getPreferences(MODE_PRIVATE);
			if (settings != null) {
				final SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString(PLAYER_STATE, playlist.playerState.name());
						editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;

	/**
	 * The core test used throughout: the service exists and holds a playlist that isSamePlaylist
	 * matches to this one. Broadcasts, button state and progress updates are ignored while it is
	 * false.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Creates the adapter on the first call and repoints it on later calls, restores the scroll
	 * position, then runs pending autoplay if a service is set. Without a service nothing is
	 * cleared, so onServiceConnected can still run it later.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_radio99695));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();
		Playlist p = null;

		// With neither autoplay pending, the early return skips the final clear. A requested index
		// always clears both flags. autoPlayOnStart alone clears only itself.
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				p = audioService.getPlaylist();
				boolean same = playlist.isSamePlaylist(p);

				if (audioService.isStopped() || (audioService.isPaused() && !same)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else if (autoPlayOnStart) {
				p = audioService.getPlaylist();
				boolean same = playlist.isSamePlaylist(p);

				if (audioService.isStopped() || (audioService.isPaused() && !same)) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayOnStart = false;
		}
	}

	/**
	 * Sets the playlist index first, then fetches that row from the adapter. Nothing is sent when
	 * the adapter has no item there or no service is set.
	 */
	private void playTrack(final int requestedTrackIndex) {
		if (playlist != null) {
			playlist
					.setCurrentIndex(requestedTrackIndex);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView
				.getAdapter();
		final AudioItem track = adapter != null ? (AudioItem)adapter
				.getItem(requestedTrackIndex) : null;

		if (track != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			final Intent intent = new Intent(
					audioService.getPlayAction(), null, this,
					audioService.getClass());

			intent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX",
					requestedTrackIndex);

			startService(intent);
			// Clearing trackTitleView makes the next updateNowPlaying, here or from the connection
			// callback, write the new track's title from the service.
			trackTitleView = null;
			// When not bound, the play intent itself is used to bind, and onServiceConnected then
			// refreshes the UI.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlaying();
			}
		}
	}

	/** Hands the given playlist to the audio service, keeping the service's current track. */
	private void syncServicePlaylist(final Playlist newPlaylist) {
		// A service holding a different non-empty playlist keeps it and nothing is changed. A
		// service holding none simply receives the new one.
		if (audioService != null && newPlaylist != null) {
			final Playlist current = audioService.getPlaylist();
			if (current != null) {
				// When the service holds the same playlist in another object, its current track
				// carries over. The service list's index is kept if it still points at the
				// service's current item; otherwise that item is looked up in the new list by
				// equality, then by uri. For example, the service on index 4 with a matching item
				// gives the new list index 4.
				if (!current.equals((Object)playlist)) {
					if (!current.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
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
				// The new list takes over the service's playback state, so rows can show Playing
				// or Paused correctly.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// The item id is the playlist position and the group id is the action, as set in
		// onCreateItemContextMenu. Groups 1 to 3 also serve as the request type for requestRingtoneSet.
		final int index = item.getItemId();
		// An item id of -1 carries no playlist position and goes straight to the superclass.
		if (index != -1) {
			boolean forward = false;
			switch (item.getGroupId()) {
				case 1:
					// Without write-settings access the user is asked for it first. Otherwise the
					// storage permission path in requestRingtoneSet runs.
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							requestRingtoneSet(1, index);
						} else {
							requestWriteSettings(1, index);
						}
					}
					break;
				case 2:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestRingtoneSet(2, index);
						} else {
							requestWriteSettings(2, index);
						}
					}
					break;
				case 3:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestRingtoneSet(3, index);
						} else {
							requestWriteSettings(3, index);
						}
					}
					break;
				case 4:
					// describeTrack returns an empty string for an item with neither title nor
					// uri. The shared text then falls back to listening_to with the app name.
					if (shareAllowed) {
						Intent intent = null;
						if (playlist != null) {
							final AudioItem shareItem = playlist.getItem(index);
							if (shareItem != null) {
								final String description = describeTrack(shareItem);
								final String text = description.length() == 0
										? getString(R.string.listening_to,
												AppUtils.getAppName(this, themeResId))
										: description;
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				// Stores the item and shows progress dialog 3. onPrepareDialog for id 3 starts the
				// lookup for pendingTrackItem, and the result replaces that dialog with dialog 2.
				case 6:
					if (playlist != null) {
						final AudioItem infoItem = playlist.getItem(index);
						if (infoItem != null) {
							pendingTrackItem = infoItem;
							showDialog(3);
						}
					}
					break;
				// Download and play. It builds a PLAY intent for the service with the index,
				// playlist id, manager prefix, title and a PendingIntent that reloads the playlist
				// file, wraps it as a PendingIntent, and queues the download with it. Live streams
				// and non-downloadable items are skipped.
				case 11:
					if (playlist != null) {
						final AudioItem downloadItem = playlist.getItem(index);
						if (downloadItem != null && downloadItem.isDownloadable()
								&& !downloadItem.type.isLiveStream()) {
							// Each PendingIntent gets its own request code from
							// RequestCodes.next().
							final int intentRequestCode = RequestCodes.next();
							final Playlist p = playlist;
							final String title = downloadItem.title;
							final Intent playIntent = new Intent(
									"com.ixlevan.usanews.audio.action.PLAY", null,
									this, AudioService.class);
							playIntent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", index);
							playIntent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
							if (p != null) {
								playIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_ID", p.id);
							}
							playIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_MANAGER_PREFIX",
									Radio99695_PlaylistManager.getPackagePrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.ixlevan.usanews.extra.TITLE", title);
							}
							final Intent loadIntent = Radio99695_PlaylistManager.createLoadIntent(this,
									"Radio99695_playlist.json");
							playIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							final PendingIntent playWhenReadyIntent = PendingIntent
									.getService(this, intentRequestCode,
											playIntent, 0);
							if (playWhenReadyIntent != null) {
								// With no connected cache service, the same request goes out as a
								// DOWNLOAD intent with AUTOPLAY true and the play intent attached.
								if (audioCacheService != null) {
									audioCacheService.queueDownload(
											downloadItem.uri,
											false,
											true,
											playWhenReadyIntent);
								} else {
									final Intent intent = new Intent(
											"com.ixlevan.usanews.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra(
											"com.ixlevan.usanews.extra.FROM_URI",
											downloadItem.uri);
									intent.putExtra(
											"com.ixlevan.usanews.extra.AUTOPLAY", true);
									intent.putExtra(
											"com.ixlevan.usanews.extra.AUTOPLAY_INTENT",
											playWhenReadyIntent);
									startService(intent);
								}
								forward = true;
							} else {
								Toast.makeText(
										this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				// A plain download: direct to the cache service when connected, or by a DOWNLOAD
				// intent with AUTOPLAY false when not.
				case 12:
					if (playlist != null) {
						final AudioItem downloadItem = playlist.getItem(index);
						if (downloadItem != null && downloadItem.isDownloadable()
								&& !downloadItem.type.isLiveStream()) {
							if (audioCacheService == null) {
								final Intent intent = new Intent(
										"com.ixlevan.usanews.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.ixlevan.usanews.extra.FROM_URI",
										downloadItem.uri);
								intent.putExtra(
										"com.ixlevan.usanews.extra.AUTOPLAY", false);
								startService(intent);
							} else {
								audioCacheService
										.downloadFile(downloadItem.uri);
							}
						}
					}
					break;
				// Cancelling needs a connected cache service; without one this action does
				// nothing.
				case 13:
					if (playlist != null && audioCacheService != null) {
						final AudioItem removeItem = playlist.getItem(index);
						if (removeItem != null) {
							audioCacheService.cancelDownload(removeItem.uri);
						}
					}
					break;
				// Both groups play the row, through the same path as a row click.
				case 14:
				case 15:
					playTrack(index);
					forward = true;
					break;
				// Pause and stop act only when the row is the current track of the playlist the
				// service is playing.
				case 16:
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						final Intent intent = new Intent(
								audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
					break;
				case 17:
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						final Intent intent = new Intent(
								audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
					break;
				// Resets the stored progress of the row to 0, stopping playback first if the row
				// is the playing track. Rows redraw only when something changed. With no cache
				// service and a row that is not playing, nothing happens.
				case 18:
					if (audioService != null && playlist != null) {
						boolean changed = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(index)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(index), 0);
							}
							changed = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
							changed = true;
						}
						if (changed) {
							final RecyclerView.Adapter adapter = recyclerView
									.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Deletes the row's cached file, directly when the cache service is connected,
				// otherwise by a DELETE intent.
				case 19:
					if (playlist != null) {
						final AudioItem deleteItem = playlist.getItem(index);
						if (deleteItem != null) {
							if (audioCacheService == null) {
								final Intent intent = new Intent(
										"com.ixlevan.usanews.AudioCache.action.DELETE",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.ixlevan.usanews.extra.FROM_URI",
										deleteItem.uri);
								startService(intent);
							} else {
								audioCacheService
										.deleteFile(deleteItem.uri);
							}
						}
					}
					break;
				// Unknown groups return the superclass result and skip the analytics calls below.
				default:
					return super.onContextItemSelected(item);
			}

			if (forward) {
				getEventName();
				getActivityTitleForAnalytics();
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Share is shown as an action with its icon, or removed when disabled. The refresh item is
	 * kept only when needRefreshAction is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuEnabled) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem
							.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// A progress request made before the menu existed is applied now that the item can be
		// found. Otherwise refreshMenuItem is nulled, so showRefreshAction records requests as
		// pending.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressPending) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Places a playlist built from an expander with folder, modes and id set, but no tracks added
	 * here, in the manager's static slot. It then starts EXPAND with the four resource array ids
	 * and the file name. The reply is PLAYLIST_EXPANDED or ERROR, both of which hide the progress
	 * shown at the end.
	 */
	private void expandPlaylist() {
		final Intent svcIntent = new Intent(getApplicationContext(), Radio99695_PlaylistManager.class);
		svcIntent
				.setAction("com.ixlevan.usanews.Radio99695.PlaylistManager.action.EXPAND");
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
				this);
		expander.folder = "Radio99695/radio_playlist_39";
		expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = this.getClass().getName();
		Radio99695_PlaylistManager.setLoadedPlaylist(expander
				.build());
		svcIntent.putExtra(
				"com.ixlevan.usanews.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio99695_track_files);
		svcIntent.putExtra(
				"com.ixlevan.usanews.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio99695_track_titles);
		svcIntent
				.putExtra(
						"com.ixlevan.usanews.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						R.array.Radio99695_track_descriptions);
		svcIntent.putExtra(
				"com.ixlevan.usanews.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio99695_track_types);
		svcIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME",
				"Radio99695_playlist.json");
		// Tells the manager to save the expanded playlist to the same file that loadPlaylist
		// reads.
		svcIntent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(svcIntent);
		showRefreshAction();
	}

	private MenuItem refreshMenuItem;
	private boolean refreshProgressPending;
	private boolean needRefreshAction;

	/**
	 * Expands the refresh item's action view when the item exists. Otherwise it sets
	 * refreshProgressPending so that onCreateOptionsMenu shows the progress once the menu is
	 * built.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItem addItem = refreshMenuItem;
			MenuItemCompat.expandActionView(addItem);
			refreshProgressPending = false;
		} else {
			refreshProgressPending = true;
		}
	}

	/**
	 * The pending flag is cleared even without a menu item, so a later menu build does not show
	 * stale progress.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItem addItem = refreshMenuItem;
			MenuItemCompat.collapseActionView(addItem);
		}
		refreshProgressPending = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Share prefers the service's now-playing text when the service has a current track, whatever
	 * playlist it plays, skipping the no_track placeholder, and adds a shareable uri. Otherwise it
	 * uses the playlist's current item through describeTrack. For example, text "Song A" with a
	 * shareable uri gives listening_to("Song A"), a space and the uri.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean forward = false;
		final int id = item.getItemId();
		switch (id) {
			case R.id.share: {
				String description = "";
				if (audioService != null && audioService.hasCurrentTrack()) {

					final String itemTitle = audioService.getNowPlayingText();
					if (itemTitle != null
							&& itemTitle.length() > 0
							&& !itemTitle.equals(
									getString(R.string.no_track))) {
						description = getString(R.string.listening_to, itemTitle);
					}
					final AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (audioItem.hasShareableUri()) {
							if (description.length() > 0) {
								description += " ";
							}
							description += audioItem.uri;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					description = describeTrack(playlist.getCurrentItem());
				}
				if (description.length() == 0) {
					description = getString(R.string.listening_to,
							AppUtils.getAppName(this, themeResId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(intent);
				return true;
			}
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
						.show();
				return true;
			// Shuffle choices also return the superclass result. The repeat choices return true
			// only when a playlist exists and otherwise fall through to the superclass.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				return super.onOptionsItemSelected(item);
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				return super.onOptionsItemSelected(item);
			case R.id.repeat_mode_off:
				if (playlist != null) {
					forward = true;
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				return forward || super.onOptionsItemSelected(item);
			case R.id.repeat_mode_single:
				if (playlist != null) {
					forward = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				return forward || super.onOptionsItemSelected(item);
			case R.id.repeat_mode_all:
				if (playlist != null) {
					forward = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				return forward || super.onOptionsItemSelected(item);
			case R.id.stop:
				if (audioService != null) {
					final Intent intent = new Intent(
							audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				return true;
			// The list position is saved before expansion replaces the playlist, so refreshList
			// can scroll back to it.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				forward = true;
				if (forward) {
					getEventName();
					getActivityTitleForAnalytics();
				}
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Each entry's item id is the row position and its group is the action, which
	 * onContextItemSelected decodes. Only groups 6 and 1 to 4 are added here. Track info needs an
	 * item in the row, and ringtone also needs a phone.
	 */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu,
										final int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			final AudioItem contextItem = playlist.getItem(position);
			if (contextItem != null) {
				menu.setHeaderTitle(contextItem.title);
				menu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && isPhoneAvailable()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Negative positions are ignored. Any other row starts playing through playTrack.
	 */
	@Override
	public final void onItemClick(final int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Updates the title, time, buttons and rows from the service's local broadcasts. It is
	 * registered in onStart and unregistered in onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// Every broadcast is dropped while isPlayingPlaylist is false, so playback of another
			// playlist leaves this screen's title, time and buttons untouched.
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.ixlevan.usanews.broadcast.STATE_CHANGED".equals(action)) {
				final String value = intent.getStringExtra("com.ixlevan.usanews.extra.STATE");
				intent.getIntExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 0);
				// A missing or unknown STATE extra makes valueOf throw.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);

				switch (state) {
					// A new track resets the seek bar and time to 0:00, shows pause, and stops
					// blinking with the time visible.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Playing:
						updateNowPlaying();
						updatePlayPauseButtons(true);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					// Blinking the elapsed time marks the pause until a Playing, Preparing or
					// Stopped state arrives.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					// Stopped resets time and buttons and clears the title, unless the title
					// already shows the no_track placeholder.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null && timeCurrentView != null) {
							blinkTimer.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (statusText != null) {
							if (!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
						}
						break;
				}
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ixlevan.usanews.broadcast.POSITION_CHANGED".equals(action)) {
				// The position comes from the extra, defaulting to 0, and is formatted by
				// TimeFormatter for the time text.
				if (seekBar != null) {
					final int seekPosition = intent.getIntExtra(
							"com.ixlevan.usanews.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					final int seekPosition = intent.getIntExtra(
							"com.ixlevan.usanews.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String nowPlayingText = intent
						.getStringExtra("com.ixlevan.usanews.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder. While stopped, any other text is
				// blanked unless the status already shows the placeholder, matching the Stopped
				// handling.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null) {
						if (!statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.ixlevan.usanews.broadcast.ERROR".equals(action)) {
				final String errText = intent.getStringExtra("com.ixlevan.usanews.extra.ERROR_MESSAGE");
				// The error message replaces the title, and statusText keeps it across recreation.
				if (errText != null) {
					setTrackTitle(errText);
				}
			}
		}
	}

	private TextView timeCurrentView;
	private TextView trackTitleView;
	private SeekBar seekBar;

	/**
	 * statusText keeps the value even when the view is not found, so onSaveInstanceState still
	 * stores it.
	 */
	private void setTrackTitle(final String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * The view is looked up lazily and cached. onStop does not clear it, so removeCallbacks there
	 * can reach the progress loop.
	 */
	private void setTimeText(final String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	/**
	 * Walks the playlist in the background, reconciling each tracked cache entry with the disk and
	 * with the service. owner must be set before execute, because doInBackground dereferences it.
	 * It returns whether any entry changed.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio99695 owner;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object result) {
			// Rows are redrawn only when something changed and the task was not cancelled, for
			// example by onStop.
			final boolean changed = (Boolean)result;
			if (!isCancelled() && changed) {
				if (owner.recyclerView != null) {
					final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final Object doInBackground(final Object[] params) {
			boolean changed = false;
			// Both the playlist and a connected cache service are required; otherwise nothing is
			// checked and false is returned.
			if (owner.playlist != null && owner.audioCacheService != null) {
				final boolean hasNetwork = NetworkState.isConnected();
				final boolean allowDownloads = NetworkState.isConnected();
				if (owner.audioService != null) {
					// The flag is true when the service holds this playlist. Only then is the
					// service's current item compared; otherwise each row is compared with
					// AudioItem.empty().
					final boolean isDifferent = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					final AudioItem currentItem = isDifferent ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int i = 0, ilim = owner.playlist.size();
					for (; i < ilim && !isCancelled(); ++i) {
						AudioItem playlistItem = owner.playlist.getItem(i);
						if (playlistItem != null) {
							String key = playlistItem.uri;
							boolean isCurrentItem = playlistItem.isSameAs(currentItem);
							if (owner.audioCacheService.isTracked(key)) {
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(key);
								// A complete entry is marked incomplete when there is no network
								// or its file is gone. A DOWNLOADED entry becomes complete when
								// both network and file are present, otherwise it goes back to
								// NONE. For example, a complete entry whose file was deleted gives
								// setComplete false and changed true.
								if (cacheItem.complete) {
									if (!(hasNetwork && owner.cachedFileExists(cacheItem.fileName))) {
										owner.audioCacheService.setComplete(key, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (hasNetwork && owner.cachedFileExists(cacheItem.fileName)) {
										owner.audioCacheService.setComplete(key, true);
									} else {
										owner.audioCacheService.setCacheState(key, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries start downloading when connected, for
								// downloadable items that are not live streams. PLAYING or
								// STREAMING marks on rows other than the service's current item
								// are reset to STOPPED.
								if (allowDownloads && state == CacheItem.CacheState.QUEUED) {
									if (playlistItem.isDownloadable()
											&& !playlistItem.type
											.isLiveStream()) {
										owner.audioCacheService.downloadFile(playlistItem.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING) {
									if (!(isDifferent && isCurrentItem)) {
										owner.audioCacheService.setCacheState(key, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The service's current item then gets STREAMING, PLAYING or PAUSED
							// from the service's live state.
							if (isDifferent && isCurrentItem) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setCacheState(key, CacheItem.CacheState.STREAMING);
									} else {
										owner.audioCacheService.setCacheState(key, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (owner.audioService.isPaused()) {
									owner.audioCacheService.setCacheState(key, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service only the completion checks run, and play states are left
					// as they are.
					int i = 0, ilim = owner.playlist.size();
					for (; i < ilim && !isCancelled(); ++i) {
						AudioItem playlistItem = owner.playlist.getItem(i);
						if (playlistItem != null) {
							String key = playlistItem.uri;
							if (owner.audioCacheService.isTracked(key)) {
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(key);
								if (cacheItem.complete) {
									if (!(hasNetwork && owner.cachedFileExists(cacheItem.fileName))) {
										owner.audioCacheService.setComplete(key, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (hasNetwork && owner.cachedFileExists(cacheItem.fileName)) {
										owner.audioCacheService.setComplete(key, true);
									} else {
										owner.audioCacheService.setCacheState(key, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (owner.playlist != null) {
				AudioCacheService service = owner.audioCacheService;
			}
			return changed;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
		// Do nothing.
	}

	/**
	 * The scroll position is saved on every pause so refreshList can restore it.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveListPosition();
		configChanging = false;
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
	 * OK and Cancel share one listener that switches on the button id. Dismissing with back goes
	 * to cancelListener.
	 */
	private void showConfirmDialog(String title,
									   DialogInterface.OnClickListener clickListener,
									   DialogInterface.OnCancelListener cancelListener) {

		new AlertDialog.Builder(this)
				.setMessage(title)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * idx is a playlist position and ringType a RingtoneManager type. Storage must be mounted and
	 * the item must not be a live stream. Ringtones also need a phone. The work is done by
	 * SetRingtoneService, which is given the item, the playlist folder and the type.
	 */
	private void setAsRingtone(final int idx, final int ringType) {
		if (isStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(idx)) {
					item = playlist.getItem(idx);
				}
				if (item != null) {
					// Live streams only produce a toast naming the sound type. An unknown ringType
					// throws IllegalArgumentException here and in the no-storage branch.
					if (item.type.isLiveStream()) {
						String title;
						switch (ringType) {
							case RingtoneManager.TYPE_RINGTONE:
								title = getString(R.string.ringtone);
								break;
							case RingtoneManager.TYPE_ALARM:
								title = getString(R.string.alarm_sound);
								break;
							case RingtoneManager.TYPE_NOTIFICATION:
								title = getString(R.string.notification_sound);
								break;
							default:
								throw new IllegalArgumentException(
										"Invalid type: " + ringType);
						}
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										title), Toast.LENGTH_LONG).show();
					} else if (ringType == RingtoneManager.TYPE_RINGTONE
							&& !isPhoneAvailable()) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						// The item goes into the intent as an extra together with the folder, and
						// the service is started rather than bound.
						final Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_ITEM",
								item);
						intent.putExtra(
								"com.ixlevan.usanews.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra(
								"com.ixlevan.usanews.SetRingtoneService.RINGTONE_TYPE", ringType);
						startService(intent);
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
			String title;
			switch (ringType) {
				case RingtoneManager.TYPE_RINGTONE:
					title = getString(R.string.ringtone);
					break;
				case RingtoneManager.TYPE_ALARM:
					title = getString(R.string.alarm_sound);
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					title = getString(R.string.notification_sound);
					break;
				default:
					throw new IllegalArgumentException("Invalid type: "
							+ ringType);
			}
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							title), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Builds "title (album, artist, year)" from only the parts present, then adds the url if
	 * shareable, and wraps the result in listening_to. For example, title "Song", artist "Band"
	 * and year "1999" give "Song (Band, 1999)". Without a title only the url is used; with
	 * neither the result is empty.
	 */
	private String describeTrack(final AudioItem item) {
		String description = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				description = item.title;
				final boolean hasAlbum = item.album != null
						&& item.album.length() > 0;
				final boolean hasArtist = item.artist != null
						&& item.artist.length() > 0;
				final boolean hasYear = item.year != null
						&& item.year.length() > 0;
				// The parenthesis appears only when at least one of album, artist or year is
				// present. For example, album "Hits" alone gives "Song (Hits)".
				if (hasAlbum || hasArtist || hasYear) {
					description += " (";
					if (hasAlbum) {
						description += item.album;
						if (hasArtist) {
							description += ", ";
							description += item.artist;
							if (hasYear) {
								description += ", ";
								description += item.year;
							}
						} else {
							if (hasYear) {
								description += ", ";
								description += item.year;
							}
						}
					} else {
						if (hasArtist) {
							description += item.artist;
							if (hasYear) {
								description += ", ";
								description += item.year;
							}
						} else {
							if (hasYear) {
								description += item.year;
							}
						}
					}
					description += ")";
				}
				if (item.hasShareableUri()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				description = item.uri;
			}
		}
		// The wrapped text is returned ready to share. An empty description stays empty so callers
		// can test for it and pick their own fallback.
		return description.length() > 0 ? getString(R.string.listening_to, description) : "";
	}

	/**
	 * Saves the pending lookup item, the track info fields, the refresh flags and the status text
	 * for onCreate to restore.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString(LAST_BAD7_HTML, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is stored only while the info dialog shows and its view exists.
		// Otherwise onCreate reads the default of 0.
		if (showingTrackInfo) {
			if (this.trackInfoView != null) {
				View view = this.trackInfoView.findViewById(R.id.scrollview);
				if (view != null) {
					trackInfoScrollY = view.getScrollY();
					outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
				}
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

		/*
		 * Remember whether the refresh menu item should show its progress
		 * indicator once the options menu is recreated.
		 */
		outState.putBoolean(ACTION_REFRESH_PROGRESS, refreshProgressPending);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	boolean showingTrackInfo;

	/**
	 * Binds with a START intent unless a bind is active or already requested. It then registers
	 * the three local receivers if not yet registered and refreshes now-playing from any service
	 * still held.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			final Intent intent = new Intent(
					"com.ixlevan.usanews.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created at most once per start. onStop nulls them so the next onStart
		// registers them again.
		if (audioReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.ixlevan.usanews.broadcast.STATE_CHANGED");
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
			final IntentFilter filter = new IntentFilter("com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixlevan.usanews.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.ixlevan.usanews.Radio99695.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixlevan.usanews.Radio99695.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixlevan.usanews.Radio99695.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixlevan.usanews.Radio99695.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixlevan.usanews.Radio99695.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updateNowPlaying();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Expandable playlists are saved on each stop unless the manager is already saving.
		if (playlistExpandable && !Radio99695_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Both flags must be cleared here for the next onStart to bind again.
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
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

		// The blinking and the progress updates stop while the screen is away. onStart and
		// onServiceConnected start them again through updateNowPlaying and the paused check.
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
			timeCurrentView.setVisibility(View.VISIBLE);
		}

		// Dropping cached views makes updateNowPlaying and the receivers look them up again, and
		// rewrite the title, after the next start.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * Acts only when the service holds this playlist. Time shows the service position, or 0:00 for
	 * -1 or no current track, and the button state follows isPlaying.
	 */
	private void updateNowPlaying() {
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				// The title is written only when no title view is cached, that is before the first
				// lookup or after playTrack or onStop cleared it.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				final int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				// Any pending run of the progress loop is removed first, so only one loop runs.
				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						// Any pending run is removed first, so only one loop runs.
						timeCurrentView.removeCallbacks(progressUpdater);
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!"com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
				"com.ixlevan.usanews.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Playlist position to start once both a playlist and the service are available, or -1. It is
	 * consumed once and then reset.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * LOADED and EXPANDED install the manager's static playlist as this screen's playlist, with
	 * repeat OFF and the stored shuffle mode, sync it into the service and show it. NOT_LOADED
	 * starts expansion, and an expansion ERROR hides the progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.ixlevan.usanews.Radio99695.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				{
					// Computed before the swap, against the old playlist. For example, a service
					// holding nothing gives true, so it then receives the new playlist.
					boolean playlistMatches = audioService != null
							&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					Playlist.ShuffleMode shuffleMode = getPlaylistMode();

					final Playlist loadedPlaylist = Radio99695_PlaylistManager
							.getLoadedPlaylist();
					if (loadedPlaylist != null) {
						playlist = loadedPlaylist;
						playlist.repeatMode = repeatMode;
						playlist.shuffleMode = shuffleMode;

						syncServicePlaylist(playlist);

						refreshList();

						// Only the LOADED path writes the playlist back to its file. It then
						// refreshes now-playing and restarts the blink if the service is paused on
						// it.
						savePlaylist();
						if (playlistMatches) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 3;
						}
						updateNowPlaying();
						if (audioService != null) {
							if (isPlayingPlaylist()) {
								if (audioService.getState() == AudioService.PlaybackState.Paused) {
									if (blinkTimer != null) {
										blinkTimer.start();
									}
								}
							}
						}
					}
				}
			} else if ("com.ixlevan.usanews.Radio99695.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved playlist can be loaded, it is rebuilt by expansion, whose reply is
				// PLAYLIST_EXPANDED.
				expandPlaylist();
			} else if ("com.ixlevan.usanews.Radio99695.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				{
					boolean playlistMatches = audioService != null
							&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					Playlist.ShuffleMode shuffleMode = getPlaylistMode();

					final Playlist loadedPlaylist = Radio99695_PlaylistManager
							.getLoadedPlaylist();
					if (loadedPlaylist != null) {
						playlist = loadedPlaylist;
						playlist.repeatMode = repeatMode;
						playlist.shuffleMode = shuffleMode;
						syncServicePlaylist(playlist);
						refreshList();

						// The service receives the new playlist only when it held none or the same
						// one before the swap.
						if (playlistMatches) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 3;
						}
					}
				}

				// Progress is hidden whether or not the manager provided a playlist.
				hideRefreshAction();
			} else if ("com.ixlevan.usanews.Radio99695.PlaylistManager.broadcast.ERROR".equals(action)) {
				final Bundle extras = intent.getExtras();
				if (extras != null) {
					final String status = extras.getString("com.ixlevan.usanews.PlaylistManager.extra.STATUS");
					if (status != null) {
						// valueOf throws on an unknown status name. Only ERROR_EXPANDING has an
						// effect.
						final PlaylistStatus error = PlaylistStatus.valueOf(status);
						switch (error) {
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
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// The dialog is filled only when showingTrackInfo is set and the view exists. The
				// title falls back to track_has_no_title. For artist, album, year, statistics and
				// description, the heading, divider and text show only when the field is
				// non-empty, and otherwise all three are GONE.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView)trackInfoView
							.findViewById(R.id.title_text);
					if (titleText != null) {
						titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						View artistLine = trackInfoView.findViewById(R.id.artist_line);
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						View artistLine = trackInfoView.findViewById(R.id.artist_line);
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						View albumHeading = trackInfoView.findViewById(R.id.album_heading);
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						View albumLine = trackInfoView.findViewById(R.id.album_line);
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						View albumHeading = trackInfoView.findViewById(R.id.album_heading);
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						View albumLine = trackInfoView.findViewById(R.id.album_line);
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						View yearHeading = trackInfoView.findViewById(R.id.year_heading);
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						View yearLine = trackInfoView.findViewById(R.id.year_line);
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						View yearHeading = trackInfoView.findViewById(R.id.year_heading);
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						View yearLine = trackInfoView.findViewById(R.id.year_line);
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						View descriptionLine = trackInfoView.findViewById(R.id.description_line);
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the new text is laid out,
							// restoring the saved offset. This happens only when a description is
							// shown.
							ScrollView view = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (view != null) {
								final ScrollView scrollView = view;
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						View descriptionLine = trackInfoView.findViewById(R.id.description_line);
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			// Preparing the progress dialog starts the lookup for pendingTrackItem. Each task is
			// kept in pendingTask, so a cancel of the dialog or onDestroy can stop it.
			case 3:
				final AudioItem item = pendingTrackItem;
				if (item != null) {
					// Live streams are queried with StreamInfoTask when hasNewHtml accepts the
					// uri. Otherwise the empty info is shown at once, without a lookup.
					if (item.type.isLiveStream()) {
						if (hasNewHtml(item.uri)) {
							pendingTrackItem = item;
							final StreamInfoTask.Listener trackInfoHandler = new
									Radio99695StreamInfoListener(this, item);
							final StreamInfoTask task = new StreamInfoTask(trackInfoHandler);
							pendingTask = task;
							task.execute(item.uri);
						} else {
							showTrackInfo(item, TrackInfo2.empty());
						}
					} else {
						pendingTrackItem = item;
						final TrackInfoCallback trackInfoHandler = new
								Radio99695TrackInfoCallback(this, item);
						// Assets are read through a file descriptor opened from the app's assets.
						// Other items are fetched by RemoteInfoTask using the uri.
						if (item.isAsset()) {
							final AssetInfoTask task = new AssetInfoTask(trackInfoHandler);
							pendingTask = task;
							try {
								String assetName = item.uri;
								String dirName = playlist.folder;
								// For example, the folder Radio99695/radio_playlist_39 and the uri
								// a.mp3 give Radio99695/radio_playlist_39/a.mp3. Without a folder
								// the uri is used alone.
								if (dirName != null && !"".equals(dirName)) {
									assetName = dirName + "/" + assetName;
								}
								task.execute(getAssets().openFd(assetName));
							} catch (IOException e) {
								// If the asset cannot be opened, the lookup is dropped and a
								// Radio99695ShowTrackInfoRunnable for the item is posted instead.
								e.printStackTrace();
								pendingTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Radio99695ShowTrackInfoRunnable(this, item));
								}
							}
						} else {
							final RemoteInfoTask task = new RemoteInfoTask(trackInfoHandler);
							pendingTask = task;
							task.execute(item.uri);
						}
					}
				} else {
					// No item to look up, so the progress dialog is closed and a toast shown.
					if (handler != null) {
						handler.post(new Radio99695ErrorRunnable(this));
					}
				}
				break;
		}
	}

	/**
	 * For expandable playlists, a manager status of EXPANDED runs expansion again, and SAVED
	 * reloads with a maxAge of 86,400,000 ms (24 * 60 * 60 * 1000, one day). Other statuses do
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.refresh();
			final PlaylistStatus status = Radio99695_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000L);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		switch (id) {
			case 2: {
				// The inflated view is kept in trackInfoView for onPrepareDialog and
				// onSaveInstanceState. OK or cancel clear showingTrackInfo, which gates the
				// filling and is saved with the state.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				final AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});
				dialog = builder.create();
				break;
			}
			case 3: {
				// An indeterminate progress dialog shown while a lookup runs. showTrackInfo
				// removes it once results arrive.
				final ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling stops a running lookup and removes the dialog, so the next
				// showDialog(3) builds it fresh. With no task running, only the dialog closes.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
			}
		}
		return dialog;
	}

	/**
	 * Stops any running lookup before the activity goes away and drops the item and service
	 * references.
	 */
	@Override
	public void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}
}
