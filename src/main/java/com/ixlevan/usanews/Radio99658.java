/*
 * Drives a radio playlist screen: a RecyclerView of tracks with play, pause and stop controls,
 * track-info dialogs, sharing, and setting a track as ringtone, notification or alarm sound.
 * onCreate either builds the playlist from resource arrays or asks the playlist manager service to
 * load or expand it; that service's local broadcasts later install the result through
 * PlaylistManagerReceiver. onStart binds the audio service and registers the receivers.
 * onServiceConnected reconciles the activity's playlist with the service's and may auto-play, and
 * onStop saves, unbinds and unregisters. pendingRequestCode and pendingItemIndex carry a ringtone
 * request across the permission steps.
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

public class Radio99658 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

	/**
	 * Static, so every instance shares it; isParentReachable passes it this activity and the
	 * string "material".
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();

	/**
	 * Ids for the managed dialogs. DIALOG_GETTING_TRACK_INFO is an indeterminate spinner shown
	 * while a lookup task runs, and showTrackInfo replaces it with DIALOG_TRACK_INFO once the
	 * lookup finishes.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	private static final int DIALOG_TRACK_INFO = 2;

	/**
	 * Passed to the manager service for load, expand and save, and to createLoadIntent on the
	 * download-with-auto-play path.
	 */
	private static final String Radio99658_PLAYLIST_FILENAME = "Radio99658_playlist.json";

	/**
	 * Set from the vibrant swatch in onToolbarSwatchReady and painted on the controls bar.
	 */
	private int toolbarColor;

	/**
	 * Stays -1 until onCreate fills it from AppUtils.getAppNameResId. Both share paths pass it to
	 * AppUtils.getAppName to build the fallback text.
	 */
	int defaultArtRes = -1;

	/**
	 * Ringtone request in flight: request code 1, 2 or 3 (ringtone, notification, alarm) and the
	 * list index. -1 means none, and every end of the permission flow resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;

	/**
	 * Re-read from PodcastPreferences on each onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * Created once and reused by showToast, which only changes its text before showing it again.
	 */
	private Toast toast = null;

	/**
	 * Both start as white with 0xdf alpha; applyColorTheme replaces them from the toolbar theme or
	 * the swatch.
	 */
	private int textColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;

	// Audio service api
	private AudioService audioService;
	/**
	 * serviceBinding is set when bindService is called, and serviceBound when the connection
	 * arrives. onStart binds only if both are false. onStop unbinds if either is true, so a bind
	 * still pending at stop is undone as well.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Feature switches for the context menu. onCreateItemContextMenu adds an entry only when its
	 * flag is set, and onContextItemSelected checks the flag again before acting.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;

	/**
	 * When true, the toolbar share item is pinned as an action; otherwise onCreateOptionsMenu
	 * removes it.
	 */
	private boolean shareShowAsAction = true;

	// Views
	private TextView trackTitleView;
	/**
	 * These views are looked up lazily by the helpers that use them. onStop clears seekBar, so the
	 * next use looks it up again.
	 */
	private TextView currentTimeView;
	private SeekBar seekBar;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Content view inflated for DIALOG_TRACK_INFO. The trackInfo strings below are what
	 * onPrepareDialog writes into it and what onSaveInstanceState keeps across recreation;
	 * trackInfoScrollY restores the description's scroll offset.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is saved under GettingTrackInfo, so a recreated
	 * activity knows a lookup was under way.
	 */
	AudioItem trackInfoItem;

	/**
	 * The running lookup task, cancelled when the spinner dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with a uri by hasNewHtml and kept in saved state.
	 */
	volatile String lastHtml;

	/**
	 * May be replaced by the service's instance in onServiceConnected or by the manager's in
	 * PlaylistManagerReceiver. Read it through this field rather than keeping other references to
	 * it.
	 */
	private Playlist playlist;

	/**
	 * True when the track resource arrays must be expanded through the manager service. It also
	 * decides whether onStop saves and whether onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * Auto-play requests, used by onServiceConnected or refreshList, whichever first finds both
	 * the playlist and the service. autoPlayTrack -1 means no specific track was asked for.
	 */
	private boolean autoPlayFirst;
	private int autoPlayTrack = -1;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
	 */
	private boolean retainingInstance;

	// Recyclerview
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * refreshMenuItem exists only after onCreateOptionsMenu and only while needRefreshAction is
	 * set. startProgressWhenReady records a spinner request made before the menu was built, which
	 * onCreateOptionsMenu replays; both flags survive recreation through saved state.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	/**
	 * True while the info dialog is open; its OK and cancel handlers clear it, and onCreate reads
	 * it to choose the playlist load age.
	 */
	boolean showingTrackInfo;

	/**
	 * All three receivers go through the local broadcast manager. They are registered in onStart
	 * and unregistered and nulled in onStop.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Filled by cacheConnection while bound. Helpers that need it fall back to starting
	 * AudioCacheService with an intent while it is null.
	 */
	private AudioCacheService audioCacheService;
	private CacheConnectionState connectedService;
	private boolean cacheBound;

	/**
	 * Last text given to setTrackTitle. It is saved in state and compared with R.string.no_track
	 * to decide whether a stop clears the title.
	 */
	private String statusText;

	/**
	 * Visibility to apply on the next blink tick. Because it starts false, the first tick hides
	 * the time.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so runnables posted to it run on the main looper.
	 */
	private final Handler handler = new Handler();

	/**
	 * Rotation read in onCreate, or -1 if no display was returned.
	 */
	private int displayRotation = -1;

	// Audio service connection

	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName className,
				final IBinder binder) {
			// audioService can still be null after this line, which every check below allows for.
			ServiceBinder serviceBinder = (ServiceBinder) binder;
			audioService = (AudioService) serviceBinder.serviceReference.get();
			serviceBound = true;

			// Brings the controls in line with whatever the service is already doing before any
			// auto-play starts.
			updatePlaybackUi();

			// A service paused on this playlist restarts the time blink that onStop turned off.
			if (audioService != null && isCurrentPlaylistPlaying()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// There are three cases. If the service holds this same playlist, its instance, with
			// its index and state, is adopted. If it holds none or an empty one, ours is pushed to
			// it. If it holds a different non-empty playlist, both are left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// A specific track from the launch intent wins over autoPlayFirst and clears both,
				// so refreshList will not auto-play again. As in refreshList, either plays only when
				// the service is stopped, or paused on a different playlist.
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayFirst = false;
					return;
				}
				if (autoPlayFirst) {
					if (canAutoPlay) {
						playTrackAt(0);
					}
					autoPlayFirst = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName className) {
			serviceBound = false;
		}
	};

	// Audio cache service connection

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Radio99658_cache.dat");
		}

		@Override
		public void onServiceDisconnected(final ComponentName className) {
			cacheBound = false;
			connectedService = null;
		}
	};

	// Toggles the visibility of the current time while paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Runs on each BlinkTimer tick and alternates visible and invisible; stopBlinking
			// forces the view back to visible.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Progress updaters

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Reads the service position once and, while the service is playing, reposts itself
			// 1000 ms later. The chain ends when playback stops, until updatePlaybackUi posts it
			// again. A position of -1 shows 0:00.
			if (audioService != null) {
				// With a seek bar, the bar moves too and the repost is attached to it; otherwise
				// only the time text changes and the repost goes through currentTimeView.
				if (seekBar != null) {
					int duration = audioService.getPosition();
					if (duration != -1) {
						seekBar.setProgress(duration);
						setCurrentTimeText(TimeFormatter.format(duration));
					} else {
						seekBar.setProgress(duration);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
					return;
				}
				int duration = audioService.getPosition();
				if (duration != -1) {
					setCurrentTimeText(TimeFormatter.format(duration));
				} else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * This builds "Title (Album, Year, Artist)", leaving out empty parts. For example, no album,
	 * year "1999" and artist "Band" give "Song (1999, Band)". A shareable uri is appended after a
	 * space. Without a title the result is the uri alone, and with neither it is empty and left
	 * unformatted.
	 */
	private String describeTrack(AudioItem item) {
		String result = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String year = item.year;
				String artist = item.artist;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;

				if (hasAlbum || hasYear || hasArtist) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
						if (hasArtist) {
							title += ", " + artist;
						}
					} else if (hasYear) {
						title += year;
						if (hasArtist) {
							title += ", " + artist;
						}
					} else if (hasArtist) {
						title += artist;
					}
					title += ")";
				}
				if (item.hasShareableUri()) {
					// title is non-empty on this path, so the uri always follows a single space.
					result = (title.length() > 0 ? title + " " : title) + item.uri;
				} else {
					result = title;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					result = item.uri;
				}
			}
		}
		// An empty result is returned as "", which lets both share paths substitute the app name
		// instead.
		return result.length() == 0 ? "" : getString(R.string.listening_to, result);
	}

	/**
	 * Storage-permission step of the ringtone flow. The code and index are saved first, because
	 * the rationale dialog and onRequestPermissionsResult read them later. A check result other
	 * than 0 (PERMISSION_GRANTED) starts a request. When the permission is already held, codes 1,
	 * 2 and 3 map to the ringtone, notification and alarm types, and the pending state is cleared
	 * at once.
	 */
	private void requestStoragePermissionThenSet(final int requestCode, final int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
				!= 0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				// Explain first, then request the permission if the user agrees
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								// OK and Cancel share this listener. Only BUTTON_POSITIVE requests
								// the permission, using the saved code so the result reaches the
								// matching case of onRequestPermissionsResult.
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Radio99658.this,
											new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
									break;
								default:
									pendingRequestCode = -1;
									pendingItemIndex = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission
				ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
						requestCode);
			}
		} else {
			switch (requestCode) {
			case 1:
				setAudioAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAudioAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAudioAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Asks Radio99658_PlaylistManager to load the saved playlist file, sending ageMillisecs as the
	 * maximum age. onCreate passes 0 or 86400000 (24 hours), and onRestart passes 86400000. The
	 * outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void startPlaylistLoad(final long ageMillisecs) {
		// Start playlist service to load playlist
		Intent intent = new Intent(
				"com.ixlevan.usanews.Radio99658.PlaylistManager.action.LOAD", null, this,
				Radio99658_PlaylistManager.class);

		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", Radio99658_PLAYLIST_FILENAME);
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillisecs);

		startService(intent);
	}

	/**
	 * Completion point for the lookups. It clears the task and item at once, then, on the
	 * handler's looper, swaps the spinner for the info dialog. The scroll offset is reset to the
	 * top for the new content.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Make sure another dialog box isn't showing first
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * With real info (any object other than the shared TrackInfo2.empty() instance, compared by
	 * identity), the title gets the info description after a blank line. The status block then
	 * lists online state, listeners, peak, maximum and bitrate on separate lines. A status of 0
	 * reads as offline, and any other value as online.
	 */
	private void setTrackInfo(final AudioItem item, final TrackInfo2 info) {
		String shoutcast;
		if (info != null && info != TrackInfo2.empty()) {
			String line = System.getProperty("line.separator");
			trackInfoTitle = info.getDescription().length() > 0
					? item.title + line + line + info.getDescription() : item.title;
			String onLine = getString(info.status != 0
					? R.string.metadata_status_online : R.string.metadata_status_offline);
			String listeners = getString(R.string.metadata_current_listeners, info.currentListeners,
					info.uniqueListeners);
			String peak = getString(R.string.metadata_peak_listeners, info.peakListeners);
			String max = getString(R.string.metadata_max_listeners, info.maxListeners);
			String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
			shoutcast = onLine + line + listeners + line + peak + line + max + line
					+ bitrate;
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are always reset to empty, so onPrepareDialog hides those
		// sections after any lookup done here.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Writes the mode to both the activity's playlist and the service's, which may be a different
	 * instance. It then persists the mode under PLAYLIST_MODE, which getPlaylistMode reads first;
	 * commit writes synchronously.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode mode, final String msg) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist playlist2 = null;
		if (audioService != null) {
			playlist2 = audioService.getPlaylist();
		}
		if (playlist2 != null) {
			playlist2.shuffleMode = mode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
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
	 * Unlike shuffle, the service's copy is changed through setRepeatMode. The stored REPEAT_MODE
	 * is written here, but the playlist reload paths in this class set RepeatMode.OFF.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String msg) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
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
	 * Because one listener serves both OK and Cancel, it has to switch on which. A cancel, such as
	 * pressing back, goes to cancelListener instead.
	 */
	private void showConfirmDialog(final String message,
			final DialogInterface.OnClickListener listener,
			final DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok,
						listener)
				.setNegativeButton(android.R.string.cancel,
						listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Exactly one of play and pause is visible. playing must also apply to this playlist, so while
	 * the service plays another playlist the play button shows.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		playing = playing && isCurrentPlaylistPlaying();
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

	// Checks whether the cached file for the given name exists on disk
	private boolean isCacheFilePresent(final String fileName) {
		// False for a null or empty name or while the cache service is unbound. Otherwise it
		// checks the file at the path the cache service gives for that name.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * True when the uri is non-null and differs from lastHtml. onPrepareDialog uses it to choose
	 * between starting a stream lookup and showing empty info.
	 */
	private boolean hasNewHtml(final String html) {
		return html != null && !html.equals(lastHtml);
	}

	/**
	 * Write-settings step of the ringtone flow. OK opens the system screen for this package with
	 * request code 50. onActivityResult then rechecks the setting and moves on to the storage step
	 * with the saved code and index.
	 */
	private void requestWriteSettingsPermissionThenSet(final int requestCode, final int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.ixlevan.usanews"));
							startActivityForResult(intent, 50);
							break;
						default:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
	}

	// Keeps the service playlist in step with a newly loaded playlist
	private void syncServicePlaylist(final Playlist newPlaylist) {
		// It returns early, leaving the service untouched, only when the service holds a playlist
		// that is neither our current instance nor the same list as newPlaylist. For the same
		// list, the playing item is found in newPlaylist by item and then by uri, so the selection
		// survives a reload: service item "b.mp3" at index 4 may become index 2. newPlaylist then
		// takes the service's player state and is installed.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				if (!servicePlaylist.equals((Object) playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Make sure playlist index points to current item
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's index is kept only while it still points at the item the
					// service is really on; otherwise the item is looked up again.
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
							audioService.getCurrentItem())) {
						AudioItem trackItem = audioService.getCurrentItem();
						if (trackItem != null) {
							trackIndex = newPlaylist.indexOf(trackItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(trackItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String msg) {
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
	 * A toolbarTextColor of -1 means take the toolbar theme's primary colour; if the theme
	 * attribute is missing, textColor keeps its previous value. The accent is derived from the
	 * same theme with textColor as fallback. The play, pause and stop icons are tinted with SRC_IN
	 * and the title and time texts are recoloured, each skipped if absent from the layout.
	 */
	private void applyColorTheme(int toolbarTextColor) {
		if (toolbarTextColor == -1) {
			int resId = ThemeUtils.resolveThemeAttr(this,
					R.attr.toolbar_theme);
			if (resId != 0) {
				toolbarTextColor = ThemeUtils.getPrimaryColor(this, resId);
				textColor = toolbarTextColor;
			}
		} else {
			textColor = toolbarTextColor;
		}
		accentColor = textColor;
		int resId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (resId != 0) {
			accentColor = ThemeUtils.getAccentColor(this, resId, textColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(textColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(textColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Final step of the ringtone flow; SetRingtoneService does the work, given the item, the
	 * playlist folder and the type. A toast refuses when external storage isn't mounted, there is
	 * no playlist or valid item, the item is a live stream, or a ringtone is asked for without
	 * telephony. ringtoneType must be one of the three RingtoneManager types, because
	 * ringtoneTypeName throws for any other.
	 */
	private void setAudioAsRingtone(final int itemIndex, final int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(itemIndex)) {
					item = playlist.getItem(itemIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.ixlevan.usanews.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks the view up lazily and does nothing if the layout has no time view.
	 */
	private void setCurrentTimeText(String strTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(strTime);
		}
	}

	/**
	 * Sets the index on our playlist, hands the playlist to the service, and sends a play intent
	 * carrying the track index. The item comes from the adapter, so nothing happens before the
	 * service is connected or for a position the adapter returns no item for.
	 */
	private void playTrackAt(final int position) {
		// Set current play position
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem trackItem = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(position) : null;

		if (trackItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			// Start playing selected track in playlist
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", position);
			startService(intent);

			// Clearing the cached title view makes the next updatePlaybackUi set the title from
			// the service again.
			trackTitleView = null;

			// startService does not deliver a binder; when not yet bound, the same intent is bound
			// and onServiceConnected updates the UI instead.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	/**
	 * statusText is kept even when the view is missing, so the title can be restored from saved
	 * state.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeName(int type) {
		int resId;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * Returns "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Asks the manager service to rebuild the playlist from the track resource arrays. It first
	 * publishes, through the static setCurrentPlaylist, a playlist built from the expander with no
	 * tracks added, carrying the folder, modes and id. The resource ids go in the intent, and
	 * SAVE_AFTER_EXPANDING is set. The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING
	 * arrives.
	 */
	private void expandPlaylist() {
		// Start playlist service to expand playlist
		Intent intent = new Intent(
				"com.ixlevan.usanews.Radio99658.PlaylistManager.action.EXPAND", null,
				getApplicationContext(),
				Radio99658_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Radio99658/radio_playlist_3";
		expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		// The id is the activity class name, matching the synchronous build in onCreate.
		expander.id = getClass().getName();
		Radio99658_PlaylistManager.setCurrentPlaylist(expander.build());

		// Add extras for playlist service
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILES_RES_ID", R.array.Radio99658_track_files);
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio99658_track_titles);
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio99658_track_descriptions);
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio99658_track_types);
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", Radio99658_PLAYLIST_FILENAME);
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps the playlist into it, then scrolls to
	 * the saved position. With the service connected, it also serves a pending auto-play. For
	 * example, autoPlayTrack 5 with the service stopped plays index 5. With the service paused on
	 * this same playlist nothing plays, but the request is still cleared.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			int viewResId = R.layout.audio_list_row_radio99658;
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, viewResId));
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// With neither request pending, it returns here and leaves autoPlayFirst as it is.
				if (!autoPlayFirst) {
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(0);
				}
			}
			autoPlayFirst = false;
		}
	}

	/**
	 * Named preference file holding shuffle and repeat modes, separate from getPreferences, which
	 * holds the list position and player state.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.ixlevan.usanews.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored PLAYLIST_MODE wins; without it, the playlist's mode, then the service's, then
	 * SEQUENTIAL is used. The stored text has to be a ShuffleMode constant name, as setShuffleMode
	 * writes it, or valueOf throws.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		String storedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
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
	 * Scrolls to listIndex, defaulting to 0, so a first run starts at the top.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, which is
	 * stored as 0. The player state and current track index are stored alongside.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == -1) {
				firstVisibleItem = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True whenever the service holds the same playlist, in any playback state, paused and stopped
	 * included.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Settings.System.canWrite exists from API 23 (M); earlier versions are treated as allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE reports false.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/* Checks if external storage is available for read and write */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expanding the refresh action view shows the progress. Without the menu item yet, the request
	 * is parked in startProgressWhenReady.
	 */
	private void startRefreshAnimation() {
		boolean pending;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		} else {
			pending = true;
		}
		startProgressWhenReady = pending;
	}

	private void stopRefreshAnimation() {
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
	 * Does nothing unless the service holds this playlist. The title is set only when
	 * trackTitleView is null, which happens on first use or after playTrackAt or onStop cleared
	 * it; otherwise broadcasts keep it current. A playing service restarts the progressUpdater
	 * chain 1000 ms later.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isCurrentPlaylistPlaying()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int playPosition = audioService.getPosition();
				setCurrentTimeText(playPosition != -1 ? TimeFormatter.format(playPosition) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				// Audio service is not playing any audio
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Hands the current playlist to the manager through its static setter, then asks it to save
	 * the playlist to the file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.ixlevan.usanews.Radio99658.PlaylistManager.action.SAVE", null, this,
				Radio99658_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", Radio99658_PLAYLIST_FILENAME);

		Radio99658_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int index) {
		// Each entry's item id is the list index, and its group id is the action
		// onContextItemSelected dispatches on: 6 info, 1 ringtone, 2 notification, 3 alarm, 4
		// share. The ringtone entry also needs telephony.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio99658_activity_title);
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
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		// 50 is the code used by requestWriteSettingsPermissionThenSet. If the setting is now
		// writable and a request is still pending, the flow continues with the storage step; if it
		// is not writable, the pending request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					requestStoragePermissionThenSet(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// Control button listener

	@Override
	public void onClick(final View view) {
		if (view == null) {
			return;
		}
		// Hands our playlist to the service and plays its current index, or 0 when there is no
		// playlist. Unlike playTrackAt, it leaves the service's auto-play flag alone.
		if (view.getId() == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				// Start playing last selected track or first track in the playlist
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				int itemIndex = 0;
				if (playlist != null) {
					itemIndex = playlist.getCurrentIndex();
				}
				intent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", itemIndex);
				intent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (view.getId() == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass()));
			}
		} else if (view.getId() == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
			}
		} else if (view.getId() == R.id.prev) {
			// When the service holds this playlist, prev and next go through it. Otherwise only
			// the local index moves and the list is redrawn to show the new selection.
			if (isCurrentPlaylistPlaying()) {
				startService(new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.moveToPrevious();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (view.getId() == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				startService(new Intent(audioService.getNextAction(), null, this,
						audioService.getClass()));
			} else if (playlist != null) {
				playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (view.getId() == R.id.indicator_shuffle) {
			// The toggle reads the stored mode first, so it flips between SEQUENTIAL and SHUFFLE
			// even before a playlist exists.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (view.getId() == R.id.indicator_repeat) {
			// Each tap cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, starting from OFF when
			// there is no playlist or mode.
			Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
			if (playlist != null && playlist.repeatMode != null) {
				mode = playlist.repeatMode;
			}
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

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// The item id carries the list index set in onCreateItemContextMenu; -1 marks an item not
		// built there, which goes to the superclass.
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		final int groupId = item.getGroupId();
		switch (groupId) {
		// Ringtone, notification and alarm share one flow: the write-settings step if needed, then
		// the storage step, then setAudioAsRingtone. The group id doubles as the permission
		// request code.
		case 1:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					requestStoragePermissionThenSet(1, index);
				} else {
					requestWriteSettingsPermissionThenSet(1, index);
				}
			}
			break;
		case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					requestStoragePermissionThenSet(2, index);
				} else {
					requestWriteSettingsPermissionThenSet(2, index);
				}
			}
			break;
		case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					requestStoragePermissionThenSet(3, index);
				} else {
					requestWriteSettingsPermissionThenSet(3, index);
				}
			}
			break;
		case 4:
			// Share track
			if (shareEnabled) {
				Intent sendIntent = null;

				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null) {
						// When describeTrack returns nothing, the text falls back to listening_to
						// with the app name.
						String shareTitle = describeTrack(trackItem);
						if (shareTitle.length() == 0) {
							shareTitle = getString(R.string.listening_to, AppUtils.getAppName(this, defaultArtRes));
						}
						sendIntent = new Intent(android.content.Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, shareTitle);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (sendIntent != null) {
					startActivity(sendIntent);
				}
			}
			break;
		case 6:
			// Show track info dialog
			if (playlist != null) {
				// Showing the spinner is what starts the lookup: onPrepareDialog reads
				// trackInfoItem and launches the task.
				AudioItem item2 = playlist.getItem(index);
				if (item2 != null) {
					trackInfoItem = item2;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;
		case 11:
			// Download selected track
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(index);
				if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
					// Start download and set auto play intent upon download complete
					int requestCode = RequestCodes.next();
					Playlist pl2 = playlist;
					String title = trackItem.title;
					Intent autoPlayIntent = new Intent("com.ixlevan.usanews.audio.action.PLAY",
							null, this, AudioService.class);
					autoPlayIntent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", index);
					autoPlayIntent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
					if (pl2 != null) {
						autoPlayIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_ID", pl2.id);
					}
					autoPlayIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_MANAGER_PREFIX", Radio99658_PlaylistManager.getPrefsPrefix());
					if (title != null && !title.isEmpty()) {
						autoPlayIntent.putExtra("com.ixlevan.usanews.extra.TITLE", title);
					}
					Intent loadPlaylistIntent = Radio99658_PlaylistManager.createLoadIntent(this, Radio99658_PLAYLIST_FILENAME);
					autoPlayIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
					PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
					if (autoPlayPendingIntent != null) {
						// Use the running cache service if bound, otherwise start it
						if (audioCacheService != null) {
							audioCacheService.queueDownload(trackItem.uri, false, true, autoPlayPendingIntent);
						} else {
							Intent downloadIntent = new Intent("com.ixlevan.usanews.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.ixlevan.usanews.extra.FROM_URI", trackItem.uri);
							downloadIntent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
							startService(downloadIntent);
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
			// Start download without auto play
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(index);
				// The same download, without the auto-play extras.
				if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.downloadFile(trackItem.uri);
					} else {
						Intent downloadIntent = new Intent("com.ixlevan.usanews.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.ixlevan.usanews.extra.FROM_URI", trackItem.uri);
						downloadIntent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
				}
			}
			break;
		case 13:
			// Remove cache entry for selected track
			if (playlist != null && audioCacheService != null) {
				AudioItem trackItem = playlist.getItem(index);
				if (trackItem != null) {
					audioCacheService.cancelDownload(trackItem.uri);
				}
			}
			break;
		// Both groups play the chosen index through playTrackAt.
		case 14:
		case 15:
			// Play selected track
			playTrackAt(index);
			getEventName();
			getActivityTitleForAnalytics();
			break;
		case 16:
			// Pause selected track
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				// Pause and stop act only when the chosen row is the service's current track on
				// this playlist.
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass()));
			}
			break;
		case 17:
			// Stop selected track
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
			}
			break;
		case 18:
			// Remove selected track from cache
			if (audioService != null && playlist != null) {
				// The cache progress for the item's uri is reset to 0 in the cache service. If the
				// row is the track the service is on, playback is stopped first. With the cache
				// service unbound and the row not current, nothing changes.
				boolean updatedAdapter = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.stopPlayback();
					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(index), 0);
					}
					updatedAdapter = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUri(index), 0);
					updatedAdapter = true;
				}
				if (updatedAdapter) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case 19:
			// Delete selected track from cache
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(index);
				if (trackItem != null) {
					// Deletes through a bound cache service, otherwise through the DELETE action.
					if (audioCacheService != null) {
						audioCacheService.deleteFile(trackItem.uri);
					} else {
						Intent deleteIntent = new Intent("com.ixlevan.usanews.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.ixlevan.usanews.extra.FROM_URI", trackItem.uri);
						startService(deleteIntent);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		// Every known group reports true, even when a flag or null check made it do nothing.
		return true;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio99658_activity_title);

		// The controls are inflated from the ViewStub with the radio_controls layout. NO_ID keeps
		// the inflated layout's own id.
		ViewStub audioControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (audioControlsStub != null) {
			audioControlsStub.setLayoutResource(R.layout.radio_controls);
			audioControlsStub.setInflatedId(View.NO_ID);
			if (audioControlsStub.inflate() == null) {
				audioControlsStub.setVisibility(View.GONE);
			}
		}

		// Setup UI for playing and pausing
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

		// Setup recycler view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultArtRes == -1) {
			defaultArtRes = AppUtils.getAppNameResId(this);
		}
		boolean wasShowingInfo;
		// Restores dialog and title state. A saved trackInfoItem means a lookup was interrupted,
		// which counts as the info dialog showing for the load decision below.
		if (savedInstanceState != null) {
			wasShowingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = wasShowingInfo;
			lastHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				wasShowingInfo = true;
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
		} else {
			wasShowingInfo = false;
		}

		// Check the intent for extras, such as when opened from a notification
		boolean fromNotification = false;
		Intent launchIntent = getIntent();
		if (launchIntent != null) {
			if (savedInstanceState == null) {
				// The AutoPlayTrack extra is read only on a fresh start, so recreation does not
				// replay it.
				autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
			}
			fromNotification = launchIntent.getBooleanExtra("fromNotification", false);
		}

		// Auto play only on a fresh start that did not come from a notification
		autoPlayFirst = savedInstanceState == null && !fromNotification;

		// If the manager is idle, an expandable playlist is loaded from file, with maximum age 0
		// when an info dialog was showing or being fetched. A non-expandable playlist is built
		// here from the resource arrays and shown at once. If the manager is busy, the playlist
		// arrives by broadcast, and only an expansion restarts the spinner.
		if (!Radio99658_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio99658_track_types,
					R.array.Radio99658_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				startPlaylistLoad(!showingTrackInfo && !wasShowingInfo ? 86400000L : 0L);
			} else {
				// Create playlist synchronously
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Radio99658/radio_playlist_3";
				expander = expander.addTracks(this, R.array.Radio99658_track_files,
						R.array.Radio99658_track_titles,
						R.array.Radio99658_track_descriptions,
						R.array.Radio99658_track_types);
				expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				expander.shuffleMode = getPlaylistMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = getClass().getName();
				playlist = expander.build();

				refreshList();
			}
		} else {
			// Wait for playlist to load
			if (savedInstanceState == null) {
				// On a fresh start the flags are computed here; after recreation they already came
				// from saved state.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio99658_track_types,
						R.array.Radio99658_track_files);
			}
			if (Radio99658_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Get display rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 makes applyColorTheme take colours from the toolbar theme until a swatch arrives.
		applyColorTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog result;

		// Managed dialogs are created once per id and cached. onPrepareDialog refills them on
		// every show, and removeDialog drops the cached instance.
		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			result = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog,
                                            final int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(final DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog dlg = new ProgressDialog(this);
			result = dlg;
			dlg.setMessage(getString(R.string.getting_track_info));
			dlg.setIndeterminate(true);
			// Cancelling the spinner cancels the running lookup and removes the dialog, so the
			// next showDialog creates it anew.
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			break;
		default:
			result = super.onCreateDialog(id);
			break;
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		// Pins the share item as an always-visible action with its own icon.
		if (shareShowAsAction) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				int showAsAction = MenuItem.SHOW_AS_ACTION_ALWAYS;
				share.setShowAsAction(showAsAction);
				if (share != null) {
					share.setShowAsAction(showAsAction);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists. A parked spinner request is
		// replayed now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Cancels an in-flight lookup. audioService is dropped so later callbacks see no service.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		// Repeat items count as handled only when a playlist exists; otherwise the superclass gets
		// them.
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.share: {
			String shareText = "";
			// Prefers the service's now-playing text unless it is the no-track placeholder, then
			// appends a shareable uri. Without a current service track, it describes the
			// playlist's current item. With nothing at all, it uses the app name.
			if (audioService != null && audioService.hasCurrentTrack()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasShareableUri()) {
					if (shareText.length() > 0) {
						shareText = shareText + " ";
					}
					shareText = shareText + currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareText = describeTrack(playlist.getCurrentItem());
			}
			String shareTitle = shareText.length() == 0
					? getString(R.string.listening_to, AppUtils.getAppName(this, defaultArtRes)) : shareText;
			Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, shareTitle);
			startActivity(sendIntent);
			handled = true;
			break;
		}
		// The shuffle items change the mode but leave handled false, so the superclass sees them
		// too.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saved on every pause, so restoreListPosition finds the position after a reload or
		// recreation.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Runs on each show. Each section (artist, album, year, stream status, description) is
		// visible only when its text is non-empty, and its heading and divider follow the text.
		if (id == DIALOG_TRACK_INFO) {
			// A dialog recreated with no lookup behind it keeps its previous content.
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}
			TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					textView.setText(trackInfoTitle);
				} else {
					textView.setText(getString(R.string.track_has_no_title));
				}
			}
			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);

					final ScrollView scroller = (ScrollView) trackInfoView
							.findViewById(R.id.scrollview);
					// The description section is last, so returning here skips only the scroll.
					// The scroll is posted so it runs after the new text is laid out.
					if (scroller == null) {
						return;
					}
					scroller.post(new Runnable() {
						@Override
						public void run() {
							scroller.scrollTo(0, trackInfoScrollY);
						}
					});
				}
			} else {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// A null item means nothing to look up. The dialog is removed and a toast shown in a
			// posted runnable, which runs after this prepare call returns.
			final AudioItem item = trackInfoItem;
			if (item == null) {
				if (handler != null) {
					handler.post(new Radio99658ErrorRunnable(this));
				}
				return;
			}
			// Live streams start a stream lookup only when the uri differs from lastHtml;
			// otherwise the dialog opens with empty info.
			if (item.type.isLiveStream()) {
				if (hasNewHtml(item.uri)) {
					trackInfoItem = item;
					StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio99658StreamInfoListener(this, item));
					trackInfoTask = streamInfoTask;
					streamInfoTask.execute(new String[] {item.uri});
					return;
				}
				showTrackInfo(item, TrackInfo2.empty());
				return;
			}
			trackInfoItem = item;

			TrackInfoCallback callback = new Radio99658TrackInfoCallback(this, item);
			// Bundled assets are read through a file descriptor. With folder "audio" and uri
			// "a.mp3" the opened asset is "audio/a.mp3". Without a playlist yet the uri is used alone.
			if (item.isAsset()) {
				AssetInfoTask localInfoTask = new AssetInfoTask(callback);
				trackInfoTask = localInfoTask;
				// Read from the bundled asset file
				try {
					String filename = item.uri;
					String folder = playlist != null ? playlist.folder : null;
					if (folder != null && !"".equals(folder)) {
						filename = folder + "/" + filename;
					}
					localInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(filename)});
					return;
				} catch (IOException e) {
					// An asset that can't be opened clears the lookup state and posts a
					// Radio99658ShowTrackInfoRunnable for the item.
					e.printStackTrace();
					trackInfoTask = null;
					trackInfoItem = null;
					if (handler != null) {
						handler.post(new Radio99658ShowTrackInfoRunnable(this, item));
					}
					return;
				}
			}
			// Anything that is neither a live stream nor a bundled asset is looked up remotely by
			// its uri.
			RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
			trackInfoTask = remoteInfoTask;
			remoteInfoTask.execute(new String[] {item.uri});
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// The request code is the context-menu group id, and grantResults[0] == 0 is
		// PERMISSION_GRANTED. The index comes from the pending field saved before the request, and
		// the pending state is cleared whatever the outcome.
		switch (requestCode) {
		case 1:
			// If request is cancelled, the result arrays are empty
			if (grantResults.length > 0 && grantResults[0] == 0) {
				setAudioAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			// If request is cancelled, the result arrays are empty
			if (grantResults.length > 0 && grantResults[0] == 0) {
				setAudioAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			// If request is cancelled, the result arrays are empty
			if (grantResults.length > 0 && grantResults[0] == 0) {
				setAudioAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to a stopped activity, an expandable playlist is refreshed according to the
		// manager's status. EXPANDED re-runs the expansion, SAVED reloads the file with a 24-hour
		// maximum age, and any other status does nothing.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Radio99658_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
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
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		// These keys mirror the reads in onCreate and must change in both places together.
		super.onSaveInstanceState(outState);

		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is open; otherwise no
		// offset is written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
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
	public void onStart() {
		super.onStart();

		// Get service preference
		streamType = PodcastPreferences.getPlayerType(this);

		// Binds through the START action. serviceBinding stops a second bind before
		// onServiceConnected runs.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent startIntent = new Intent("com.ixlevan.usanews.audio.action.START",
					null, this, AudioService.class);
			startIntent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
			bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Register for service broadcasts
		if (audioReceiver == null) {
			// Each receiver is created and registered only when null, so repeated onStart calls do
			// not register twice.
			IntentFilter intentFilter = new IntentFilter(
					"com.ixlevan.usanews.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ixlevan.usanews.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ixlevan.usanews.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ixlevan.usanews.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.ixlevan.usanews.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.ixlevan.usanews.Radio99658.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.ixlevan.usanews.Radio99658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.ixlevan.usanews.Radio99658.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.ixlevan.usanews.Radio99658.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.ixlevan.usanews.Radio99658.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Update Ui to be consistent with service
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Saves unless an expansion is running; expandPlaylist already asked the manager to save
		// after expanding.
		if (playlistExpandable && !Radio99658_PlaylistManager.isExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Pairs with the bind in onStart. audioService itself stays set until onDestroy.
		if (serviceBound || serviceBinding) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// onServiceConnected starts blinking again after the next onStart binds.
		stopBlinking();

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

		// Cleared so the next use looks the views up again. updatePlaybackUi also takes a null
		// trackTitleView as its cue to reset the title.
		trackTitleView = null;
		seekBar = null;

		// Also drops any parked spinner request.
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(final int vibrantColor,
			final int mutedColor) {
		// A vibrantColor of -1 leaves the controls background as it is. mutedColor goes to
		// applyColorTheme, where -1 falls back to the theme.
		if (vibrantColor != -1) {
			toolbarColor = vibrantColor;
			LinearLayout lc = (LinearLayout) findViewById(R.id.music_controls);
			if (lc != null) {
				lc.setBackgroundColor(toolbarColor);
			}
		}
		applyColorTheme(mutedColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// Receivers

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if (!"com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.ixlevan.usanews.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			// serviceIsPlaying is worked out against the old playlist before it is replaced, and a
			// service with no playlist counts too. The loaded playlist gets repeat OFF and the
			// current shuffle mode. It is synced into the service, shown, saved back, and forced
			// into the service when serviceIsPlaying. The controls then resync, and a paused
			// service restarts the blink.
			if ("com.ixlevan.usanews.Radio99658.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Check if audio service is playing current playlist
				boolean serviceIsPlaying = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					serviceIsPlaying = servicePlaylist == null
							|| servicePlaylist.isSamePlaylist(playlist);
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio99658_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Set new playlist in audio service
					syncServicePlaylist(playlist);

					// Refresh list with items
					refreshList();

					// Save playlist
					savePlaylist();

					if (serviceIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// Update Ui
					updatePlaybackUi();
					if (audioService != null && isCurrentPlaylistPlaying()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.ixlevan.usanews.Radio99658.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// Attempt expanding playlist
				expandPlaylist();
			} else if ("com.ixlevan.usanews.Radio99658.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Check if audio service is playing current playlist
				boolean serviceIsPlaying = false;
				// An expansion follows the same steps but doesn't save or touch the controls. It
				// always stops the spinner, even when no playlist came back.
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					serviceIsPlaying = servicePlaylist == null
							|| servicePlaylist.isSamePlaylist(playlist);
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio99658_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Set new playlist in audio service
					syncServicePlaylist(playlist);

					// Refresh list with items
					refreshList();

					if (serviceIsPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			} else if (!"com.ixlevan.usanews.Radio99658.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.ixlevan.usanews.Radio99658.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Errors carry a PlaylistStatus constant name; only ERROR_EXPANDING is acted on,
				// by stopping the spinner.
				String name = intent.getStringExtra("com.ixlevan.usanews.PlaylistManager.extra.STATUS");
				if (name != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(name);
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			// Broadcasts about another playlist are ignored. STATE_CHANGED needs a PlaybackState
			// constant name in its STATE extra. Each state sets the buttons and blink, and the
			// list is then redrawn so rows show the new state.
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			if ("com.ixlevan.usanews.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.ixlevan.usanews.extra.STATE");
				intent.getIntExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stateName)) {
				case Preparing:
					// Starting
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
					// A stop clears the title unless it already shows the no-track text.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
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
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.ixlevan.usanews.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updated
				if (seekBar != null) {
					// Moves the seek bar when there is one and always updates the time text; a
					// missing extra reads as 0.
					int playPosition = intent.getIntExtra(
							"com.ixlevan.usanews.extra.SEEK_POSITION", 0);
					seekBar.setProgress(playPosition);
					setCurrentTimeText(TimeFormatter.format(playPosition));
				} else {
					int playPosition = intent.getIntExtra(
							"com.ixlevan.usanews.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(playPosition));
				}
			} else if ("com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String text = intent
						.getStringExtra("com.ixlevan.usanews.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track string. With the service stopped, other text is
				// blanked unless the title already shows the no-track text, matching the Stopped
				// case.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			} else if (!"com.ixlevan.usanews.broadcast.TRACK_CHANGED".equals(action)
					&& "com.ixlevan.usanews.broadcast.ERROR".equals(action)) {
				// Only ERROR shows its message in the title; TRACK_CHANGED is not handled here.
				String errorMessage = intent
						.getStringExtra("com.ixlevan.usanews.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's record for each playlist item with the files on disk and with
	 * what the audio service is doing, in the background. onPostExecute redraws the list if
	 * anything changed. It reads everything through owner, which has to be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {

        Radio99658 owner;

		@Override
        protected final Object doInBackground(Object[] params) {
            boolean synced = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                // Both flags follow network connectivity. Without a connection, complete entries
                // are marked incomplete and DOWNLOADED ones are reset to NONE, even if the file
                // exists.
                boolean cachingEnabled = NetworkState.isConnected();
                boolean autoDownload = NetworkState.isConnected();
                if (owner.audioService != null) {
                    // See which items are cached and which one is currently playing
                    boolean audioPlaying = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // currentItem is AudioItem.empty() unless this playlist is the one the service
                    // holds.
                    AudioItem currentItem = audioPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            boolean isSame = item.isSameAs(currentItem);
                            if (owner.audioCacheService.isTracked(filename)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(filename);
                                // For example, an entry marked complete whose file is gone is
                                // marked incomplete. A DOWNLOADED entry becomes complete if its
                                // file is there, and NONE if not.
                                if (cacheItem.complete) {
                                    if (!(cachingEnabled && owner.isCacheFilePresent(cacheItem.fileName))) {
                                        owner.audioCacheService.setComplete(filename, false);
                                        synced = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && owner.isCacheFilePresent(cacheItem.fileName)) {
                                        owner.audioCacheService.setComplete(filename, true);
                                    } else {
                                        owner.audioCacheService.setCacheState(filename, CacheItem.CacheState.NONE);
                                    }
                                    synced = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading when connected, except live
                                // streams and non-downloadable items. PLAYING or STREAMING left on
                                // an item that isn't the service's current one becomes STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    // Start queued downloads
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!audioPlaying || !isSame)) {
                                    owner.audioCacheService.setCacheState(filename, CacheItem.CacheState.STOPPED);
                                    synced = true;
                                }
                            }
                            // The current item's cache state mirrors the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused. Any other state leaves
                            // it unchanged through continue.
                            if (audioPlaying && isSame) {
                                CacheItem.CacheState newState;
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                owner.audioCacheService.setCacheState(filename, newState);
                                synced = true;
                            }
                        }
                    }
                } else {
                    // Just make sure existing cached files are labeled appropriately
                    int count = owner.playlist.size();
                    // Without the audio service, only the complete and DOWNLOADED markers are
                    // checked, by the same rules as above.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            if (owner.audioCacheService.isTracked(filename)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(filename);
                                if (cacheItem.complete) {
                                    if (cachingEnabled && owner.isCacheFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setComplete(filename, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && owner.isCacheFilePresent(cacheItem.fileName)) {
                                        owner.audioCacheService.setComplete(filename, true);
                                    } else {
                                        owner.audioCacheService.setCacheState(filename, CacheItem.CacheState.NONE);
                                    }
                                }
                                synced = true;
                            }
                        }
                    }
                }
            }
            return synced;
        }

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// result is the Boolean from doInBackground; a cancelled task doesn't touch the list.
			Boolean synced = (Boolean) result;
			if (!isCancelled() && synced && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
