/*
 * Runs a radio playlist screen: it builds the track list from resource arrays or has
 * Radio99664_PlaylistManager load and expand it, shows it in a RecyclerView, and drives playback
 * through a bound AudioService. Play, pause, stop, prev and next controls send intents to that
 * service. Three LocalBroadcastManager receivers, registered in onStart and removed in onStop,
 * carry service state, ringtone results and playlist-manager results back into the UI. The
 * playlist object is shared with the service whenever both refer to the same playlist, and
 * auto-play runs once, from whichever comes second: the playlist becoming ready or the service
 * connecting. A long-press menu sets ringtones after the needed permissions, shares a track,
 * fetches track info into a dialog, and queues or deletes cached downloads.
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

public class Radio99664 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * -1 means not yet set; onCreate fills it from AppUtils.getAppNameResId, and the share paths
	 * pass it to AppUtils.getAppName for the fallback text.
	 */
	int themeColor = -1;
	private static boolean enabled = true;
	/**
	 * One static helper shared by all instances; isParentReachable asks it with the "material"
	 * key.
	 */
	private static AndromoActivity.ActivityHelper reachabilityChecker = new AndromoActivity.ActivityHelper();
	/**
	 * Last text written to the track title view; it is saved across recreation and compared
	 * against the no_track string when playback stops.
	 */
	private String statusText;
	/**
	 * Ringtone request type awaiting a permission prompt or the write-settings screen; -1 means
	 * none. Every path that ends the request resets it and pendingRingtoneType to -1 together.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Holds the playlist position of the pending ringtone request; onRequestPermissionsResult
	 * passes it to setRingtoneFromItem as the position.
	 */
	private int pendingRingtoneType = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Kept until applyThemeColor resolves a toolbar theme or receives a swatch colour.
	 */
	private int controlColor = -536870913;
	private int controlTintColor = -536870913;
	/**
	 * Set only in onServiceConnected; onStart binds only when this and serviceBinding are both
	 * false, so a bind in flight is never repeated.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The ringtone, notification and alarm flags start false, so onCreateItemContextMenu adds none
	 * of those entries and onContextItemSelected ignores them unless the flags change.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;
	/**
	 * Flipped on each blinker tick; it decides whether the next tick shows or hides the elapsed
	 * time.
	 */
	private boolean blinkVisible = false;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private SeekBar seekBar;
	private final Handler handler = new Handler();
	private int toolbarColor;
	private int lastRotation = -1;
	private CacheConnectionState pendingLoader;
	protected RecyclerView trackList;
	private CacheSyncTask cacheSyncTask;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Track index from the launch intent, read only on a fresh start; -1 means none.
	 * refreshPlaylistView or onServiceConnected consumes it once and sets it back to -1.
	 */
	private int autoPlayTrack = -1;
	private MenuItem refreshItem;
	/**
	 * True when the refresh spinner was asked for before the menu item existed;
	 * onCreateOptionsMenu then expands it.
	 */
	private boolean progressPending;
	/**
	 * These fields hold the content of the track info dialog between showTrackInfo,
	 * onPrepareDialog and onSaveInstanceState, so the dialog can be redrawn after recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched; the progress dialog reads it in onPrepareDialog to choose
	 * a task, and it is saved in the bundle while set.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Restored from saved state and compared by isNewPage with a stream URI; volatile because it
	 * is read and written across threads.
	 */
	volatile String lastPageHtml;
	/**
	 * Decides whether the options menu keeps the refresh item; set when the playlist is
	 * expandable.
	 */
	private boolean refreshPending;
	private boolean playlistExpandable;
	protected LinearLayoutManager trackLayoutManager;
	/**
	 * Set while the activity hands back a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * True only for a fresh launch that did not come from the notification; cleared once auto-play
	 * has been considered with a bound service.
	 */
	private boolean autoPlayOnStart;
	/**
	 * Activity's playlist; onServiceConnected may replace it with the service's own instance,
	 * after which both sides share one object.
	 */
	private Playlist playlist;
	private View trackInfoView;

	// toggles the visibility of the elapsed time while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		public void run() {
			// Each tick shows the time view if blinkVisible was set and hides it otherwise, then
			// flips the flag, so the text alternates while paused; with no view the flag stays
			// unchanged.
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Example: title "Song", album "A", year "1999" and no artist give "Song (A, 1999)". For a
	 * remote item " " and the URI follow. With no title only the URI is used; with neither, or a
	 * null item, the text is empty and not formatted.
	 */
	private String buildListeningText(AudioItem item) {
		String track = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				// Suffix order is album, artist, year, joined by ", "; for example artist "B" and
				// year "2001" with no album give "Song (B, 2001)".
				if (haveAlbum || haveArtist || haveYear) {
					title += " (";
					if (haveAlbum) {
						title += album;
						if (haveArtist) {
							title += ", " + artist;
						}
						if (haveYear) {
							title += ", " + year;
						}
					}
					else if (haveArtist) {
						title += artist;
						if (haveYear) {
							title += ", " + year;
						}
					}
					else if (haveYear) {
						title += year;
					}
					title += ")";
				}
				// The title is never empty here, so a space always separates it from the URI, as
				// in "Song (A) http-uri".
				if (item.hasShareableUri()) {
					track = (title.length() > 0 ? title + " " : title) + item.uri;
				}
				else {
					track = title;
				}
			}
			else if (item.uri != null && item.uri.length() > 0) {
				track = item.uri;
			}
		}
		// Only non-empty text is wrapped in the listening_to string, so callers can test for
		// length 0 and use their own fallback.
		return track.length() == 0 ? "" : getString(R.string.listening_to, track);
	}

	// request permission and set ringtone
	private void setRingtoneWithPermission(final int typeId, final int position) {
		// Stored first so that the rationale dialog callbacks and onRequestPermissionsResult can
		// complete or clear the request later.
		pendingRequestCode = typeId;
		pendingRingtoneType = position;
		if (ContextCompat.checkSelfPermission(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE)
						!= PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog asks again with pendingRequestCode as the request code, which
			// equals typeId, so the result maps back to the same ringtone type.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission
							.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						switch (arg1) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio99664.this,
												new String[] {Manifest.permission
																.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
			}
			else {
				// The permission result arrives in onRequestPermissionsResult, which reads
				// pendingRingtoneType as the position; the pending fields are left set until then.
				ActivityCompat.requestPermissions(this,
								new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, typeId);
			}
		}
		else {  // permission already granted
			// With storage access already held, typeId maps straight to a RingtoneManager type; an
			// unknown id does nothing but still clears the pending request.
			switch (typeId) {
				case REQUEST_SET_RINGTONE:
					setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_SET_NOTIFICATION_SOUND:
					setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_SET_ALARM_SOUND:
					setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// clear the pending request
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Starts the playlist manager's LOAD action for the saved JSON file; the outcome comes back as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver. onCreate passes 0 while
	 * track info is showing and DELAY_RELOAD_MILLISECS otherwise.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent("com.ixlevan.usanews.Radio99664.PlaylistManager.action.LOAD", null, this,
						Radio99664_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME",
						"Radio99664_playlist.json");
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Clears the task and pending item at once, then posts the dialog work to the handler, which
	 * was created with the activity and so runs it on that thread.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(IDD_TRACK_INFO_PROGRESS);
					String shoutcastInfo = "";
					// TrackInfo2.empty() is compared by reference and means no stream details;
					// then only the title and the item description are shown.
					if (info != null && info != TrackInfo2.empty()) {
						final String newline = System.getProperty("line.separator");
						if (info.getDescription().length() > 0) {
							trackInfoTitle = item.title + newline + newline + info.getDescription();
						}
						else {
							trackInfoTitle = item.title;
						}
						final int status = info.status;
						// A non-zero status selects the online string; the five lines are status,
						// current and unique listeners, peak, maximum and bitrate, joined by the
						// platform line separator.
						shoutcastInfo = getString((status != 0) ? R.string
										.metadata_status_online
										: R.string.metadata_status_offline)
										+ newline
										+ getString(R.string.metadata_current_listeners,
										info.currentListeners, info.uniqueListeners) + newline
										+ getString(R.string.metadata_peak_listeners, info.peakListeners)
										+ newline + getString(R.string.metadata_max_listeners,
										info.maxListeners) + newline
										+ getString(R.string.metadata_bitrate, info.bitrate);
					}
					else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcastInfo;
					// Artist, album and year are blanked so that onPrepareDialog hides those rows
					// for this kind of info.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog builds the dialog through onCreateDialog the first time, and
					// onPrepareDialog then fills it from the fields set above.
					showDialog(IDD_TRACK_INFO);
					isNewPage(item.uri);
				}
			});
		}
	}

	/**
	 * Returns true when html is non-null and differs from lastPageHtml; with lastPageHtml still
	 * null, any non-null value counts as new.
	 */
	private boolean isNewPage(String html) {
		return html != null && !html.equals(lastPageHtml);
	}

	/**
	 * Needs a bound cache service and a non-empty name; the path comes from the service and is
	 * checked on disk.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
						&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Hands newPlaylist to the service while keeping the service's current track. If the service
	 * holds another object that is not the same playlist, it returns without changing anything.
	 * The service's own index is kept while it still names the playing item; otherwise that item
	 * is looked up in newPlaylist, first by equality and then by URI. For example, if index 4 no
	 * longer names the playing item X and X sits at 6 in newPlaylist, the current index becomes 6.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			final Playlist svcList = audioService.getPlaylist();
			if (svcList != null) {
				if (!svcList.equals((Object) playlist)) {
					if (!svcList.isSamePlaylist(newPlaylist)) {
						return;
					}
					// update current track of the new playlist to match that of the service
					int currentTrack = svcList.getCurrentIndex();
					if (currentTrack == -1
									|| !AudioItem.areSame(svcList.getItem(currentTrack), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentTrack = newPlaylist.indexOf(currentItem);
							if (currentTrack == -1) {
								// search for one with the same URI
								currentTrack = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							currentTrack = -1;
						}
					}
					// An index of -1 or one past the end is not applied, so newPlaylist keeps its
					// own current index.
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				// Copies the service's playback state so the list can show it; this runs only when
				// the service already had a playlist.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Writes the mode to the activity's playlist and to the service's copy, which may be the same
	 * object, and stores it under PLAYLIST_MODE where getShuffleMode reads it first.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist svcList = null;
		if (audioService != null) {
			svcList = audioService.getPlaylist();
		}
		if (svcList != null) {
			svcList.shuffleMode = mode;
		}
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// commit writes synchronously, so a getShuffleMode call right after this sees the
				// new value.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Same pattern as setShuffleMode, except that the service takes the mode through
	 * setRepeatMode; the value is stored under REPEAT_MODE.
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
	 * Reuses one Toast, so quick successive messages replace the text in place instead of queuing
	 * several toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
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
	 * Both buttons share one listener, which tells them apart by the which argument; the cancel
	 * listener covers back-press or an outside tap.
	 */
	private void showConfirmDialog(String message,
	                               DialogInterface.OnClickListener listener,
	                               DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder =
						new AlertDialog.Builder(
										this).setMessage(message).setPositiveButton(android.
										R.string.ok, listener).setNegativeButton(android.
										R.string.cancel, listener).setOnCancelListener(cancelListener);
		final AlertDialog dlg = builder.create();
		dlg.show();
	}

	/**
	 * Pause shows only when the service is playing this activity's playlist; a different playlist
	 * playing still shows Play. The buttons are looked up lazily.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean isThisPlaying = isPlaying && isThisPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isThisPlaying) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isThisPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Before Android M no runtime check exists, so write access counts as granted.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Opens the system write-settings screen for this package; onActivityResult with
	 * REQUEST_ENABLE_WRITE_SETTINGS re-checks access and resumes the stored request.
	 */
	private void requestWriteSettingsPermission(final int typeId, final int position) {
		pendingRequestCode = typeId;
		pendingRingtoneType = position;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message,
						new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				switch (arg1) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.ixlevan.usanews"));
						startActivityForResult(intent, REQUEST_ENABLE_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		});
	}

	/**
	 * Returns true when no TelephonyManager is available and false only when the phone type is
	 * NONE; setRingtoneFromItem and the context menu gate ringtones on it.
	 */
	private boolean hasPhoneService() {
		boolean result = false;
		TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telMgr == null ||
						telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			result = true;
		}
		return result;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * If the menu has not been created yet, progressPending stays true and onCreateOptionsMenu
	 * expands the item once it exists.
	 */
	private void showRefreshAction() {
		progressPending = true;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		}
	}

	private void hideRefreshAction() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressPending = false;
	}

	/**
	 * Does nothing unless the service is known and its queued playlist is this one. The title is
	 * set only when the title view has not been looked up yet, which holds after onStop or
	 * playTrack clear it.
	 */
	private void updatePlaybackUi() {
		if (audioService != null) {
			if (isThisPlaylistPlaying()) {
				if (audioService.hasCurrentTrack()) {
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getPosition();
					// A position of -1 shows "0:00"; otherwise TimeFormatter turns the position
					// into the elapsed-time text.
					String text = "0:00";
					if (pos != -1) {
						text = TimeFormatter.format(pos);
					}
					setTimeText(text);
					if (audioService.isPlaying() && timeCurrentView != null) {
						// Starts the once-a-second progress loop; progressUpdater reposts itself
						// while the service keeps playing.
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					setTimeText("0:00");
				}
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setTimeText(String timeText) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeText);
		}
	}

	// delayed progress update task
	private Runnable progressUpdater = new Runnable() {
		// Reposts itself every 1000 ms while the service is playing, on the seek bar if one is
		// known and otherwise on the time view; a position of -1 shows "0:00".
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					int pos = audioService.getPosition();
					if (pos != -1) {
						setTimeText(TimeFormatter.format(pos));
					}
					else {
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
	 * Runs its checks in order: external storage, a playlist, an item at a valid position, not a
	 * live stream, and telephony for the ringtone type only. It then starts SetRingtoneService
	 * with the item, the playlist folder and the type. Each failed check shows a long toast
	 * instead.
	 */
	private void setRingtoneFromItem(int position, int ringtoneType) {
		if (Radio99664.isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (!item.type.isLiveStream()) {
						// Notification and alarm sounds are allowed on devices without telephony;
						// only TYPE_RINGTONE needs a phone.
						if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra("com.ixlevan.usanews.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);
							startService(intent);
						}
						else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					}
					else {
						final String ringtoneName = getRingtoneTypeName(ringtoneType);
						Toast.makeText(this,
										getString(R.string.unable_to_set_live_stream,
										ringtoneName), Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
			}
		}
		else {
			final String ringtoneName = getRingtoneTypeName(ringtoneType);
			Toast.makeText(this,
							getString(R.string.unable_to_set_no_external_storage,
							ringtoneName), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names; TYPE_ALL or any other value throws
	 * IllegalArgumentException, so callers must pass one of the three.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resourceId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_ALL:
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf
								(ringtoneType));
		}
		return getString(resourceId);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQUEST_SET_RINGTONE:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_SET_NOTIFICATION_SOUND:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_SET_ALARM_SOUND:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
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
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_ENABLE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// permission granted, so if we have a pending set ringtone request
				// then complete it
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
				}
			}
			else {
				// permission not granted, so clear any pending request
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

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio99664_activity_title);
		final ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.radio_controls);
			// An inflated id of -1, View.NO_ID, makes the inflated view keep the id from its own
			// layout.
			musicControlsStub.setInflatedId(-1);
			final View view = musicControlsStub.inflate();
			if (view == null) {
				musicControlsStub.setVisibility(View.GONE);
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
		trackList = (RecyclerView) findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		trackLayoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(trackLayoutManager);

		if (themeColor == -1) {
			themeColor = AppUtils.getAppNameResId(this);
		}

		// This local shadows the field and is also true when a track info fetch was still pending,
		// so the reload below runs with no delay in either case.
		boolean showingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			this.showingTrackInfo = showingTrackInfo;
			lastPageHtml = savedInstanceState.getString(LAST_BAD7_HTML);
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (pendingTrackItem != null) {
				showingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			refreshPending = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}
		boolean restoredFromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			// The auto-play extra is read only on a fresh start, so recreating the activity after
			// a rotation does not start the track again.
			if (savedInstanceState == null) {
				autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
			}
			restoredFromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}
		autoPlayOnStart =
						savedInstanceState == null && !restoredFromNotification;
		// When the manager is idle, an expandable playlist is loaded from its saved JSON;
		// otherwise one is built straight from the resource arrays.
		if (!Radio99664_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio99664_track_types,
							R.array.Radio99664_track_files);
			if (playlistExpandable) {
				refreshPending = true;
				long delayMillisecs = DELAY_RELOAD_MILLISECS;
				if (this.showingTrackInfo || showingTrackInfo) {
					// showing track info, so re-load immediately
					delayMillisecs = 0;
				}
				loadPlaylist(delayMillisecs);
			}
			else {
				// Builds the playlist synchronously from four parallel resource arrays, with the
				// assets folder, automatic expansion, the stored shuffle mode, repeat OFF and the
				// class name as its id.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.folder = "Radio99664/radio_playlist_9";
				Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this, R.array.Radio99664_track_files,
								R.array.Radio99664_track_titles,
								R.array.Radio99664_track_descriptions,
								R.array.Radio99664_track_types);
				tracksBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				tracksBuilder.id = getClass().getName();
				playlist = tracksBuilder.build();
				refreshPlaylistView();
			}
		}
		else {	// playlist is loading or expanding
			// While the manager is busy its result arrives later by broadcast; after recreation
			// the restored flags are kept, so they are only recomputed on a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio99664_track_types,
								R.array.Radio99664_track_files);
				refreshPending = playlistExpandable;
			}
			if (Radio99664_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Makes the hardware volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
						.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 makes applyThemeColor use the toolbar theme colours until onToolbarSwatchReady
		// supplies a swatch.
		applyThemeColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case IDD_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				final AlertDialog.Builder trackInfoDialogBuilder =
								new AlertDialog.Builder(this);
				trackInfoDialogBuilder.setTitle(R.string.track_info_dialog_title);
				trackInfoDialogBuilder.setView(trackInfoView);
				trackInfoDialogBuilder.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										showingTrackInfo = false;
									}
								});
				trackInfoDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				dialog = trackInfoDialogBuilder.create();
				break;
			case IDD_TRACK_INFO_PROGRESS:
				final ProgressDialog progressDlg = new ProgressDialog(this);
				progressDlg.setMessage(getString(R.string.getting_track_info));
				progressDlg.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running task and removes the dialog,
				// so the next showDialog builds a fresh one.
				progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(IDD_TRACK_INFO_PROGRESS);
						}
					}
				});
				dialog = progressDlg;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == IDD_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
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
				}
				else {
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
				}
				else {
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
				}
				else {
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
				}
				else {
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
						// restore the saved scroll position
						final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroller != null) {
							// Posted because the scroll view has not been laid out with the new
							// text yet, so an immediate scrollTo would have no effect.
							scroller.post(new Runnable() {
								public void run() {
									scroller.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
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
		}
		else if (id == IDD_TRACK_INFO_PROGRESS) {
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				// Live streams are queried through StreamInfoTask only when their URI differs
				// from lastPageHtml; otherwise the dialog opens with no stream details.
				if (item.type.isLiveStream()) {
					if (isNewPage(item.uri)) {
						pendingTrackItem = item;
						StreamInfoTask shoutcastTask = new StreamInfoTask(new Radio99664PlaylistListener(this, item));
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[] {item.uri});
						return;
					}
					showTrackInfo(item, TrackInfo2.empty());
					return;
				}
				pendingTrackItem = item;
				TrackInfoCallback listener = new Radio99664TrackInfoCallback(this, item);
				// Asset paths are prefixed with the playlist folder unless it is null or empty;
				// folder "Radio99664/radio_playlist_9" and uri "a.mp3" give
				// "Radio99664/radio_playlist_9/a.mp3".
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					trackInfoTask = assetTask;
					try {
						String fileUri = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileUri : fileUri;
						assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
						return;
					}
					catch (IOException e) {
						// If the asset cannot be opened, the task and pending item are cleared and
						// Radio99664ShowTrackInfoRunnable is posted instead of running a task.
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Radio99664ShowTrackInfoRunnable(this, item));
						}
						return;
					}
				}
				// Items that are neither live streams nor assets are fetched by RemoteInfoTask
				// from their URI.
				RemoteInfoTask urlTask = new RemoteInfoTask(listener);
				trackInfoTask = urlTask;
				urlTask.execute(new String[] {item.uri});
				return;
			}
			// With no pending item there is nothing to fetch, so the progress dialog is dismissed
			// with a toast.
			if (handler != null) {
				handler.post(new Radio99664ErrorRunnable(this));
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (refreshPending) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshAction();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			// saveListState runs first, so the list position survives the playlist being replaced
			// when expansion finishes.
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
									null, this, audioService.getClass()));
				}
				handled = true;
				break;
			}
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track,
								Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// Both shuffle items leave handled false, so the item also goes on to the superclass.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			// Each repeat item counts as handled only when a playlist exists; without one it goes
			// on to the superclass.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				else {
					handled = false;
				}
				break;
			// Share text prefers the service's now-playing text while it has a track, skipping the
			// no_track placeholder and adding a shareable URI after a space. Failing that, it uses
			// the playlist's current item; as a last fallback, the app name.
			case R.id.share: {
				String listeningText = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String track = audioService.getNowPlayingText();
					if (track != null && track.length() > 0
							&& !track.equals(getString(R.string.no_track))) {
						listeningText = getString(R.string.listening_to, track);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.hasShareableUri()) {
						if (listeningText.length() > 0) {
							listeningText += " ";
						}
						listeningText += item2.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem item3 = playlist.getCurrentItem();
					listeningText = buildListeningText(item3);
				}
				if (listeningText.length() == 0) {
					listeningText = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, listeningText);
				startActivity(intent);
				handled = true;
				break;
			}
		}

		if (handled) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
				case R.id.play: {
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						Intent intent = new Intent(audioService.getPlayAction(), null,
										this, audioService.getClass());
						intent.putExtra(EXTRA_TRACK_INDEX,
										(playlist != null) ? playlist.getCurrentIndex() : 0);
						intent.putExtra(EXTRA_PLAYER_TYPE, 3);
						startService(intent);
						getAnalyticsEvent();
						getActivityTitleForAnalytics();
					}
					break;
				}
				case R.id.pause:
					if (audioService != null) {
						startService(new Intent(audioService.getPauseAction(),
										null, this, audioService.getClass()));
					}
					break;
				case R.id.stop:
					if (audioService != null) {
						startService(new Intent(audioService.getStopAction(),
										null, this, audioService.getClass()));
					}
					break;
				case R.id.prev:
					// When the service holds this playlist it moves the track itself; otherwise
					// only the local cursor moves and the rows are redrawn.
					if (isThisPlaylistPlaying()) {
						startService(new Intent(audioService.getPreviousAction(),
										null, this, audioService.getClass()));
					}
					else if (playlist != null) {
						playlist.moveToPrevious();
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this,
										R.string.error_no_playlist, Toast.LENGTH_LONG)
										.show();
					}
					break;
				case R.id.next:
					if (isThisPlaylistPlaying()) {
						startService(new Intent(audioService.getNextAction(),
										null, this, audioService.getClass()));
					}
					else if (playlist != null) {
						playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this,
										R.string.error_no_playlist, Toast.LENGTH_LONG)
										.show();
					}
					break;
				case R.id.indicator_shuffle:
					// Toggles between SEQUENTIAL and SHUFFLE using the stored mode and shows a
					// toast naming the new state.
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
										getString(R.string.audio_shuffle_is_on));
					}
					else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
										getString(R.string.audio_shuffle_is_off));
					}
					break;
				case R.id.indicator_repeat: {
					// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF; a missing playlist or a
					// null mode counts as OFF.
					Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
							? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
						default:
							break;
					}
				}
				break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			case CONTEXT_MENU_TRACK_INFO:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null) {
						pendingTrackItem = item2;
						showDialog(IDD_TRACK_INFO_PROGRESS);
					}
				}
				break;
			case CONTEXT_MENU_RINGTONE:
				// Write-settings access is checked first; once it is held,
				// setRingtoneWithPermission checks storage permission next.
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(REQUEST_SET_RINGTONE, position);
					}
					else {
						requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
					}
				}
				break;
			case CONTEXT_MENU_NOTIFICATION_SOUND:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
					}
					else {
						requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
					}
				}
				break;
			case CONTEXT_MENU_ALARM_SOUND:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(REQUEST_SET_ALARM_SOUND, position);
					}
					else {
						requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, position);
					}
				}
				break;
			case CONTEXT_MENU_SHARE:
				if (shareAllowed) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null) {
							String listeningText = buildListeningText(item2);
							if (listeningText.length() == 0) {
								listeningText = getString(R.string.listening_to,
												AppUtils.getAppName(this, themeColor));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
						}
						else {
							Toast.makeText(this,
											R.string.error_could_not_get_selected_item,
											Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
										.show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case CONTEXT_MENU_STREAM:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					// Only downloadable, non-live items are streamed through the cache. A
					// PendingIntent that plays this position with the playlist id, the manager
					// prefix and a nested reload PendingIntent goes to the cache service with the
					// download request. Each PendingIntent gets its own code from
					// RequestCodes.next(), so they do not replace one another.
					if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
						int requestCode = RequestCodes.next();
						final Playlist intentPlaylist = playlist;
						String title = item2.title;
						Intent playIntent = new Intent("com.ixlevan.usanews.audio.action.PLAY",
										null, this, AudioService.class);
						playIntent.putExtra(EXTRA_TRACK_INDEX, position);
						playIntent.putExtra(EXTRA_PLAYER_TYPE, 3);
						if (intentPlaylist != null) {
							playIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_ID", intentPlaylist.id);
						}
						playIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_MANAGER_PREFIX",
										Radio99664_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.ixlevan.usanews.extra.TITLE", title);
						}
						Intent playlistLoadIntent =
										Radio99664_PlaylistManager.createLoadIntent(this,
														"Radio99664_playlist.json");
						playIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this,
														RequestCodes.next(),
														playlistLoadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
										playIntent, 0);
						if (pendingIntent != null) {
							// When the cache service is bound it is called directly; otherwise a
							// DOWNLOAD intent with EXTRA_AUTOPLAY true carries the same
							// PendingIntent.
							if (audioCacheService != null) {
								final String fileUri = item2.uri;
								audioCacheService.queueDownload(fileUri, false, true,
									pendingIntent);
							}
							else {
								Intent cacheIntent = new Intent("com.ixlevan.usanews.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(),
												AudioCacheService.class);
								cacheIntent.putExtra(EXTRA_FROM_URI, item2.uri);
								cacheIntent.putExtra(EXTRA_AUTOPLAY, true);
								cacheIntent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY_INTENT",
										pendingIntent);
								startService(cacheIntent);
							}
							getAnalyticsEvent();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case CONTEXT_MENU_DOWNLOAD:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
						// Same bound-or-intent split as streaming, but with auto-play off, so the
						// file is only downloaded.
						if (audioCacheService == null) {
							Intent intent = new Intent("com.ixlevan.usanews.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(),
											AudioCacheService.class);
							intent.putExtra(EXTRA_FROM_URI, item2.uri);
							intent.putExtra(EXTRA_AUTOPLAY, false);
							startService(intent);
						}
						else {
							audioCacheService.downloadFile(item2.uri);
						}
					}
				}
				break;
			case CONTEXT_MENU_CANCEL_DOWNLOAD:
				if (playlist != null && audioCacheService != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null) {
						audioCacheService.cancelDownload(item2.uri);
					}
				}
				break;
			case CONTEXT_MENU_PLAY:
			case CONTEXT_MENU_PLAY_ONLY:
				playTrack(position);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
			case CONTEXT_MENU_PAUSE:
				// Pause and Stop act only when the service holds this playlist and the chosen row
				// is its current track; for other rows the entry does nothing.
				if (audioService != null && playlist != null) {
					boolean inThisPlaylist =
									playlist.isSamePlaylist(audioService.getPlaylist())
													&& playlist.isCurrentIndex(position);
					if (inThisPlaylist) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(),
										null, this, audioService.getClass()));
					}
				}
				break;
			case CONTEXT_MENU_STOP:
				if (audioService != null && playlist != null) {
					boolean inThisPlaylist =
									playlist.isSamePlaylist(audioService.getPlaylist())
													&& playlist.isCurrentIndex(position);
					if (inThisPlaylist) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(),
										null, this, audioService.getClass()));
					}
				}
				break;
			case CONTEXT_MENU_CANCEL: {
				if (audioService != null && playlist != null) {
					boolean changed = false;
					// For the current track, playback stops and its cached progress goes back to
					// 0. For any other row only the progress is reset, and only if the cache
					// service is bound.
					boolean inThisPlaylist =
									playlist.isSamePlaylist(audioService.getPlaylist())
													&& playlist.isCurrentIndex(position);
					if (inThisPlaylist) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case CONTEXT_MENU_DELETE:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null) {
						if (audioCacheService == null) {
							Intent intent = new Intent("com.ixlevan.usanews.AudioCache.action.DELETE", null,
											getApplicationContext(),
											AudioCacheService.class);
							intent.putExtra(EXTRA_FROM_URI, item2.uri);
							startService(intent);
						}
						else {
							audioCacheService.deleteFile(item2.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Every matched group reports the entry as handled, even when its checks chose to do
		// nothing.
		return true;
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasPhoneService()) {
				menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0,
								R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			// bind to service
			serviceBinding = true;
			Intent intent = new Intent("com.ixlevan.usanews.audio.action.START",
											null, this, AudioService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, 3);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(STATE_CHANGED);
			intentFilter.addAction(NOW_PLAYING_TEXT_CHANGED);
			intentFilter.addAction(POSITION_CHANGED);
			intentFilter.addAction(TRACK_CHANGED);
			intentFilter.addAction(AUDIO_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(RINGTONE_SET);
			intentFilter.addAction(RINGTONE_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(PLAYLIST_LOADED);
			intentFilter.addAction(PLAYLIST_NOT_LOADED);
			intentFilter.addAction(PLAYLIST_SAVED);
			intentFilter.addAction(PLAYLIST_EXPANDED);
			intentFilter.addAction(PLAYLIST_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		updatePlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Radio99664_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DELAY_RELOAD_MILLISECS);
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
		saveListState();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
		}
		outState.putString(LAST_BAD7_HTML, lastPageHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null) {
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressPending);
		outState.putBoolean(NEED_REFRESH_ACTION, refreshPending);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !Radio99664_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// onServiceConnected starts the blinker again after the next onStart binds.
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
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
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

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

	@Override
	protected void onUserLeaveHint() {}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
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
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio99664_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean isParentReachable() {
		return reachabilityChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int spotColor) {
		if (vibrantColor != -1) {
			toolbarColor = vibrantColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(spotColor);
	}

	/**
	 * With -1 the control colour comes from the toolbar theme's primary colour when that theme
	 * attribute resolves; otherwise the swatch colour is used. The tint colour comes from the
	 * theme accent, with controlColor as its fallback.
	 */
	private void applyThemeColor(int swatchColor) {
		if (swatchColor == -1) {
			final int resourceId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (resourceId != 0) {
				controlColor = ThemeUtils.getPrimaryColor(this, resourceId);
			}
		}
		else {
			controlColor = swatchColor;
		}
		controlTintColor = controlColor;
		final int resourceId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (resourceId != 0) {
			controlTintColor = ThemeUtils.getAccentColor(this, resourceId,
							controlColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleTextView = (TextView) findViewById(R.id.track_title);
		if (titleTextView != null) {
			titleTextView.setTextColor(controlColor);
		}
		TextView timeTextView = (TextView) findViewById(R.id.time_current);
		if (timeTextView != null) {
			timeTextView.setTextColor(controlColor);
		}
		ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the playlist's current index before the service takes the playlist, so both agree on
	 * the track. The item is read through the adapter, and nothing is sent unless it and the
	 * service exist.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
			intent.putExtra(EXTRA_TRACK_INDEX, position);
			startService(intent);
			// Clearing the cached title view lets updatePlaybackUi write the new now-playing text;
			// if the service is not bound yet, binding triggers that refresh on connect.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackUi();
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Handles playlist-manager results. LOADED and EXPANDED both adopt the manager's last
		 * playlist with repeat OFF and the stored shuffle mode, sync it to the service and redraw.
		 * Only LOADED saves it again, and only EXPANDED collapses the spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (PLAYLIST_LOADED.equals(action)) {
				// Computed before playlist is replaced, so it compares the service's playlist with
				// the previous activity playlist; a service with no playlist also counts as in
				// sync.
				final boolean syncPlayState = audioService != null
								&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode audioRepeat = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode audioShuffle = getShuffleMode();
				final Playlist recoveryList =
								Radio99664_PlaylistManager.getLastPlaylist();
				if (recoveryList != null) {
					playlist = recoveryList;
					playlist.repeatMode = audioRepeat;
					playlist.shuffleMode = audioShuffle;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					savePlaylist();

					if (syncPlayState) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();
					// Restarts the blinker when the service is paused on this playlist, since the
					// new list could otherwise leave the time steady.
					if (audioService != null && isThisPlaylistPlaying()
									&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			else if (PLAYLIST_NOT_LOADED.equals(action)) {
				// When no saved playlist could be loaded, the playlist is rebuilt by expansion
				// instead.
				expandPlaylist();
			}
			else if (PLAYLIST_EXPANDED.equals(action)) {
				final boolean syncPlayState = audioService != null
								&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode audioRepeat = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode audioShuffle = getShuffleMode();
				final Playlist recoveryList =
								Radio99664_PlaylistManager.getLastPlaylist();
				if (recoveryList != null) {
					playlist = recoveryList;
					playlist.repeatMode = audioRepeat;
					playlist.shuffleMode = audioShuffle;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (syncPlayState) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshAction();
			}
			else if (PLAYLIST_SAVED.equals(action)) {

			}
			else if (PLAYLIST_ERROR.equals(action)) {
				String statusValue = intent.getStringExtra("com.ixlevan.usanews.PlaylistManager.extra.STATUS");
				if (statusValue != null) {
					// valueOf throws for a status name outside PlaylistStatus; only
					// ERROR_EXPANDING has an effect, collapsing the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
					switch (status) {
						case ERROR_EXPANDING: {
							hideRefreshAction();
							break;
						}
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Creates the adapter once, with this activity as context, click listener and context menu
	 * listener, and later only swaps its playlist. Auto-play then needs both a playlist and a
	 * service.
	 */
	private void refreshPlaylistView() {
		if (trackList == null) {
			return;
		}
		if (trackList.getAdapter() == null) {
			final int listItemLayoutId = R.layout.audio_list_row_radio99664;
			trackList.setAdapter(new PlaylistAdapter(
							this, this, this, playlist, listItemLayoutId));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListScroll();
		if (playlist == null || audioService == null) {
			return;
		}
		// An explicit track wins over plain start-up auto-play, and either one only takes over a
		// stopped service or one paused on another playlist. For example, launching with
		// AutoPlayTrack 2 while the service is stopped plays track 2 and clears both flags.
		if (autoPlayTrack >= 0) {
			boolean currentQueued = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped()
							|| (audioService.isPaused() && !currentQueued)) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		}
		else if (autoPlayOnStart) {
			boolean currentQueued = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped()
							|| (audioService.isPaused() && !currentQueued)) {
				playTrack(0);
			}
		}
		else {
			// With nothing pending, autoPlayOnStart keeps its value instead of being cleared
			// below.
			return;
		}
		autoPlayOnStart = false;
	}

	/**
	 * Stores a playlist built with this screen's folder, modes and id as the manager's last
	 * playlist, then sends the EXPAND action with the resource array ids and a request to save
	 * afterwards. The spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast
	 * arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.ixlevan.usanews.Radio99664.PlaylistManager.action.EXPAND", null,
						getApplicationContext(), Radio99664_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.folder = "Radio99664/radio_playlist_9";
		builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio99664_PlaylistManager.setLastPlaylist(builder.build());
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILES_RES_ID",
						R.array.Radio99664_track_files);
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TITLES_RES_ID",
						R.array.Radio99664_track_titles);
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						R.array.Radio99664_track_descriptions);
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						R.array.Radio99664_track_types);
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99664_playlist.json");
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * The SAVE intent carries only the file name; the playlist itself is placed in the manager's
	 * static slot just before the service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.ixlevan.usanews.Radio99664.PlaylistManager.action.SAVE", null, this,
						Radio99664_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME",
						"Radio99664_playlist.json");
		Radio99664_PlaylistManager.setLastPlaylist(playlist);
		startService(intent);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (RINGTONE_SET.equals(action)) {
			}
			else if (RINGTONE_ERROR.equals(action)) {
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isThisPlaylistPlaying()) {
				return;
			}
			if (STATE_CHANGED.equals(action)) {
				String stateString = intent.getStringExtra("com.ixlevan.usanews.extra.STATE");
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				// valueOf throws if the state extra is missing or unknown, so the service must
				// always send a PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (blinker != null) {
							if (timeCurrentView != null) {
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						break;
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinker != null) {
							if (timeCurrentView != null) {
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					}
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null) {
							if (timeCurrentView != null) {
								blinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						// When playback stops, the title is blanked unless it already shows the
						// no_track placeholder.
						if (statusText != null
										&& !statusText.equals
										(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if (POSITION_CHANGED.equals(action)) {
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setTimeText(TimeFormatter.format(pos));
				}
				else {
					int pos = intent.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(pos));
				}
			}
			else if (NOW_PLAYING_TEXT_CHANGED.equals(action)) {
				String nowPlaying = intent.getStringExtra("com.ixlevan.usanews.extra.NOW_PLAYING_TEXT");
				// Empty or missing text shows the no_track placeholder; while stopped, real text
				// is replaced by an empty title unless the placeholder is showing.
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService
								.PlaybackState.Stopped
								&& statusText != null && !statusText.equals
								(getString(R.string.no_track))) {
					nowPlaying = "";
				}
				setTrackTitle(nowPlaying);
			}
			else if (TRACK_CHANGED.equals(action)) {
			}
			else if (AUDIO_ERROR.equals(action)) {
				String errorMessage = intent.getStringExtra("com.ixlevan.usanews.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	private ServiceConnection playerConnection = new ServiceConnection() {
		// After connecting, the UI is refreshed and the blinker resumes if paused. The playlists
		// are then reconciled: an empty service receives this playlist, and a service holding the
		// same playlist has its instance adopted, with the adapter pointed at it.
		public void onServiceConnected(ComponentName componentName, IBinder componentBinder) {
			audioService = (AudioService) ((ServiceBinder) componentBinder).serviceReference.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null && isThisPlaylistPlaying()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist svcPlaylist = audioService.getPlaylist();
				if (svcPlaylist == null || svcPlaylist.size() == 0) {
					// the current Service has no playlist queued, or it's empty, so queue playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(svcPlaylist)) {
					// the Service already holds this playlist, so use its copy
					playlist = svcPlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(svcPlaylist);
					}
				}
				// Pending auto-play runs here when the playlist was ready before the service
				// connected. Both flags are cleared so it fires only once. As on the refresh path,
				// it only takes over a stopped service, or one paused on a different playlist.
				boolean currentQueued = playlist.isSamePlaylist(audioService.getPlaylist());
				// Same rule as refreshPlaylistView: auto-play takes over only a stopped service or
				// one paused on another playlist. Both flags are cleared either way.
				boolean canAutoPlay = audioService.isStopped()
								|| (audioService.isPaused() && !currentQueued);
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				}
				else if (autoPlayOnStart) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayOnStart = false;
				}
			}
		}

		// Only the bound flag is cleared; audioService keeps its reference, so later calls still
		// reach the old object.
		public void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};

	/**
	 * True when the service's queued playlist is the same as this activity's, in any playback
	 * state, not only while audio is playing.
	 */
	private boolean isThisPlaylistPlaying() {
		boolean result = false;
		if (audioService != null && playlist != null) {
			Playlist svcList = audioService.getPlaylist();
			result = playlist.isSamePlaylist(svcList);
		}
		return result;
	}

	/**
	 * Checks in order: the stored PLAYLIST_MODE, the activity's playlist, the service, then
	 * SEQUENTIAL. valueOf throws if the stored name is not a ShuffleMode.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getAppPreferences();
		String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null) {
			result = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			}
			else if (audioService != null) {
				result = audioService.getShuffleMode();
			}
			else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * A named preferences file, separate from the activity's own getPreferences file that holds
	 * the list position.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.ixlevan.usanews.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Always returns "radio_event".
	 */
	private static String getAnalyticsEvent() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Scrolls to the index saved by saveListState; with none saved it goes to the top.
	 */
	private void restoreListScroll() {
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (settings != null) {
			int position = settings.getInt(LIST_INDEX_PREF, 0);
			if (trackLayoutManager != null) {
				trackLayoutManager.scrollToPosition(position);
			}
		}
	}

	/**
	 * Stores the first fully visible row, using 0 when none is fully visible, together with the
	 * playlist's player state name and current index. Nothing is written without a layout manager.
	 */
	private void saveListState() {
		int visiblePosition = 0;
		if (trackLayoutManager != null) {
			visiblePosition = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (visiblePosition == RecyclerView.NO_POSITION) {
				visiblePosition = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX_PREF, visiblePosition);
					if (playlist != null) {
						editor.putString(PLAYER_STATE_PREF, playlist.playerState.name());
						editor.putInt(CURRENT_TRACK_PREF, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Runs in the background to bring cache records in line with the files on disk and with the
	 * service's current item; it returns whether anything changed, so onPostExecute redraws only
	 * then. Both connection flags come from NetworkState.isConnected, so while offline every
	 * cached file counts as unavailable.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Radio99664 activity;
		@Override
		protected Boolean doInBackground(final Void... voids) {
			boolean somethingChanged = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				final boolean hasCachePermission = NetworkState.isConnected();
				final boolean connectedForDownload = NetworkState.isConnected();
				if (activity.audioService != null) {
					final boolean thisPlaylistPlaying =
									activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					final AudioItem currentItem = thisPlaylistPlaying ?
									activity.audioService.getCurrentItem() : AudioItem.empty();
					final int count = activity.playlist.size();
					// The loop checks isCancelled on each step, so onStop's cancel ends it between
					// items.
					for (int position = 0; position < count && !isCancelled(); position++) {
						final AudioItem item = activity.playlist.getItem(position);
						if (item != null) {
							final String fileUri = item.uri;
							final boolean isCurrentItem = item.isSameAs(currentItem);
							if (activity.audioCacheService.isTracked(fileUri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileUri);
								// A complete record whose file is gone is marked incomplete. A
								// DOWNLOADED record becomes complete if its file exists, and goes
								// back to NONE otherwise.
								if (cacheItem.complete) {
									final boolean haveCachedFile = hasCachePermission
													&& activity.isCachedFileAvailable(cacheItem.fileName);
									if (!haveCachedFile) {
										activity.audioCacheService.setComplete(fileUri, false);
										somethingChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									final boolean haveCachedFile = hasCachePermission
													&& activity.isCachedFileAvailable(cacheItem.fileName);
									if (haveCachedFile) {
										activity.audioCacheService.setComplete(fileUri, true);
									}
									else {
										// the cached file can't be used, so mark item as not
										// downloaded
										activity.audioCacheService.setCacheState(fileUri, CacheItem.CacheState.NONE);
									}
									somethingChanged = true;
								}
								final CacheItem.CacheState state = cacheItem.state;
								// Queued items are downloaded while connected. Items still marked
								// PLAYING or STREAMING that are not the service's current item on
								// this playlist become STOPPED.
								if (connectedForDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING
												|| state == CacheItem.CacheState.STREAMING) {
									if (!thisPlaylistPlaying || !isCurrentItem) {
										activity.audioCacheService.setCacheState(fileUri, CacheItem.CacheState.STOPPED);
										somethingChanged = true;
									}
								}
							}
							// The current item's record follows the service: STREAMING or PLAYING
							// while it plays, PAUSED while paused.
							if (thisPlaylistPlaying && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setCacheState(fileUri,
														CacheItem.CacheState.STREAMING);
									}
									else {
										activity.audioCacheService.setCacheState(fileUri,
														CacheItem.CacheState.PLAYING);
									}
									somethingChanged = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setCacheState(fileUri,
													CacheItem.CacheState.PAUSED);
									somethingChanged = true;
								}
							}
						}
					}
				}
				else {
					// Without the audio service only the file checks run; complete items whose
					// file still exists are skipped.
					final int count = activity.playlist.size();
					for (int position = 0; position < count && !isCancelled(); position++) {
						final AudioItem item = activity.playlist.getItem(position);
						if (item != null) {
							final String fileUri = item.uri;
							if (activity.audioCacheService.isTracked(fileUri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileUri);
								if (cacheItem.complete) {
									final boolean haveCachedFile = hasCachePermission
													&& activity.isCachedFileAvailable(cacheItem.fileName);
									if (haveCachedFile) {
										continue;
									}
									activity.audioCacheService.setComplete(fileUri, false);
									somethingChanged = true;
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									final boolean haveCachedFile = hasCachePermission
													&& activity.isCachedFileAvailable(cacheItem.fileName);
									if (haveCachedFile) {
										activity.audioCacheService.setComplete(fileUri, true);
									}
									else {
										// the cached file can't be used, so mark item as not
										// downloaded
										activity.audioCacheService.setCacheState(fileUri, CacheItem.CacheState.NONE);
									}
									somethingChanged = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return somethingChanged;
		}
		@Override
		protected void onPostExecute(final Boolean changed) {
			// Redraws only when the task ran to completion and reported a change.
			if (!isCancelled() && changed && activity.trackList != null) {
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		@Override
		protected void onCancelled() {
		}
	}

	private ServiceConnection cacheConnection = new ServiceConnection() {
		// On connect, the cache service switches to "audio_cache.dat" and merges in this screen's
		// own cache file; disconnecting clears the bound flag and pendingLoader.
		public void onServiceConnected(ComponentName componentName,
						IBinder componentBinder) {
			audioCacheService =
							(AudioCacheService) ((ServiceBinder) componentBinder).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Radio99664_cache.dat");
		}

		public void onServiceDisconnected(ComponentName componentName) {
			cacheServiceBound = false;
			pendingLoader = null;
		}
	};

	/**
	 * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms, used as the maximum age when loading the saved
	 * playlist.
	 */
	private static final long DELAY_RELOAD_MILLISECS = 86400000L;
	/**
	 * Used both as runtime permission request codes and as ringtone request types in
	 * setRingtoneWithPermission's switch.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_SET_ALARM_SOUND = 3;
	/**
	 * Request code for the write-settings screen, kept apart from the permission codes 1 to 3.
	 */
	private static final int REQUEST_ENABLE_WRITE_SETTINGS = 50;
	// group ids of the track context menu items
	private static final int CONTEXT_MENU_RINGTONE = 1;
	private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_SHARE = 4;
	private static final int CONTEXT_MENU_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_STREAM = 11;
	private static final int CONTEXT_MENU_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_PLAY = 14;
	private static final int CONTEXT_MENU_PLAY_ONLY = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_CANCEL = 18;
	private static final int CONTEXT_MENU_DELETE = 19;
	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String STATUS_TEXT = "StatusText";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	/**
	 * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int IDD_TRACK_INFO = 2;
	private static final int IDD_TRACK_INFO_PROGRESS = 3;
	private static final String LAST_BAD7_HTML = "LastBad7Html";
	/**
	 * Keys in the activity's own preferences file, written by saveListState.
	 */
	private static final String LIST_INDEX_PREF = "listIndex";
	private static final String PLAYER_STATE_PREF = "playerState";
	private static final String CURRENT_TRACK_PREF = "currentTrack";
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
	private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
	private static final String EXTRA_TRACK_INDEX = "com.ixlevan.usanews.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.ixlevan.usanews.extra.PLAYER_TYPE";
	private static final String EXTRA_FROM_URI = "com.ixlevan.usanews.extra.FROM_URI";
	private static final String EXTRA_AUTOPLAY = "com.ixlevan.usanews.extra.AUTOPLAY";
	/**
	 * Local broadcast actions that AudioServiceReceiver listens for.
	 */
	private static final String STATE_CHANGED = "com.ixlevan.usanews.broadcast.STATE_CHANGED";
	private static final String NOW_PLAYING_TEXT_CHANGED = "com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String POSITION_CHANGED = "com.ixlevan.usanews.broadcast.POSITION_CHANGED";
	private static final String TRACK_CHANGED = "com.ixlevan.usanews.broadcast.TRACK_CHANGED";
	private static final String AUDIO_ERROR = "com.ixlevan.usanews.broadcast.ERROR";
	/**
	 * Local broadcast actions from the playlist manager and the ringtone service, registered in
	 * onStart.
	 */
	private static final String RINGTONE_SET = "com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET";
	private static final String RINGTONE_ERROR = "com.ixlevan.usanews.SetRingtoneService.ERROR";
	private static final String PLAYLIST_LOADED = "com.ixlevan.usanews.Radio99664.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = "com.ixlevan.usanews.Radio99664.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_SAVED = "com.ixlevan.usanews.Radio99664.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_EXPANDED = "com.ixlevan.usanews.Radio99664.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_ERROR = "com.ixlevan.usanews.Radio99664.PlaylistManager.broadcast.ERROR";
}
