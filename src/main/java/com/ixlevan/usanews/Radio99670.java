/*
 * Runs one radio playlist screen. It builds or loads a playlist of tracks, shows it in a
 * RecyclerView, and drives playback by sending intents to a bound AudioService. Local broadcasts
 * from that service keep the title, elapsed time, seek bar and play/pause buttons in step. onStart
 * binds the service and registers three LocalBroadcastManager receivers, and onStop unbinds and
 * unregisters them, so the two calls must stay balanced. Loading and expansion run in
 * Radio99670_PlaylistManager, whose broadcasts swap in the new playlist and hand it to the
 * service. Track context menus set sounds after permission checks, share text, show track info and
 * drive an AudioCacheService.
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

import com.ixlevan.usanews.AudioService.PlaybackState;
import com.ixlevan.usanews.CacheItem.CacheState;
import com.ixlevan.usanews.Playlist.AdvanceReason;
import com.ixlevan.usanews.Playlist.ExpansionMode;
import com.ixlevan.usanews.Playlist.RepeatMode;
import com.ixlevan.usanews.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener for the control buttons and for the adapter's item clicks and
 * context menus. refreshPlaylistView passes this instance into the PlaylistAdapter for those
 * roles, so these callbacks only fire once that adapter exists.
 */
public class Radio99670 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
 PlaylistAdapter.ContextMenuListener {
	/**
	 * Managed dialog ids. Showing the loading dialog starts the background fetch in
	 * onPrepareDialog. showTrackInfo later removes it and shows the result dialog, whose rows
	 * onPrepareDialog fills from the trackInfo fields.
	 */
	private static final int DIALOG_TRACK_INFO_LOADING = 3;
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Request code for the system write-settings screen, checked in onActivityResult. It is kept
	 * apart from the runtime permission codes 1, 2 and 3 that requestSoundWithPermission uses.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * Context-menu group ids. onContextItemSelected switches on the group and reads the track
	 * position back from the item id. onCreateItemContextMenu adds the ringtone, notification,
	 * alarm, share and track-info groups, while the cache and playback groups are also handled
	 * when selected.
	 */
	private final static int CONTEXT_MENU_GROUP_RINGTONE = 1;
	private final static int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
	private final static int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
	private final static int CONTEXT_MENU_GROUP_SHARE = 4;
	private final static int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
	private final static int CONTEXT_MENU_GROUP_CACHE_DOWNLOAD_AND_PLAY = 11;
	private final static int CONTEXT_MENU_GROUP_CACHE_DOWNLOAD = 12;
	private final static int CONTEXT_MENU_GROUP_CACHE_CANCEL = 13;
	private final static int CONTEXT_MENU_GROUP_PLAY_TRACK = 14;
	private final static int CONTEXT_MENU_GROUP_SKIP_TO_TRACK = 15;
	private final static int CONTEXT_MENU_GROUP_PAUSE = 16;
	private final static int CONTEXT_MENU_GROUP_STOP = 17;
	private final static int CONTEXT_MENU_GROUP_CACHE_STOP = 18;
	private final static int CONTEXT_MENU_GROUP_CACHE_DELETE = 19;

	private static boolean enabled = true;
	/**
	 * Shared by all instances of the activity; isParentReachable delegates to it with "material".
	 */
	private static ActivityHelper parentChecker = new ActivityHelper();
	private int toolbarColor;
	/**
	 * Last text passed to setTitleText, kept even when no title view is found. It is saved as
	 * "StatusText" and compared with R.string.no_track when playback stops or the now-playing text
	 * changes.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set to null and cancelled in onStop, so a sync pass never outlives the visible activity.
	 */
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * Content of the track-info dialog. It is kept in fields so onPrepareDialog can refill the
	 * view and onSaveInstanceState can carry it across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
	String trackInfoShoutcast, trackInfoDescription;
	/**
	 * Item whose info is being fetched. A non-null value means a fetch is pending: it is saved as
	 * "GettingTrackInfo", and onCreate then loads the playlist with no age limit.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by isNewUrl. A live stream whose uri equals it skips the stream query and shows
	 * empty info. It is kept across recreation under the key "LastBad7Html".
	 */
	volatile String lastBadUrl;
	/**
	 * True when Playlist.isExpandable reports that the track resources need expansion. It decides
	 * whether the playlist goes through the manager service, whether onStop saves it, and whether
	 * onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from the notification. It is cleared as soon
	 * as refreshPlaylistView or onServiceConnected has checked it, so playback starts at most
	 * once.
	 */
	private boolean autoPlayOnStart;
	/**
	 * Set during a configuration-change retain and reset in every onPause.
	 */
	private boolean configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * refreshMenuItem stays null until onCreateOptionsMenu runs. startProgressWhenReady records a
	 * refresh animation asked for before then, and needRefreshAction decides whether the refresh
	 * item is kept in the menu.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady, needRefreshAction;
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheConnectionState serviceHelper;
	private SeekBar seekBar;
	private TextView timeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Resource id of the app name, looked up once in onCreate. The share paths use it for their
	 * fallback text when a track yields no description.
	 */
	int stationIndex = -1;
	/**
	 * pendingRequestCode holds the sound type code (1 ringtone, 2 notification, 3 alarm) and
	 * pendingRingtoneType holds the track index. Both carry the request across a permission dialog
	 * or the settings screen, and -1 in either means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	/**
	 * One Toast is reused by showToast, so a new message replaces the text of the shown toast
	 * rather than queueing another one.
	 */
	private Toast toast = null;
	/**
	 * Placeholder tint kept until applyThemeColor resolves a real color from the toolbar swatch or
	 * theme.
	 */
	private int accentColor = 0xdfffffff, secondaryColor = 0xdfffffff;
	/**
	 * audioServiceBound becomes true on connection, and audioServiceBinding becomes true as soon
	 * as bindService is called. Together they stop onStart from binding twice and let onStop
	 * unbind even while a connection is still pending.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBinding = false;
	/**
	 * These flags gate both adding the menu entries and acting on a selected entry, so turning one
	 * off also ignores stale selections.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareActionVisible = true;
	/**
	 * Created with the activity, so it posts to the main thread. showTrackInfo and the asset error
	 * path post their dialog work through it.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launch intent's "AutoPlayTrack" extra on a fresh start, or -1 when
	 * there is none.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Receives the AudioService instance and reconciles playlists between the activity and the
	 * service.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder only holds a reference, which may yield null. The checks below guard
			// every later use.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			audioServiceBound = true;
			syncPlaybackUi();
			// Restores the blinking time display for a paused track of this playlist, matching the
			// Paused branch of AudioServiceReceiver.
			if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == PlaybackState.Paused) {
				if (blinker != null)
					blinker.start();
			}
			if (playlist != null && audioService != null) {
				Playlist p = audioService.getPlaylist();

				// A service with no playlist, or an empty one, takes ours without autoplay. If it
				// already holds the same logical playlist, the activity adopts the service's
				// instance so the current index and state match what is playing, and the adapter
				// shows that instance. A different playlist on the service is left untouched.
				if (p == null || p.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.isSamePlaylist(p)) {
						playlist = p;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();

						if (listAdapter != null)
							listAdapter.setPlaylist(p);
					}
				}
				// An explicit track from the launch intent wins over the start-at-first-track
				// flag. Both are cleared after use so a later reconnect does not start playback
				// again. Either one plays only when the service is stopped, or paused on another
				// playlist, as in refreshPlaylistView.
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
				if (autoPlayTrack >= 0) {
					if (canAutoPlay)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				} else {
					if (autoPlayOnStart) {
						if (canAutoPlay)
							playTrack(0);
						autoPlayOnStart = false;
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			audioServiceBound = false;
		}
	};
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// Selects the shared cache file first, then asks the service to merge in this
			// activity's own cache file and delete it.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Radio99670_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			// serviceHelper is dropped together with the connection so no stale helper survives a
			// disconnect.
			serviceHelper = null;
		}
	};
	/**
	 * Each tick flips the time view between visible and invisible. It is started for a paused
	 * track and stopped elsewhere, and every stop is paired with setting the view visible so the
	 * time is never left hidden.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		private boolean blinkOn = false;

		@Override
		public final void run() {
			if (timeView != null) {
				timeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * Shows the service's position on the seek bar and time view. A position of -1 shows "0:00".
	 * It reposts itself every 1000 ms only while the service reports playing, so it ends by itself
	 * after a pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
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
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					// Without a seek bar only the time text is updated, and the next tick is
					// posted on the time view instead.
					int position = audioService.getPosition();

					if (position != -1)
						setTimeText(TimeFormatter.format(position));
					else
						setTimeText("0:00");
					if (audioService.isPlaying())
						timeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Builds the shared text with the title first and the present fields of album, artist and year
	 * in brackets. For example "Song (Album, Artist, 1999)", "Song (Artist)" or "Song (1999)". A
	 * remote item also gets a space and its URI. An empty title gives the URI alone, and a null
	 * item gives an empty string. A non-empty result is passed through R.string.listening_to.
	 */
	private String describeTrack(AudioItem item) {
		String trackDescription = "";

		if (item != null) {
			String title = item.title;

			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				trackDescription += title;
				if (hasAlbum || hasArtist || hasYear) {
					trackDescription += " (";
					if (hasAlbum) {
						trackDescription += album;
						if (hasArtist) {
							trackDescription += ", ";
							trackDescription += artist;
						}
						if (hasYear) {
							trackDescription += ", ";
							trackDescription += year;
						}
					} else {
						if (hasArtist) {
							trackDescription += artist;
							if (hasYear) {
								trackDescription += ", ";
								trackDescription += year;
							}
						} else {
							if (hasYear) {
								trackDescription += year;
							}
						}
					}
					trackDescription += ")";
				}
				if (item.hasShareableUri())
					trackDescription += (trackDescription.length() > 0 ? " " : "") + item.uri;
			} else {
				String fileName = item.uri;

				if (fileName != null && fileName.length() > 0)
					trackDescription = item.uri;
			}
		}
		if (trackDescription.length() > 0)
			trackDescription = getString(R.string.listening_to, trackDescription);
		return trackDescription;
	}

	/**
	 * Only MEDIA_MOUNTED counts, so a read-only or missing card returns false and setTrackAsSound
	 * refuses before starting any work.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Stores the code and track index first so an asynchronous permission answer can resume the
	 * request. Without storage permission it shows a rationale dialog when the platform asks for
	 * one, and otherwise requests the permission directly. Both paths return and wait for
	 * onRequestPermissionsResult. With permission already held, it maps code 1, 2 or 3 to a
	 * RingtoneManager type, sets the sound at once and clears the pending values.
	 */
	private void requestSoundWithPermission(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = trackIndex;

		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
		 != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(Radio99670.this,
			 "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
				 new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The permission is requested with the stored code so
								// onRequestPermissionsResult sees the same 1, 2 or 3.
								ActivityCompat.requestPermissions(Radio99670.this,
								 new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
				// The pending values stay set until the dialog buttons, the cancel listener or the
				// permission result clear them.
				return;
			} else {
				ActivityCompat.requestPermissions(Radio99670.this,
				 new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
				return;
			}
		}
		switch (requestCode) {
			case 1:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist with the given age limit
	 * in MAX_AGE_MILLISECS. The answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast, and the second one falls back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.ixlevan.usanews.Radio99670.PlaylistManager.action.LOAD", null,
		 Radio99670.this, Radio99670_PlaylistManager.class);

		String filePath = "Radio99670_playlist.json";
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", filePath);
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * False for a null url or one equal to lastBadUrl. For example, with lastBadUrl null, any
	 * non-null url returns true.
	 */
	private boolean isNewUrl(String fileUrl) {
		return (fileUrl != null && !fileUrl.equals(lastBadUrl));
	}

	/**
	 * Marks the fetch as finished by clearing the task and item, then builds the dialog text on
	 * the handler's thread. With info, the title becomes the item title, two line separators and
	 * the info description, and the listener block lists status, listeners, peak, maximum and
	 * bitrate. Without info only the title is kept and the block stays empty, which
	 * onPrepareDialog hides. Artist, album and year are blanked here, so those rows are hidden,
	 * and the scroll position restarts at 0.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public final void run() {
					// The loading dialog is removed rather than dismissed, so the next showDialog
					// builds a fresh one.
					removeDialog(DIALOG_TRACK_INFO_LOADING);
					String shoutcastInfo;

					// The empty value is compared by reference with TrackInfo2.empty().
					if (info == null || info == TrackInfo2.empty()) {
						trackInfoTitle = item.title;
						shoutcastInfo = "";
					} else {
						String l = System.getProperty("line.separator");

						trackInfoTitle = (info.getDescription().length() > 0 ? item.title + l + l + info
						 .getDescription() : item.title);
						// A non-zero status selects the online string.
						shoutcastInfo = getString(info.status
						 != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
						 + l + getString(R.string.metadata_current_listeners, info.currentListeners,
						 info.uniqueListeners)
						 + l + getString(R.string.metadata_peak_listeners, info.peakListeners) + l
						 + getString(R.string.metadata_max_listeners, info.maxListeners) + l
						 + getString(R.string.metadata_bitrate, info.bitrate);
					}
					trackInfoShoutcast = shoutcastInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to both the activity's playlist and the service's playlist, because they
	 * can be different objects. It then stores the mode name under PLAYLIST_MODE so
	 * getPlaylistMode prefers it later. The menu items pass a null message and show no toast.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;
		if (audioService != null) {
			Playlist p = audioService.getPlaylist();

			if (p != null)
				p.shuffleMode = shuffleMode;
		}
		SharedPreferences settings = getAppPreferences();

		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * The mode is sent to the service and the activity's playlist and stored under REPEAT_MODE.
	 * The PLAYLIST_LOADED and PLAYLIST_EXPANDED handlers still reset each new playlist to OFF.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		SharedPreferences settings = getAppPreferences();

		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * The same listener serves both buttons, so callers switch on the button id. A back-press or
	 * outside touch reaches only the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonClickListener,
	 DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this).setMessage(message)
		 .setPositiveButton(android.R.string.ok, buttonClickListener)
		 .setNegativeButton(android.R.string.cancel, buttonClickListener)
		 .setOnCancelListener(onCancelListener)
		 .create()
		 .show();
	}

	/**
	 * True when the service holds the same logical playlist as this screen, whether it is playing,
	 * paused or stopped. Most UI updates and broadcasts are ignored when it is false.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * The pause button shows, and play hides, only when the caller passes true and this playlist
	 * is on the service. Any other case shows play. Buttons are looked up lazily because onCreate
	 * may run before they exist.
	 */
	private void updatePlayButtons(boolean hideStopped) {
		boolean hidePlayPause = (hideStopped && isCurrentPlaylistPlaying());

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (hidePlayPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (hidePlayPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Before API 23 there is no runtime check for system settings, so it counts as granted.
	 */
	private boolean canWriteSystemSettings() {
		return (Build.VERSION.SDK_INT
		 >= Build.VERSION_CODES.M ? Settings.System.canWrite(Radio99670
		 .this) : true);
	}

	/**
	 * Stores the request, then explains the need in a dialog. OK opens the system write-settings
	 * screen for this package, and onActivityResult resumes the request if the permission was
	 * given. Cancel clears the pending values.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
		 new DialogInterface.OnClickListener() {

			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

						intent.setData(Uri.parse("package:com.ixlevan.usanews"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {

			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		});
	}

	// Hands the new playlist to the audio service, keeping the playing track selected.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist p = audioService.getPlaylist();

			// When the service's playlist is a different instance from the activity's but the same
			// logical list, the playing track's index is worked out again. The service's own index
			// is kept while its item still matches the current item; otherwise the new playlist is
			// searched by item, then by uri. For example, index -1 and the current item found at 5
			// selects 5. An unrelated service playlist returns early and is not replaced.
			if (p != null) {
				if (!p.equals(playlist)) {
					if (!p.isSamePlaylist(newPlaylist))
						return;
					int newTrackNum = p.getCurrentIndex();

					if (newTrackNum == -1 || !AudioItem.areSame(p.getItem(newTrackNum), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							newTrackNum = newPlaylist.indexOf(currentItem);
							if (newTrackNum == -1)
								newTrackNum = newPlaylist.indexOfUri(currentItem.uri);
						} else {
							newTrackNum = -1;
						}
					}
					if (newPlaylist.isValidIndex(newTrackNum))
						newPlaylist.setCurrentIndex(newTrackNum);
				}
				// The service's state is copied so the new list shows the right playing or paused
				// marker.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Null or empty messages are ignored, so callers may pass an optional text straight through.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(Radio99670.this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * 0xffffffff means "take the color from the theme": the toolbar_theme attribute's primary
	 * color becomes the accent. If no theme resolves, the previous accent, initially 0xdfffffff,
	 * stays. Any other value is used as given. The secondary color uses the theme's accent when
	 * the theme resolves. The play, pause and stop icons and the title and time text are then
	 * tinted with the accent.
	 */
	private void applyThemeColor(int primaryColor) {
		if (primaryColor == 0xffffffff) {
			int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

			if (toolbarTheme != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(this, toolbarTheme);
				accentColor = primaryColor;
			}
		} else {
			accentColor = primaryColor;
		}
		secondaryColor = accentColor;
		int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getAccentColor(this, toolbarTheme,
			 accentColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);

		if (play != null)
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		ImageView pause = (ImageView) findViewById(R.id.pause);

		if (pause != null)
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		TextView title = (TextView) findViewById(R.id.track_title);

		if (title != null)
			title.setTextColor(accentColor);
		TextView currentTime = (TextView) findViewById(R.id.time_current);

		if (currentTime != null)
			currentTime.setTextColor(accentColor);
		ImageView stop = (ImageView) findViewById(R.id.stop);

		if (stop != null)
			stop.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Checks run in order: storage mounted, playlist present, valid index, not a live stream, and
	 * telephony present for a ringtone. Each failure shows a long toast and stops. On success
	 * SetRingtoneService gets the item, the playlist folder and the type, and it reports back
	 * through the broadcasts that SetRingtoneReceiver is registered for.
	 */
	private void setTrackAsSound(int trackIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex))
					item = playlist.getItem(trackIndex);
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(Radio99670.this, getString(R.string.unable_to_set_live_stream,
						 getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Radio99670.this, R.string.unable_to_set_ringtone_on_wifi,
						 Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.ixlevan.usanews.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				} else {
					Toast.makeText(Radio99670.this, R.string.error_could_not_get_selected_item,
					 Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Radio99670.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Radio99670.this, getString(R.string.unable_to_set_no_external_storage,
			 getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTimeText(String s) {
		if (timeView == null)
			timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null)
			timeView.setText(s);
	}

	/**
	 * Selects the position on the playlist and reads the item back from the adapter. It stops when
	 * there is no item there or no service yet, though the new current index stays selected.
	 * Otherwise it hands the playlist to the service and sends the play action with TRACK_INDEX
	 * through startService, so playback does not depend on the binding.
	 */
	private void playTrack(int position) {
		if (playlist != null)
			playlist.setCurrentIndex(position);
		PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem selectedItem = null;

		if (listAdapter != null)
			selectedItem = (AudioItem) listAdapter.getItem(position);
		if (selectedItem == null)
			return;
		if (audioService != null) {
			audioService.setPlaylist(this.playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
		} else {
			return;
		}
		Intent intent = new Intent(audioService.getPlayAction(), null, Radio99670.this, audioService.getClass());

		intent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", position);
		startService(intent);
		// Clearing the cached title view makes syncPlaybackUi fetch the now-playing text again,
		// since it only sets the title while that view is null.
		titleView = null;
		// A service reference can remain after an unbind, so the service is bound again with the
		// play intent before the UI is synced.
		if (audioServiceBound == false) {
			audioServiceBinding = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			syncPlaybackUi();
		}
	}

	/**
	 * statusText is updated even when the title view cannot be found, so the saved state and the
	 * no-track checks still see the latest text.
	 */
	private void setTitleText(String s) {
		statusText = s;
		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(s);
	}

	/**
	 * Callers pass only the three RingtoneManager constants. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
	}

	private static String getEventName() {
		// Lowercasing "Radio" gives "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Builds a prototype playlist (the asset folder, automatic expansion, the stored shuffle mode,
	 * repeat off, and the class name as id). It stores that prototype as the manager's current
	 * playlist before sending EXPAND with the resource arrays and the JSON file name. The refresh
	 * animation runs until a PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.ixlevan.usanews.Radio99670.PlaylistManager.action.EXPAND",
		 null, getApplicationContext(), Radio99670_PlaylistManager.class);
		Playlist.PlaylistExpander prototypePlaylistExpander = new Playlist.PlaylistExpander(Radio99670.this);

		prototypePlaylistExpander.folder = "Radio99670/radio_playlist_15";
		prototypePlaylistExpander.expansionMode = ExpansionMode.AUTOMATIC;
		prototypePlaylistExpander.shuffleMode = getPlaylistMode();
		prototypePlaylistExpander.repeatMode = RepeatMode.OFF;
		prototypePlaylistExpander.id = getClass().getName();
		Radio99670_PlaylistManager.setCurrentPlaylist(prototypePlaylistExpander.build());
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILES_RES_ID",
		 R.array.Radio99670_track_files);
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TITLES_RES_ID",
		 R.array.Radio99670_track_titles);
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
		 R.array.Radio99670_track_descriptions);
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TRACK_TYPES_RES_ID",
		 R.array.Radio99670_track_types);
		String filePath = "Radio99670_playlist.json";
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", filePath);
		// Asks the manager to save after expanding.
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
	 * the scroll position. It then applies the launch autoplay rules. If the service is not
	 * connected yet, the flags stay set for onServiceConnected to use.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(Radio99670.this, Radio99670.this,
			 Radio99670.this, playlist, R.layout.audio_list_row_radio99670));
		} else {
			PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();

			if (listAdapter != null)
				listAdapter.setPlaylist(playlist);
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				// Only a stopped service, or one paused on another playlist, is interrupted; a
				// track of this playlist that is already playing or paused is left alone.
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			} else {
				if (!autoPlayOnStart) {
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			}
			// Reached from both branches, so one refresh uses up the start-at-first-track request.
			autoPlayOnStart = false;
		}
	}

	/**
	 * A named preferences file rather than getPreferences, so the shuffle and repeat modes are not
	 * tied to this activity class. The list position uses the activity's own file instead.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.ixlevan.usanews.AudioActivity", MODE_PRIVATE);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Tries the stored PLAYLIST_MODE first, then the activity's playlist, then the service, and
	 * finally SEQUENTIAL. A stored name must match a ShuffleMode constant, or valueOf throws.
	 */
	private ShuffleMode getPlaylistMode() {
		ShuffleMode shuffleMode = null;
		SharedPreferences settings = getAppPreferences();

		if (settings != null) {
			String storedMode = settings.getString("PLAYLIST_MODE", null);

			if (storedMode != null)
				shuffleMode = ShuffleMode.valueOf(storedMode);
		}
		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Reads the index saved by saveListPosition from the activity's private preferences,
	 * defaulting to the top of the list.
	 */
	private void restoreListPosition() {
		SharedPreferences settings = getPreferences(MODE_PRIVATE);

		if (settings != null) {
			int listIndex = settings.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	/**
	 * Records the first completely visible row, using 0 when none is fully visible. It also stores
	 * the player state name and current track index. Nothing is written until the layout manager
	 * exists.
	 */
	private void saveListPosition() {
		int listIndex;

		if (layoutManager != null) {
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;
		} else {
			return;
		}
		SharedPreferences settings = getPreferences(MODE_PRIVATE);

		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Any phone type other than NONE counts as telephony. So does a missing TelephonyManager.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Expands the refresh action view to show progress. Before the options menu exists it only
	 * sets startProgressWhenReady, and onCreateOptionsMenu starts the animation later.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * The flag is cleared as well, so a menu built later does not restart a finished animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	/**
	 * Does nothing unless this playlist is on the service. With a current track it sets the title
	 * only when the title view is not cached, shows the position, and starts the one-second
	 * updater while playing. Without a track it shows "0:00". The buttons follow isPlaying.
	 */
	private void syncPlaybackUi() {
		if (audioService != null && isCurrentPlaylistPlaying()) {
			if (audioService.hasCurrentTrack()) {
				int position;

				if (titleView == null) {
					String title = audioService.getNowPlayingText();

					setTitleText(title);
				}
				position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				// timeView has just been looked up by setTimeText, so the updater is only
				// scheduled when the layout has a time view.
				if (audioService.isPlaying() && timeView != null)
					timeView.postDelayed(progressUpdater, 1000);
			} else {
				setTimeText("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}

	/**
	 * The playlist is handed to the manager through a static setter before the SAVE intent is
	 * sent, and it is written to the same JSON file that loadPlaylist reads.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.ixlevan.usanews.Radio99670.PlaylistManager.action.SAVE", null,
		 this, Radio99670_PlaylistManager.class);
		String filePath = "Radio99670_playlist.json";

		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", filePath);
		Radio99670_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions come from rows the adapter cannot place and are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry carries the track position as its item id, so onContextItemSelected can read it
	 * back. An invalid position leaves the menu empty. A missing item gets a generic header and no
	 * track-info entry, and the ringtone entry also needs telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);

			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasTelephony())
				menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled)
				menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position, 0,
				 R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled)
				menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled)
				menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio99670_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared ActivityHelper with "material".
		return parentChecker.isParentReachable(Radio99670.this, "material");
	}

	/**
	 * 0xffffffff as the title color means there is no swatch color, so the controls keep their
	 * background. The accent goes through applyThemeColor, which treats the same value as "use the
	 * theme".
	 */
	@Override
	protected void onToolbarSwatchReady(int titleColor, int accentColor) {
		if (titleColor != 0xffffffff) {
			toolbarColor = titleColor;

			LinearLayout musicControlsContainer = (LinearLayout) findViewById(R.id.music_controls);

			if (musicControlsContainer != null)
				musicControlsContainer.setBackgroundColor(toolbarColor);
		}
		applyThemeColor(accentColor);
	}

	/**
	 * The settings screen's result code is not used; canWrite is checked directly instead. When
	 * both pending values are still set, the request resumes through requestSoundWithPermission,
	 * which may still ask for storage permission.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSystemSettings()) {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1)
					requestSoundWithPermission(pendingRequestCode, pendingRingtoneType);
			} else {
				pendingRequestCode = -1;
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
	 * Play sends the play action with the current index, or 0 with no playlist. Pause and stop go
	 * straight to the service. Previous and next go to the service only while it holds this
	 * playlist; otherwise they just move the local selection and redraw the list, without playing
	 * anything.
	 */
	@Override
	public void onClick(View v) {
		if (v == null)
			return;
		int id = v.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, Radio99670.this,
				 audioService.getClass());
				intent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", playlist != null ? playlist
				 .getCurrentIndex() : 0);
				intent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, Radio99670.this, audioService
				 .getClass());

				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, Radio99670.this, audioService
				 .getClass());

				startService(intent);
			}
		} else if (id == R.id.prev) {
			if (isCurrentPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, Radio99670.this, audioService
				 .getClass());

				startService(intent);
			} else {
				if (playlist != null) {
					playlist.moveToPrevious();

					RecyclerView.Adapter listAdapter = recyclerView.getAdapter();

					if (listAdapter != null)
						listAdapter.notifyDataSetChanged();
				} else {
					Toast.makeText(Radio99670.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					 .show();
				}
			}
		} else if (id == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getNextAction(), null, Radio99670.this, audioService
				 .getClass());

				startService(intent);
			} else {
				if (playlist != null) {
					playlist.moveToNext(AdvanceReason.MANUAL);

					RecyclerView.Adapter listAdapter = recyclerView.getAdapter();

					if (listAdapter != null)
						listAdapter.notifyDataSetChanged();
				} else {
					Toast.makeText(Radio99670.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					 .show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between the stored mode and its opposite, showing a toast for each.
			if (getPlaylistMode() == ShuffleMode.SEQUENTIAL)
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or a null mode
			// counts as OFF, so the first tap turns on repeat of one track.
			switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id holds the track position set by onCreateItemContextMenu. An id of -1 is
		// passed straight to the superclass.
		int position = item.getItemId();

		if (position != -1) {
			switch (item.getGroupId()) {
				// The sound entries check the write-settings permission first and then storage
				// permission inside requestSoundWithPermission, using code 1, 2 or 3 for the type.
				case CONTEXT_MENU_GROUP_RINGTONE:
					if (ringtoneMenuEnabled) {
						if (canWriteSystemSettings())
							requestSoundWithPermission(1, position);
						else
							requestWriteSettingsPermission(1, position);
					}
					break;
				case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
					if (notificationMenuEnabled) {
						if (canWriteSystemSettings())
							requestSoundWithPermission(2, position);
						else
							requestWriteSettingsPermission(2, position);
					}
					break;
				case CONTEXT_MENU_GROUP_ALARM_SOUND:
					if (alarmMenuEnabled) {
						if (canWriteSystemSettings())
							requestSoundWithPermission(3, position);
						else
							requestWriteSettingsPermission(3, position);
					}
					break;
				// Shares describeTrack's text, or a listening-to line with the app name when the
				// item yields nothing. No share intent is started when the item cannot be read.
				case CONTEXT_MENU_GROUP_SHARE:
					if (shareMenuEnabled) {
						String shareMsg = "";
						Intent shareIntent = null;

						if (playlist != null) {
							AudioItem selected = playlist.getItem(position);

							if (selected != null) {
								shareMsg = describeTrack(selected);
								if (shareMsg.length() == 0)
									shareMsg = getString(R.string.listening_to, AppUtils.getAppName(
									 Radio99670.this, stationIndex));
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);
							} else {
								Toast.makeText(Radio99670.this, R.string
								 .error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(Radio99670.this, R.string.error_no_playlist,
							 Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				// Only stores the item and shows the loading dialog; onPrepareDialog starts the
				// actual fetch.
				case CONTEXT_MENU_GROUP_TRACK_INFO:
					if (playlist != null) {
						AudioItem selected = playlist.getItem(position);

						if (selected != null) {
							trackInfoItem = selected;
							showDialog(DIALOG_TRACK_INFO_LOADING);
						}
					}
					break;
				// Wraps a PLAY intent for this position in a PendingIntent, together with a
				// pending load intent for the playlist file. The cache service can then start
				// playback once the download ends. A fresh request code each time keeps the system
				// from handing back an earlier PendingIntent for an equal intent. A bound cache
				// service queues the download directly; otherwise the service is started with
				// DOWNLOAD and the autoplay extras.
				case CONTEXT_MENU_GROUP_CACHE_DOWNLOAD_AND_PLAY:
					if (playlist != null) {
						AudioItem selected = playlist.getItem(position);

						if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
							int requestCode = RequestCodes.next();
							String title = selected.title;
							Intent intent = new Intent("com.ixlevan.usanews.audio.action.PLAY", null, Radio99670.this,
							 AudioService.class);

							intent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", position);
							intent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
							if (playlist != null)
								intent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_ID", playlist.id);
							intent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_MANAGER_PREFIX",
							 Radio99670_PlaylistManager.getPackagePrefix());
							if (title != null && !title.isEmpty())
								intent.putExtra("com.ixlevan.usanews.extra.TITLE", title);
							Intent loadIntent = Radio99670_PlaylistManager.newLoadIntent(this,
							 "Radio99670_playlist.json");

							intent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_LOAD_INTENT",
							 PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);

							if (pendingIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.queueDownload(selected.uri, false, true, pendingIntent);
								} else {
									Intent cacheIntent = new Intent("com.ixlevan.usanews.AudioCache.action.DOWNLOAD",
									 null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.ixlevan.usanews.extra.FROM_URI", selected.uri);
									cacheIntent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(cacheIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								 Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				// A bound cache service downloads directly; otherwise it is started with AUTOPLAY
				// false.
				case CONTEXT_MENU_GROUP_CACHE_DOWNLOAD:
					if (playlist != null) {
						AudioItem selected = playlist.getItem(position);

						if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
							if (audioCacheService == null) {
								Intent intent = new Intent("com.ixlevan.usanews.AudioCache.action.DOWNLOAD",
								 null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ixlevan.usanews.extra.FROM_URI", selected.uri);
								intent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY", false);
								startService(intent);
							} else {
								audioCacheService.downloadFile(selected.uri);
							}
						}
					}
					break;
				// Cancelling needs a bound cache service; otherwise the selection is ignored.
				case CONTEXT_MENU_GROUP_CACHE_CANCEL:
					if (playlist != null && audioCacheService != null) {
						AudioItem selected = playlist.getItem(position);

						if (selected != null)
							audioCacheService.cancelDownload(selected.uri);
					}
					break;
				case CONTEXT_MENU_GROUP_PLAY_TRACK:
				case CONTEXT_MENU_GROUP_SKIP_TO_TRACK:
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause and stop act only on the track that the service is playing from this
				// playlist.
				case CONTEXT_MENU_GROUP_PAUSE:
					if (audioService != null && playlist != null) {
						boolean samePlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));

						if (samePlaylist && playlist.isCurrentIndex(position)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, Radio99670.this,
							 audioService.getClass());
							startService(intent);
						}
					}
					break;
				case CONTEXT_MENU_GROUP_STOP:
					if (audioService != null && playlist != null) {
						boolean samePlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));

						if (samePlaylist && playlist.isCurrentIndex(position)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, Radio99670
							 .this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				// For the current track the service stops playback before the cached progress is
				// reset to 0. Any other track only has its progress reset, and only when the cache
				// service is bound. The list is redrawn whenever something changed.
				case CONTEXT_MENU_GROUP_CACHE_STOP:
					if (audioService != null && playlist != null) {
						boolean updateNeeded = false;
						boolean samePlaylist = (playlist.isSamePlaylist(audioService.getPlaylist()));

						if (samePlaylist && playlist.isCurrentIndex(position)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(position), 0);
							}
							updateNeeded = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(position), 0);
								updateNeeded = true;
							}
						}
						if (updateNeeded) {
							RecyclerView.Adapter listAdapter = recyclerView.getAdapter();

							if (listAdapter != null)
								listAdapter.notifyDataSetChanged();
						}
					}
					break;
				// A bound cache service deletes directly; otherwise the service is started with a
				// DELETE intent.
				case CONTEXT_MENU_GROUP_CACHE_DELETE:
					if (playlist != null) {
						AudioItem selected = playlist.getItem(position);

						if (selected != null) {
							if (audioCacheService == null) {
								Intent intent = new Intent("com.ixlevan.usanews.AudioCache.action.DELETE",
								 null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ixlevan.usanews.extra.FROM_URI", selected.uri);
								startService(intent);
							} else {
								audioCacheService.deleteFile(selected.uri);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Inflates the radio controls, wires the buttons and list, and restores any saved state. It
	 * decides on autoplay, then obtains the playlist. When the manager is idle, an expandable list
	 * is loaded through it, and any other list is built from the resource arrays and shown at
	 * once. When the manager is busy, the playlist arrives by broadcast once onStart registers the
	 * receivers.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio99670_activity_title);
		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);

		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated root keeps the id from the radio_controls layout.
			musicControls.setInflatedId(View.NO_ID);
			if (musicControls.inflate() == null)
				musicControls.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (stationIndex == -1)
			stationIndex = AppUtils.getAppNameResId(Radio99670.this);
		boolean wasGetting = false;

		if (savedInstanceState != null) {
			wasGetting = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = wasGetting;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending fetch saved by an earlier instance counts as fetching too, so the playlist
			// is loaded without an age limit.
			if (trackInfoItem != null)
				wasGetting = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTitleText(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		boolean fromNotification = false;
		Intent callerIntent = getIntent();

		if (callerIntent != null) {
			// The autoplay track is read only on a fresh start, so a recreated activity does not
			// start the same track again.
			if (savedInstanceState == null)
				autoPlayTrack = callerIntent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = callerIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayOnStart = (savedInstanceState == null && fromNotification == false ? true
		 : false);
		if (!Radio99670_PlaylistManager.isLoadingOrExpanding(Radio99670.this)) {
			playlistExpandable = Playlist.isExpandable(Radio99670.this,
			 R.array.Radio99670_track_types, R.array.Radio99670_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// With track info in progress the age limit is 0; otherwise it is one day.
				loadPlaylist(wasGetting || showingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
			} else {
				Playlist.PlaylistExpander prototypePlaylistExpander = new Playlist.PlaylistExpander(
				 Radio99670.this);

				prototypePlaylistExpander.folder = "Radio99670/radio_playlist_15";
				Playlist.PlaylistExpander trackExpander = prototypePlaylistExpander.addTracks(Radio99670.this,
				 R.array.Radio99670_track_files, R.array.Radio99670_track_titles,
				 R.array.Radio99670_track_descriptions, R.array.Radio99670_track_types);
				trackExpander.expansionMode = ExpansionMode.AUTOMATIC;
				trackExpander.shuffleMode = getPlaylistMode();
				trackExpander.repeatMode = RepeatMode.OFF;
				trackExpander.id = getClass().getName();
				playlist = trackExpander.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(Radio99670.this,
				 R.array.Radio99670_track_types, R.array.Radio99670_track_files);
			}
			// Only an expansion shows the refresh animation; a plain load does not.
			if (Radio99670_PlaylistManager.isExpanding(Radio99670.this))
				startRefreshAnimation();
		}
		// Hardware volume keys then adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(Radio99670.this,
		 (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		if (display != null)
			displayRotation = display.getRotation();
		// 0xffffffff tells applyThemeColor to take the accent from the toolbar theme until
		// onToolbarSwatchReady supplies one.
		applyThemeColor(0xffffffff);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is pinned to the toolbar with its icon, or removed when hidden.
		if (shareActionVisible) {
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
		// The refresh item is kept only for expandable playlists. An animation requested before
		// the menu existed starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshAnimation();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(Radio99670.this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// The pending info task is cancelled so it does not deliver to a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int menuItemId = item.getItemId();

		switch (menuItemId) {
			// The list position is saved before expansion so restoreListPosition can scroll back
			// once the new playlist is shown.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// The shuffle items leave handled false, so the superclass also sees them.
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					RepeatMode repeatMode = RepeatMode.ALL_TRACKS;

					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					RepeatMode repeatMode = RepeatMode.ONE_TRACK;

					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					RepeatMode repeatMode = RepeatMode.OFF;

					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Radio99670.this,
					 audioService.getClass());

					startService(intent);
				}
				handled = true;
				break;
			// With a current track, the share text uses the now-playing text unless it equals the
			// no-track string, plus the item's shareable uri. Otherwise it describes the
			// playlist's current item. Any empty result falls back to a listening-to line with the
			// app name.
			case R.id.share:
				String shareMsg = "";

				if (audioService != null && audioService.hasCurrentTrack()) {
					String title = audioService.getNowPlayingText();

					if (title != null && title.length() > 0 && !title.equals(getString(R.string
					 .no_track)))
						shareMsg = getString(R.string.listening_to, title);
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.hasShareableUri()) {
						if (shareMsg.length() > 0)
							shareMsg += " ";
						shareMsg += item2.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem item2 = playlist.getCurrentItem();

					shareMsg = describeTrack(item2);
				}
				if (shareMsg.length() == 0)
					shareMsg = getString(R.string.listening_to, AppUtils.getAppName(Radio99670.this,
					 stationIndex));
				Intent shareIntent = new Intent(Intent.ACTION_SEND);

				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);
				startActivity(shareIntent);
				handled = true;
				break;
			default:
				break;
		}
		if (!handled)
			handled = super.onOptionsItemSelected(item);
		return handled;
	}

	/**
	 * A background pass over the playlist that reconciles cache entries with files on storage and
	 * with the service's playback state. It returns whether anything changed so onPostExecute can
	 * redraw the list. Every field it reads goes through owner. The pass stops early once
	 * cancelled, as onStop does.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
		Radio99670 owner;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Boolean doInBackground(Object... params) {
			Playlist playlist = owner.playlist;
			boolean syncNeeded = false;

			// The pass needs both a playlist and a bound cache service; otherwise it reports no
			// change.
			if (playlist != null && owner.audioCacheService != null) {
				boolean storageReady = isExternalStorageMounted();
				boolean connected = NetworkState.isConnected();

				if (owner.audioService != null) {
					boolean playlistIsActive = (owner.playlist.isSamePlaylist(owner.audioService
					 .getPlaylist()));
					// When this playlist is not on the service, the empty item stands in as the
					// current track.
					AudioItem currentTrack = (playlistIsActive ? owner.audioService
					 .getCurrentItem() : AudioItem.empty());
					int trackCount = owner.playlist.size();

					for (int trackIndex2 = 0; trackIndex2 < trackCount && !isCancelled(); ++trackIndex2) {
						AudioItem item = owner.playlist.getItem(trackIndex2);

						if (item != null) {
							String fileUrl = item.uri;
							boolean currentOnPlaylist = item.isSameAs(currentTrack);

							if (owner.audioCacheService.isTracked(fileUrl)) {
								CacheItem ci = owner.audioCacheService.getCacheItem(fileUrl);

								// A complete entry whose file is gone, or whose storage is
								// unmounted, loses its complete flag. A DOWNLOADED entry that is
								// not yet complete becomes complete when its file exists, and is
								// reset to NONE when it does not.
								if (ci.complete) {
									boolean needsCacheReset = !(storageReady && owner.audioCacheService
									 != null && ci.fileName != null && ci.fileName.length() > 0 && new File(owner
									 .audioCacheService.getFilePath(ci.fileName)).exists());

									if (needsCacheReset == true) {
										owner.audioCacheService.setComplete(fileUrl, false);
										syncNeeded = true;
									}
								} else {
									if (ci.state == CacheState.DOWNLOADED) {
										boolean needsCacheReset = !(storageReady && owner
										 .audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0
										 && new File(owner.audioCacheService.getFilePath(ci.fileName)).exists());

										if (needsCacheReset == false) {
											owner.audioCacheService.setComplete(fileUrl, true);
										} else {
											owner.audioCacheService.setCacheState(fileUrl, CacheState.NONE);
										}
										syncNeeded = true;
									}
								}
								CacheState cacheState = ci.state;

								// Queued entries start downloading only while connected, and only
								// for downloadable items that are not live streams.
								if (connected && cacheState == CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										owner.audioCacheService.downloadFile(item.uri);
									}
								} else if (cacheState == CacheState.PLAYING
								 || cacheState == CacheState.STREAMING) {
									if (playlistIsActive == false || currentOnPlaylist == false) {
										owner.audioCacheService.setCacheState(fileUrl, CacheState.STOPPED);
										syncNeeded = true;
									}
								}
							}
							// The current track takes STREAMING, PLAYING or PAUSED from the
							// service. A stopped service skips it with continue, leaving its state
							// and the change flag untouched.
							if (playlistIsActive && currentOnPlaylist) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setCacheState(fileUrl, CacheState.STREAMING);
									} else {
										owner.audioCacheService.setCacheState(fileUrl, CacheState.PLAYING);
									}
								} else {
									if (owner.audioService.isPaused()) {
										owner.audioCacheService.setCacheState(fileUrl, CacheState.PAUSED);
									} else {
										continue;
									}
								}
								syncNeeded = true;
							}
						}
					}
				} else {
					// Without a connected audio service only the file checks run; playback states
					// are not touched.
					int trackCount = owner.playlist.size();

					for (int trackIndex2 = 0; trackIndex2 < trackCount && !isCancelled(); ++trackIndex2) {
						AudioItem item = owner.playlist.getItem(trackIndex2);

						if (item != null) {
							String fileUrl = item.uri;

							if (owner.audioCacheService.isTracked(fileUrl)) {
								CacheItem ci = owner.audioCacheService.getCacheItem(fileUrl);

								if (ci.complete) {
									boolean needsCacheReset = !(storageReady && owner.audioCacheService
									 != null && ci.fileName != null && ci.fileName.length() > 0 && new File(owner
									 .audioCacheService.getFilePath(ci.fileName)).exists());

									if (needsCacheReset == true) {
										owner.audioCacheService.setComplete(fileUrl, false);
										syncNeeded = true;
									}
								} else {
									if (ci.state == CacheState.DOWNLOADED) {
										boolean needsCacheReset = !(storageReady && owner
										 .audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0
										 && new File(owner.audioCacheService.getFilePath(ci.fileName)).exists());

										if (needsCacheReset == false) {
											owner.audioCacheService.setComplete(fileUrl, true);
										} else {
											owner.audioCacheService.setCacheState(fileUrl, CacheState.NONE);
										}
										syncNeeded = true;
									}
								}
							}
						}
					}
				}
			} else if (owner.playlist != null) {
				AudioCacheService service = owner.audioCacheService;
			}
			return syncNeeded;
		}

		@Override
		protected final void onPostExecute(Boolean cacheSyncRequired) {
			// Cancelled passes never redraw the list, even when they found changes.
			if (!isCancelled() && cacheSyncRequired && owner.recyclerView != null) {
				RecyclerView.Adapter listAdapter = owner.recyclerView.getAdapter();

				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The loading dialog is indeterminate, and cancelling it cancels the fetch and removes the
	 * dialog so the next show builds a fresh one. The result dialog inflates trackInfoView, which
	 * onPrepareDialog fills; OK or cancel clears showingTrackInfo so a recreated activity does not
	 * show it again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case DIALOG_TRACK_INFO_LOADING:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_TRACK_INFO_LOADING);
						}
					}
				});
				break;
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
				 .setView(trackInfoView)
				 .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int whichButton) {
						showingTrackInfo = false;
					}
				})
				 .setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(DialogInterface dialog) {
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
	 * The result dialog fills each section from the trackInfo fields. An empty field hides its
	 * heading, divider and text. The loading dialog starts the fetch that fits the item and then
	 * waits for showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				// showingTrackInfo must be set before the rows are filled; otherwise the view is
				// left as it was.
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

					if (textView != null)
						textView.setText(trackInfoTitle != null && trackInfoTitle.length()
						 > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);

					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null) {
								// The scroll is posted so it runs after the new text is laid out.
								scrollView.post(new Runnable() {

									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
					return;
				}
				break;
			case DIALOG_TRACK_INFO_LOADING:
				final AudioItem item = trackInfoItem;

				if (item != null) {
					TrackInfoCallback callback;

					// A live stream is queried with StreamInfoTask unless its uri matches
					// lastBadUrl, in which case empty info is shown at once.
					if (item.type.isLiveStream()) {
						boolean urlOkay = isNewUrl(item.uri);

						if (urlOkay) {
							trackInfoItem = item;
							StreamInfoTask spiTask = new StreamInfoTask(new Radio99670StreamInfoListener(this, item));

							trackInfoTask = spiTask;
							spiTask.execute(new String[] { item.uri });
						} else {
							showTrackInfo(item, TrackInfo2.empty());
						}
						return;
					} else {
						trackInfoItem = item;
						callback = new Radio99670TrackInfoCallback(this, item);
						// An asset is opened through the AssetManager. A non-empty playlist folder
						// is prefixed, so folder "Radio99670/radio_playlist_15" and uri "a.mp3"
						// open "Radio99670/radio_playlist_15/a.mp3". A failed open posts the
						// show-info runnable instead of running a task. Other items are fetched by
						// RemoteInfoTask from their uri.
						if (item.isAsset()) {
							AssetInfoTask aifTask = new AssetInfoTask(callback);

							trackInfoTask = aifTask;
							try {
								String fromUri = item.uri;
								String folderName = (playlist != null ? playlist.folder : null);

								if (folderName != null && !"".equals(folderName)) {
									fromUri = folderName + "/" + fromUri;
								}
								aifTask.execute(new AssetFileDescriptor[] { Radio99670.this.getAssets()
								 .openFd(fromUri) });
							} catch (IOException ioe) {
								ioe.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Radio99670ShowTrackInfoRunnable(this, item));
								}
							}
						} else {
							RemoteInfoTask rifTask = new RemoteInfoTask(callback);

							trackInfoTask = rifTask;
							rifTask.execute(new String[] { item.uri });
						}
						return;
					}
				} else if (handler != null) {
					// With no item to fetch, the error runnable is posted so the loading dialog
					// does not stay open.
					handler.post(new Radio99670ErrorRunnable(this));
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean prepared = super.onPrepareOptionsMenu(menu);

		return prepared;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.ixlevan.usanews.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	/**
	 * Drops every broadcast while the service holds another playlist. Each STATE_CHANGED updates
	 * the title, buttons, time and blinker for the new state and then redraws the list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			if ("com.ixlevan.usanews.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.ixlevan.usanews.extra.STATE");
				intent.getIntExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 0);
				// The state extra must hold a PlaybackState name, or valueOf throws.
				PlaybackState state = PlaybackState.valueOf(stateString);
				RecyclerView.Adapter listAdapter;

				switch (state) {
					// Preparing shows the new title and the pause button, stops any blinking and
					// resets the time to "0:00".
					case Preparing:
						if (audioService != null) {
							String title = audioService.getNowPlayingText();

							setTitleText(title);
						}
						updatePlayButtons(true);
						if (blinker != null) {
							if (timeView != null) {
								blinker.stop();
								timeView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						break;
					case Playing:
						syncPlaybackUi();
						updatePlayButtons(true);
						if (blinker != null) {
							if (timeView != null) {
								blinker.stop();
								timeView.setVisibility(View.VISIBLE);
							}
						}
						break;
					// Paused shows the play button and blinks the time until playback resumes or
					// stops.
					case Paused:
						updatePlayButtons(false);
						if (blinker != null)
							blinker.start();
						break;
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						updatePlayButtons(false);
						if (blinker != null) {
							if (timeView != null) {
								blinker.stop();
								timeView.setVisibility(View.VISIBLE);
							}
						}
						// After a stop, a leftover track title is cleared, while the no-track text
						// stays.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTitleText("");
						break;
					default:
						break;
				}
				listAdapter = recyclerView.getAdapter();
				if (listAdapter != null)
					listAdapter.notifyDataSetChanged();
			} else if ("com.ixlevan.usanews.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra counts as 0.
					int position = intent.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);

					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.ixlevan.usanews.extra.NOW_PLAYING_TEXT");

				// An empty text shows the no-track string. While the service is stopped, any other
				// text is blanked unless the title already shows no-track.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							text = "";
					}
				}
				setTitleText(text);
			} else if ("com.ixlevan.usanews.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.ixlevan.usanews.broadcast.ERROR".equals(action)) {
				String errMsg = intent.getStringExtra("com.ixlevan.usanews.extra.ERROR_MESSAGE");

				if (errMsg != null)
					setTitleText(errMsg);
			}
		}
	}

	/**
	 * Takes the manager's current playlist after a load or expansion, resets it to repeat OFF and
	 * the stored shuffle mode, and passes it through syncServicePlaylist and refreshPlaylistView.
	 * A failed load falls back to expansion, and an expansion error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.ixlevan.usanews.Radio99670.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// startPlaying is worked out before the playlist field changes, so it compares the
				// service against the previous playlist.
				boolean startPlaying = (audioService != null && (audioService.getPlaylist() == null
				 || audioService.getPlaylist().isSamePlaylist(playlist)));
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio99670_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					// A loaded playlist is saved again here; the expanded branch relies on the
					// save requested by expandPlaylist.
					savePlaylist();
					if (startPlaying == true) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					syncPlaybackUi();
					if (audioService != null && isCurrentPlaylistPlaying()) {
						if (audioService.getState() == PlaybackState.Paused) {
							if (blinker != null)
								blinker.start();
						}
					}
				}
			} else if ("com.ixlevan.usanews.Radio99670.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.ixlevan.usanews.Radio99670.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean startPlaying = (audioService != null && (audioService.getPlaylist() == null
				 || audioService.getPlaylist().isSamePlaylist(playlist)));
				RepeatMode repeatMode = RepeatMode.OFF;
				ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio99670_PlaylistManager.getCurrentPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (startPlaying == true) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			} else if ("com.ixlevan.usanews.Radio99670.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.ixlevan.usanews.Radio99670.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status_str = intent.getStringExtra("com.ixlevan.usanews.PlaylistManager.extra.STATUS");

				if (status_str != null) {
					// The status extra must hold a PlaylistStatus name, or valueOf throws.
					PlaylistStatus status = PlaylistStatus.valueOf(status_str);

					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
	 int[] grantResults) {
		// Codes 1 to 3 match those passed by requestSoundWithPermission. A grant sets the pending
		// track as that sound type. The pending values are cleared whether or not permission was
		// given.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed on return. An EXPANDED status expands again, a
		// SAVED one reloads with a one-day limit, and any other status does nothing.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Radio99670_PlaylistManager.getStatus(Radio99670.this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else {
				if (status == PlaylistStatus.SAVED) {
					loadPlaylist(DateUtils.DAY_IN_MILLIS);
				}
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
	public void onPause() {
		super.onPause();
		// Saving on every pause keeps the scroll position that restoreListPosition reads up to
		// date.
		saveListPosition();
		configChanging = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores the same keys that onCreate reads back. The dialog's scroll position is taken from
	 * the live view only while the dialog is showing, and otherwise keeps its last value.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);

				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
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
	public void onStart() {
		super.onStart();
		playbackMode = PodcastPreferences.getPlayerType(this);
		// Binds with a START intent only when neither bound nor already binding; the binding flag
		// stops a second bind before the first connects.
		if (audioServiceBound == false && audioServiceBinding == false) {
			audioServiceBinding = true;
			Intent bindIntent = new Intent("com.ixlevan.usanews.audio.action.START", null, Radio99670
			 .this, AudioService.class);

			bindIntent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
			bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered once per start, and onStop unregisters and
		// clears it so the next start registers again.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlevan.usanews.broadcast.STATE_CHANGED");

			filter.addAction("com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixlevan.usanews.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixlevan.usanews.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixlevan.usanews.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET");

			filter.addAction("com.ixlevan.usanews.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
			 "com.ixlevan.usanews.Radio99670.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.ixlevan.usanews.Radio99670.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixlevan.usanews.Radio99670.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixlevan.usanews.Radio99670.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixlevan.usanews.Radio99670.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		// A service reference kept from an earlier connection is used here; a new connection runs
		// the same sync again.
		syncPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// The playlist is saved only when the manager is not already saving or expanding it.
		if (playlistExpandable) {
			if (Radio99670_PlaylistManager.isSavingOrExpanding(Radio99670.this) == false)
				savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Also unbinds while a connection is still pending, matching the flags set in onStart and
		// playTrack.
		if (audioServiceBound || audioServiceBinding) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}
		// onServiceConnected starts the blinker again after the next onStart binds.
		if (blinker != null && timeView != null) {
			blinker.stop();
			timeView.setVisibility(View.VISIBLE);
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
		// Clearing the cached title view and seek bar makes the next sync look them up again and
		// refresh the title.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}
}
