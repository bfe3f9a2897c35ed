/*
 * Shows an audio playlist in a RecyclerView and controls playback through a bound AudioService,
 * sending play, pause, stop, next and previous as start-service intents and reflecting the
 * service's local broadcasts in the title, elapsed time, seek bar and play/pause buttons. The
 * playlist is either built at once from resource arrays or loaded, expanded and saved by
 * Radio99699_PlaylistManager, whose broadcasts hand back a playlist that is then synced into the
 * service and the list adapter. onStart binds the service and registers three receivers, and
 * onStop saves the playlist, unbinds and unregisters them, so those fields and flags are reset in
 * pairs. Context menu items cover ringtone setting behind two permission steps, sharing, a track
 * info dialog fed by background tasks, and cache download, deletion and progress reset.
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

public class Radio99699 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean enabled = true;
	/**
	 * One checker shared by all instances; isParentReachable asks it, with "material", whether the
	 * parent screen can be reached.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
	/**
	 * -1 marks "not set yet"; onCreate replaces it with the result of AppUtils.getAppNameResId,
	 * and both share paths pass it to AppUtils.getAppName to build the fallback "listening to"
	 * text.
	 */
	int defaultColor = -1;

	// Track activity state
	private int autoPlayTrack = -1;
	/**
	 * autoPlayTrack holds the AutoPlayTrack intent extra (-1 for none), and autoPlayPending is
	 * true only on a fresh launch that did not come from a notification. Whichever of
	 * onServiceConnected and refreshPlaylistView first has both a playlist and a service consumes
	 * them: the explicit track wins, otherwise track 0 plays, and both are cleared so later
	 * reconnects do not restart playback.
	 */
	private boolean autoPlayPending;

	// Caching
	private CacheConnectionState cacheTracker;

	// Playlist
	private Playlist playlist;

	// Playlist management
	private boolean retaining;
	private boolean playlistExpandable;                                                             // If true, the playlist can be refreshed
	private boolean needRefresh;                                                                    // Set to show the "Refresh" option (only if the playlist is expandable)
	private boolean refreshSpinning;                                                                // Flags that we need to start the spinner when the "refresh" action appears
	private MenuItem refreshMenuItem;                                                               // Cached menu item for the "refresh" action

	/**
	 * Refreshed from PodcastPreferences.getPlayerType on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * True only between onServiceConnected and a disconnect or onStop; playTrack uses it to choose
	 * between binding and refreshing the UI at once.
	 */
	private boolean serviceBound = false;

	/**
	 * Set as soon as bindService is called, before any connection arrives, so onStart does not
	 * bind a second time while a bind is pending. onStop unbinds when either flag is set and
	 * clears both.
	 */
	private boolean bindRequested = false;
	/**
	 * Filled from the binder's service reference in onServiceConnected and dropped in onDestroy;
	 * nearly every playback path checks it for null, because clicks and broadcasts can arrive
	 * before the connection does.
	 */
	private AudioService audioService;

	/**
	 * Each receiver field is non-null exactly while that receiver is registered: onStart creates
	 * and registers it only when the field is null, and onStop unregisters it and nulls the field.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;


	/**
	 * Fetched in onCreate, which runs before onStart registers the receivers with it.
	 */
	private LocalBroadcastManager localBroadcastManager;

	// UI elements
	protected RecyclerView recyclerView;
	/**
	 * Used to save the first fully visible row in onPause and to scroll back to it whenever the
	 * adapter is set or refreshed.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * Also acts as a "title needs refreshing" marker: updatePlaybackUi writes the now-playing text
	 * only while this is null, and playTrack and onStop null it for that reason.
	 */
	private TextView trackTitleView;
	private TextView timeCurrentView;

	/**
	 * Looked up lazily by resetProgress and nulled in onStop; while it is null, progress updates
	 * only write the elapsed time text.
	 */
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;

	private ImageButton stopButton;
	private int toolbarColor;
	/**
	 * Display rotation captured in onCreate; stays -1 if no display is returned.
	 */
	private int rotation = -1;

	/**
	 * Placeholder values until applyToolbarColors runs at the end of onCreate and again from
	 * onToolbarSwatchReady.
	 */
	private int toolbarThemeColor = -536870913;
	private int toolbarTextColor = -536870913;

	private View trackInfoView;
	/**
	 * Track info dialog state. fillTrackInfo writes these, onPrepareDialog reads them to fill
	 * dialog 2, and they are stored in and restored from the instance state bundle so the dialog
	 * returns with its text and scroll position after recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private String statusText;

	/**
	 * A live stream's URI is queried again only when it differs from this value; it is saved and
	 * restored under "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * Each flag both adds the matching context menu item and gates its handler in
	 * onContextItemSelected; as set here, only sharing is offered.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;

	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	/**
	 * Decides in onCreateOptionsMenu whether the share item stays in the toolbar as an
	 * always-shown action or is removed.
	 */
	private boolean shareAction = true;
	/**
	 * Both fields go back to -1 once a permission flow finishes, whether granted, denied or
	 * cancelled, so a stale request is not resumed.
	 */
	private int pendingRequestCode = -1;                                                            // Used to remember the requestCode while a permission is requested
	private int pendingRingtoneType = -1;                                                           // Used to remember the selected track while a permission is requested

	/**
	 * Created once and reused, so a new message replaces the one on screen rather than queuing
	 * behind it.
	 */
	private Toast toast = null;
	AudioItem pendingTrackItem;                                                                     // Used when getting track info
	/**
	 * Cancelled when the progress dialog is cancelled or the activity is destroyed.
	 */
	TrackInfoTask pendingTask;                                                                      // Used when getting track info

	/**
	 * Each tick flips the elapsed time view between visible and invisible, giving a blinking time
	 * while paused. stopProgressBlink stops the timer and forces the view visible so it is not
	 * left hidden mid-blink.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeCurrentView != null)
			{
				timeCurrentView.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Updates the seek bar and the elapsed time once a second while playing
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			// The loop ends quietly once the service reference is gone.
			if (audioService == null)
			{
				return;
			}

			if (seekBar != null)
			{
				// A position of -1 means none is available: the bar is set to -1 and the text
				// reads "0:00" instead of a formatted time.
				int position = audioService.getPosition();
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				// Rescheduling only while playing lets the loop stop by itself on pause or stop;
				// updatePlaybackUi starts it again.
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(this, 1000L);
				}

				return;
			}

			// With no seek bar, only the time text updates and the next run is posted on the time
			// view.
			int position = audioService.getPosition();
			if (position != -1)
			{
				setCurrentTimeText(TimeFormatter.format(position));
			}
			else
			{
				setCurrentTimeText("0:00");
			}

			if (audioService.isPlaying())
			{
				timeCurrentView.postDelayed(this, 1000L);
			}
		}
	};

	/**
	 * Created on the thread that builds the activity, so work from task callbacks can be posted
	 * back onto it for dialogs and toasts.
	 */
	private final Handler handler = new Handler();
	private boolean blinkVisible = false;

	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	// Audio Cache Service
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder serviceBinder)
		{
			// The binder only carries a reference to the service object. The cache file
			// "audio_cache.dat" is selected first, then "Radio99699_cache.dat" is passed to
			// mergeAndDeleteCache.
			audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
			cacheServiceBound = true;

			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Radio99699_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Losing the cache service also drops the cache tracking state.
			cacheServiceBound = false;
			cacheTracker = null;
		}
	};
	// Audio Service
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder serviceBinder)
		{
			// The UI is refreshed as soon as the service is known, since the play/pause buttons
			// and the title depend on whether it holds this playlist.
			audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
			serviceBound = true;

			updatePlaybackUi();

			// Blink the elapsed time if the playback is paused
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startProgressBlink();
			}

			// Store the current list of tracks in the service in case it was initialized with a different playlist
			if (playlist != null && audioService != null)
			{
				// Three cases follow: the service has no playlist and gets ours; it has the same
				// playlist and ours is replaced by its instance; or it plays a different playlist
				// and is left alone, so this screen shows it as not playing.
				Playlist newPlaylist = audioService.getPlaylist();
				if (newPlaylist == null || newPlaylist.size() == 0)
				{
					// Service playlist is null or empty, so just send our playlist to it
					audioService.setPlaylist(playlist);
					// Whenever this screen hands a playlist to the service it also sets player
					// type 3 and turns the service's auto-play off.
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else
				{
					// Adopting the service's own object keeps the current index and player state
					// that the service advances visible to the adapter and the controls.
					if (playlist.isSamePlaylist(newPlaylist))
					{
						playlist = newPlaylist;

						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(newPlaylist);
						}
					}
				}

				// An explicit AutoPlayTrack wins over the pending first-track play. Both are
				// cleared once used, so a later reconnect does not restart playback. As in
				// refreshPlaylistView, a track plays only when the service is stopped, or paused
				// on a different playlist.
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Example: a service paused on this same playlist gives idle false, so nothing
				// restarts; paused on another playlist, or stopped, gives idle true and the chosen
				// track plays.
				boolean idle = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
				if (autoPlayTrack >= 0)
				{
					if (idle)
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else
				{
					if (autoPlayPending)
					{
						if (idle)
						{
							playTrack(0);
						}
						autoPlayPending = false;
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};

	/**
	 * This builds the share text. Title "T", artist "A", year "Y" gives "T (A, Y)". Album "B"
	 * alone gives "T (B)". A remote item adds " " and its URI. With no title, only the URI is
	 * used. It is wrapped in listening_to, or empty when there is no text.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear)
				{
					String details = title + " (";
					// Examples: artist, album and year give "T (A, B, Y)"; artist alone gives "T
					// (A)"; album and year give "T (B, Y)".
					if (hasArtist)
					{
						details = details + artist;
						if (hasAlbum)
						{
							details = details + ", " + album;
						}

						if (hasYear)
						{
							details = details + ", " + year;
						}
					}
					else if (!hasAlbum)
					{
						// Reached only with no artist and no album, so the year is the sole
						// detail: "T (Y)".
						if (hasYear)
						{
							details = details + year;
						}
					}
					else
					{
						details = details + album;
						if (hasYear)
						{
							details = details + ", " + year;
						}
					}

					title = details + ")";
				}

				// With a shareable URI u, "T (A)" becomes "T (A) u"; otherwise the formatted title
				// is used alone.
				text = (item.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title);
			}
			else
			{
				// Without a title the raw URI is used, whether or not it is shareable.
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					text = item.uri;
				}
			}
		}

		// The listening_to string resource formats the text; a null item, or one with neither
		// title nor URI, yields "", which both share paths replace with their app-name fallback.
		return (text.length() > 0 ? getString(R.string.listening_to, text) : "");
	}

	/**
	 * Second step of the ringtone flow, after write-settings access is confirmed. requestCode 1, 2
	 * or 3 is the context menu group and also the storage permission request code; it is stored
	 * with the track so onRequestPermissionsResult and onActivityResult can resume. With storage
	 * permission granted the code maps straight to a RingtoneManager type; otherwise a rationale
	 * dialog or the system request takes over and this call returns.
	 */
	private void setRingtoneWithPermission(int requestCode, int track)
	{
		pendingRequestCode = requestCode;
		pendingRingtoneType = track;

		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// OK and Cancel share one listener, so only BUTTON_POSITIVE asks for the
						// permission; any other button drops the pending request.
						if (which == DialogInterface.BUTTON_POSITIVE)
						{
							ActivityCompat.requestPermissions(Radio99699.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
						}
						else
						{
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});

				return;
			}

			// The answer arrives in onRequestPermissionsResult under this same code, which reads
			// the track back from pendingRingtoneType.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			return;
		}

		switch (requestCode)
		{
			case 1:
			{
				startRingtoneService(track, RingtoneManager.TYPE_RINGTONE);
				break;
			}

			case 2:
			{
				startRingtoneService(track, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}

			case 3:
			{
				startRingtoneService(track, RingtoneManager.TYPE_ALARM);
				break;
			}

			// Any other code does nothing here but still clears the pending values below.
			default:
			{
				break;
			}
		}

		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file within maxAgeMillis. The
	 * reply comes back as a broadcast: PLAYLIST_LOADED installs the playlist and
	 * PLAYLIST_NOT_LOADED starts an expansion instead. onCreate passes 0 when track info is
	 * showing or requested, onRestart passes 24 hours.
	 */
	private void loadPlaylistWithMaxAge(long maxAgeMillis)
	{
		Intent intent = new Intent("com.ixlevan.usanews.Radio99699.PlaylistManager.action.LOAD", null, this, Radio99699_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99699_playlist.json");
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Ends a track info request. The pending task and item are cleared first, so cancelling or
	 * saving state no longer refers to them, and the dialog swap is posted to the handler:
	 * progress dialog 3 is removed rather than dismissed, so the next request builds a new one,
	 * then the fields are filled, the scroll resets to the top and dialog 2 is shown.
	 */
	void showTrackInfoDialog(final AudioItem item, final TrackInfo2 trackInfo)
	{
		pendingTask = null;
		pendingTrackItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					fillTrackInfo(item, trackInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to this screen's playlist and to the service's playlist, which may be a
	 * different object, then persists it as PLAYLIST_MODE, the first source getPlaylistMode reads.
	 * A null or empty message skips the toast, as the options menu calls do.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
		}

		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
		}

		// Shuffle and repeat modes are stored in the audio preferences shared under
		// "com.ixlevan.usanews.AudioActivity".
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Same pattern as setShuffleMode for repeat: the service is told through setRepeatMode, the
	 * local playlist field is set, and the mode name is stored as REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Builds the dialog 2 texts from the item plus any fetched stream statistics.
	 */
	private void fillTrackInfo(AudioItem item, TrackInfo2 trackInfo)
	{
		String shoutcast;
		// This compares with TrackInfo2.empty() by identity. Only that exact object takes the "no
		// info" branch.
		if (trackInfo != null && trackInfo != TrackInfo2.empty())
		{
			String separator = System.getProperty("line.separator");
			// Example: title "News" with description "Live" gives "News", two line separators,
			// then "Live"; an empty description leaves just the title.
			trackInfoTitle = (trackInfo.getDescription().length() > 0 ? item.title + separator + separator + trackInfo.getDescription() : item.title);
			// Five lines joined by the platform line separator: online or offline (any nonzero
			// status counts as online), current and unique listeners, peak listeners, maximum
			// listeners and bitrate.
			shoutcast = new StringBuilder()
				.append(getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
				.append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)).append(separator)
				.append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)).append(separator)
				.append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners)).append(separator)
				.append(getString(R.string.metadata_bitrate, trackInfo.bitrate))
				.toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcast = "";
		}

		trackInfoShoutcast = shoutcast;
		// Artist, album and year are cleared on every call, so onPrepareDialog hides those
		// sections; the description comes from the item, not from the fetched info.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * One listener serves both buttons, so callers must check for BUTTON_POSITIVE; dismissing by
	 * back or an outside touch goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Pause shows only when playing and the service holds this playlist; in every other case play
	 * shows, so a service busy with another playlist leaves this screen offering play.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPause = (playing && isPlayingCurrentPlaylist());

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * False while the cache service is unbound or the name is null or empty; otherwise the file at
	 * the service's path for that name must exist on disk.
	 */
	private boolean isCachedFileAvailable(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * A null URI counts as not different; with no recorded bad URI, any non-null URI differs.
	 */
	private boolean isDifferentFromLastHtml(String uri)
	{
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * First step of the ringtone flow where writing system settings needs approval. After the user
	 * confirms, the system's write settings screen for this package opens with request code 50;
	 * onActivityResult checks access again and, if granted, resumes with setRingtoneWithPermission
	 * using the stored code and track.
	 */
	private void requestWriteSettingsPermission(int requestCode, int track)
	{
		pendingRequestCode = requestCode;
		pendingRingtoneType = track;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (which == DialogInterface.BUTTON_POSITIVE)
				{
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.ixlevan.usanews"));
					startActivityForResult(intent, 50);
				}
				else
				{
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		});
	}

	/**
	 * Hands a freshly loaded or expanded playlist to the service while keeping the service's
	 * current track selected. Callers store the new playlist in the playlist field before calling,
	 * so the equality test compares the service's playlist with the new one.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService == null || newPlaylist == null)
		{
			return;
		}

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			if (!servicePlaylist.equals((Object) playlist))
			{
				// A service busy with a different playlist is left untouched.
				if (!servicePlaylist.isSamePlaylist(newPlaylist))
				{
					return;
				}

				// Keep the track the service is on selected in the new playlist
				int index = servicePlaylist.getCurrentIndex();
				// The service's own index is kept while its item in the service playlist is still
				// the service's current item; when it is -1 or no longer matches, the current item
				// is looked up in the new list with indexOf and then by URI. Example: service
				// index 2 points at Y while X plays; X sits at 5 in the new list, so 5 is
				// selected. An index still invalid leaves the new list's selection unchanged.
				if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
				{
					AudioItem current = audioService.getCurrentItem();
					if (current != null)
					{
						index = newPlaylist.indexOf(current);
						if (index == -1)
						{
							index = newPlaylist.indexOfUri(current.uri);
						}
					}
					else
					{
						index = -1;
					}
				}

				if (newPlaylist.isValidIndex(index))
				{
					newPlaylist.setCurrentIndex(index);
				}
			}

			// The service's playback state is copied into the new list whenever the service
			// already had a playlist.
			newPlaylist.playerState = audioService.getState();
		}

		// A service with no playlist gets the new one directly.
		audioService.setPlaylist(newPlaylist);
		audioService.playerType = 3;
	}

	/**
	 * Ignores null or empty messages.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A color of -1 means "use the theme": the toolbar_theme attribute's primary color is taken,
	 * and if that attribute is missing toolbarThemeColor keeps its previous value.
	 * toolbarTextColor becomes the theme's accent color, falling back to the toolbar color. The
	 * play, pause and stop icons are tinted and the title and time text colored with
	 * toolbarThemeColor.
	 */
	private void applyToolbarColors(int color)
	{
		if (color == -1)
		{
			int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeResId != 0)
			{
				color = ThemeUtils.getPrimaryColor(this, themeResId);
				toolbarThemeColor = color;
			}
		}
		else
		{
			toolbarThemeColor = color;
		}

		toolbarTextColor = toolbarThemeColor;
		int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (themeResId != 0)
		{
			toolbarTextColor = ThemeUtils.getAccentColor(this, themeResId, toolbarThemeColor);
		}

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null)
		{
			playView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null)
		{
			pauseView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
		{
			titleView.setTextColor(toolbarThemeColor);
		}

		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null)
		{
			timeView.setTextColor(toolbarThemeColor);
		}

		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null)
		{
			stopView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
	 * the track is not a live stream and, for ringtones only, that the device has phone service;
	 * the first failure shows a long toast and stops. Otherwise SetRingtoneService receives the
	 * item, the playlist folder and the RingtoneManager type.
	 */
	private void startRingtoneService(int track, int type)
	{
		if (!isExternalStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = (playlist.isValidIndex(track) ? playlist.getItem(track) : null);
		if (item == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.ixlevan.usanews.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	/**
	 * Looks the time view up only once and tolerates layouts without it.
	 */
	private void setCurrentTimeText(String text)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null)
		{
			timeCurrentView.setText(text);
		}
	}

	/**
	 * The current index is set first, so the list selection moves even when nothing can play.
	 * Playback starts only if the adapter has an item at that index and the service reference
	 * exists.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", index);
			startService(intent);

			// Nulling the title view makes the next updatePlaybackUi reload the now-playing text
			// for the new track.
			trackTitleView = null;
			if (!serviceBound)
			{
				// Without a bound service the play intent is also used to bind; onServiceConnected
				// then refreshes the UI.
				bindRequested = true;
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
				return;
			}

			updatePlaybackUi();
		}
	}

	/**
	 * statusText keeps the last text even without a view, for the instance state bundle and for
	 * the comparisons with no_track in the service receiver.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * Returns OFF without reading REPEAT_MODE; loaded and expanded playlists receive this value.
	 */
	private static Playlist.RepeatMode getRepeatMode()
	{
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Maps a RingtoneManager type to its display name; any type other than ringtone, notification
	 * or alarm throws IllegalArgumentException, and the callers in this class pass only those
	 * three.
	 */
	private String getRingtoneTypeName(int type)
	{
		int resId;
		if (type != RingtoneManager.TYPE_ALARM)
		{
			switch (type)
			{
				case RingtoneManager.TYPE_RINGTONE:
				{
					resId = R.string.ringtone;
					break;
				}

				case RingtoneManager.TYPE_NOTIFICATION:
				{
					resId = R.string.notification_sound;
					break;
				}

				default:
				{
					throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
				}
			}
		}
		else
		{
			resId = R.string.alarm_sound;
		}

		return getString(resId);
	}

	/**
	 * Lower-cases "Radio" and appends "_event", giving "radio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * The expander built here has no tracks; it is registered through
	 * Radio99699_PlaylistManager.setCurrentPlaylist with folder, shuffle, repeat and id before the
	 * EXPAND service starts. Track files, titles, descriptions and types go as resource array IDs,
	 * and the result is saved afterwards. The spinner starts now and stops on PLAYLIST_EXPANDED or
	 * an ERROR_EXPANDING status.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.ixlevan.usanews.Radio99699.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio99699_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Radio99699/radio_playlist_43";
		expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio99699_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILES_RES_ID", R.array.Radio99699_track_files);
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio99699_track_titles);
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio99699_track_descriptions);
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio99699_track_types);
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99699_playlist.json");
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshSpinner();
	}

	/**
	 * Installs the current playlist in the list: the adapter is created on the first call and
	 * given the new playlist after that, then the saved scroll position is restored. With a
	 * service connected it also consumes the auto-play request; without one, the flags wait for
	 * onServiceConnected.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio99699));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Plays only if the service is stopped, or paused on another playlist, so a track
				// paused on this playlist is not restarted.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			}
			else
			{
				if (!autoPlayPending)
				{
					return;
				}

				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
				{
					playTrack(0);
				}
			}

			autoPlayPending = false;
		}
	}

	/**
	 * Opened by name in private mode, unlike getPreferences which holds the list position; the
	 * shuffle and repeat modes live here.
	 */
	private SharedPreferences getAudioPreferences()
	{
		return getSharedPreferences("com.ixlevan.usanews.AudioActivity", 0);
	}

	/**
	 * Sources in order: the PLAYLIST_MODE preference, this playlist's mode, the service's mode,
	 * then SEQUENTIAL. A stored name must be a ShuffleMode constant, as valueOf throws otherwise;
	 * setShuffleMode writes only constant names.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences preferences = getAudioPreferences();
		String saved = (preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null);
		if (saved != null)
		{
			mode = Playlist.ShuffleMode.valueOf(saved);
		}

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	/**
	 * Scrolls to the saved listIndex, or to the top when none is saved.
	 */
	private void restoreListPosition()
	{
		SharedPreferences preferences = getPreferences(0);
		if (preferences != null)
		{
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Records the first completely visible row, 0 when none is, in the activity's own preferences,
	 * along with the playlist's player state and current index. Runs from onPause and before a
	 * refresh.
	 */
	private void saveListState()
	{
		if (layoutManager == null)
		{
			return;
		}

		int position = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (position == -1)
		{
			position = 0;
		}

		SharedPreferences preferences = getPreferences(0);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", position);
				if (playlist != null)
				{
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * Acts only once the time view has been found.
	 */
	private void stopProgressBlink()
	{
		if (progressBlinker != null && timeCurrentView != null)
		{
			progressBlinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True only when the service holds a playlist that isSamePlaylist matches; most control and
	 * broadcast paths check this before touching playback.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before API 23 no approval exists, so this is true.
	 */
	private boolean canWriteSettings()
	{
		return (Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true);
	}

	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

	/**
	 * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE blocks the
	 * ringtone option.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * "mounted" is the platform's MEDIA_MOUNTED state value.
	 */
	private static boolean isExternalStorageMounted()
	{
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * Before the options menu is built there is no item to expand, so the flag defers the start to
	 * onCreateOptionsMenu; the flag is also saved across recreation.
	 */
	private void startRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		}
		else
		{
			// Start it as soon as the "refresh" action appears
			refreshSpinning = true;
		}
	}

	/**
	 * Clears the deferred flag too, so a later menu build does not start a finished spinner.
	 */
	private void stopRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshSpinning = false;
	}

	private void startProgressBlink()
	{
		if (progressBlinker != null)
		{
			progressBlinker.start();
		}
	}

	/**
	 * Does nothing unless the service holds this playlist. The title is written only while
	 * trackTitleView is null, and the progress updater is restarted only while playing.
	 */
	private void updatePlaybackUi()
	{
		if (audioService != null && isPlayingCurrentPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && timeCurrentView != null)
				{
					// This starts the once-a-second progress updater whenever playback is running
					// on this playlist. Any pending run is removed first, so only one loop runs.
					timeCurrentView.removeCallbacks(progressUpdater);
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}
			else
			{
				setCurrentTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The playlist goes through Radio99699_PlaylistManager.setCurrentPlaylist rather than the
	 * intent, which names only the file.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.ixlevan.usanews.Radio99699.PlaylistManager.action.SAVE", null, this, Radio99699_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99699_playlist.json");
		Radio99699_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0)
		{
			return;
		}

		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * menuInfo is the row's track index. Each added item uses the action as its group ID and the
	 * track index as its item ID, which onContextItemSelected reads back: 6 is track info, 1
	 * ringtone, 2 notification, 3 alarm and 4 share.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int menuInfo)
	{
		if (playlist == null || !playlist.isValidIndex(menuInfo))
		{
			return;
		}

		AudioItem item = playlist.getItem(menuInfo);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(6, menuInfo, Menu.NONE, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone item also requires phone service.
		if (ringtoneMenuEnabled && hasPhoneService())
		{
			menu.add(1, menuInfo, Menu.NONE, R.string.audio_context_menu_ringtone);
		}

		if (notificationMenuEnabled)
		{
			menu.add(2, menuInfo, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}

		if (alarmMenuEnabled)
		{
			menu.add(3, menuInfo, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}

		if (shareMenuEnabled)
		{
			menu.add(4, menuInfo, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio99699_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Request code 50 returns from the write settings screen; the ringtone flow resumes only if
	 * access is now granted and a request is still pending, otherwise the pending values are
	 * dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingRingtoneType != -1)
				{
					setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles the control buttons and indicators; service actions are sent as start-service
	 * intents addressed to the service's class.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null)
		{
			return;
		}

		int id = v.getId();
		Intent intent;
		if (id == R.id.play)
		{
			// Play hands this playlist to the service and plays its current index, or index 0
			// without a playlist.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
				intent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}

			return;
		}

		if (id == R.id.pause)
		{
			if (audioService != null)
			{
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}

			return;
		}

		if (id == R.id.stop)
		{
			if (audioService != null)
			{
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}

			return;
		}

		// With the service on this playlist, previous goes through the service; otherwise only the
		// playlist's selection moves and the list is redrawn, without starting playback. Next
		// below follows the same rule.
		if (id == R.id.prev)
		{
			if (isPlayingCurrentPlaylist())
			{
				intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

			return;
		}

		if (id == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
			{
				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}

			return;
		}

		// Toggles between SEQUENTIAL and SHUFFLE, reading the current mode with the preference
		// first.
		if (id == R.id.indicator_shuffle)
		{
			Playlist.ShuffleMode mode = getPlaylistMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}

			return;
		}

		// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a null playlist or mode counts as
		// OFF.
		if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode repeat = (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
			//noinspection EnumSwitchStatementWhichMissesCases
			switch (repeat)
			{
				case OFF:
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK:
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS:
				{
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/**
	 * The item ID is the track index and the group ID the action, as set in
	 * onCreateItemContextMenu; NO_POSITION goes to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int track = item.getItemId();
		if (track == RecyclerView.NO_POSITION)
		{
			return super.onContextItemSelected(item);
		}

		AudioItem audioItem;
		int group = item.getGroupId();
		Intent intent;

		switch (group)
		{
			// Set as ringtone
			case 1:
			{
				// Ringtone setting runs through up to two permission steps: write settings
				// approval first, then the storage permission, and only then startRingtoneService.
				// Cases 2 and 3 follow the same path.
				if (ringtoneMenuEnabled)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(1, track);
					}
					else
					{
						// We must request the write settings permission, and then we can set the ringtone from its callback
						requestWriteSettingsPermission(1, track);
					}
				}

				return true;
			}

			// Set as notification sound
			case 2:
			{
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(2, track);
					}
					else
					{
						requestWriteSettingsPermission(2, track);
					}
				}

				return true;
			}

			// Set as alarm sound
			case 3:
			{
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(3, track);
					}
					else
					{
						requestWriteSettingsPermission(3, track);
					}
				}

				return true;
			}

			// Share
			case 4:
			{
				// Shares the track's formatted text, falling back to the app name when it is
				// empty.
				if (shareMenuEnabled)
				{
					intent = null;
					if (playlist != null)
					{
						audioItem = playlist.getItem(track);
						if (audioItem != null)
						{
							String status = buildNowPlayingText(audioItem);
							if (status.length() == 0)
							{
								status = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, status);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
					}
				}

				return true;
			}

			// Track info
			case 6:
			{
				// The item is parked in pendingTrackItem and the progress dialog shown;
				// onPrepareDialog for dialog 3 starts the fetch for it.
				if (playlist != null)
				{
					audioItem = playlist.getItem(track);
					if (audioItem != null)
					{
						pendingTrackItem = audioItem;
						showDialog(3);
					}
				}

				return true;
			}

			// Play and cache
			case 11:
			{
				if (playlist != null)
				{
					audioItem = playlist.getItem(track);
					// Play and cache applies only to downloadable tracks that are not live
					// streams.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// The play intent is wrapped in a PendingIntent with a fresh request code,
						// so intents built for different tracks are not merged into one. It
						// carries the track index, player type, playlist id, manager prefix, title
						// and a PendingIntent that reloads the saved playlist, and is handed to
						// the cache service together with the download.
						int requestCode = RequestCodes.next();
						Playlist pl = playlist;
						String title = audioItem.title;

						Intent playIntent = new Intent("com.ixlevan.usanews.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", track);
						playIntent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
						if (pl != null)
						{
							playIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_ID", pl.id);
						}

						playIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_MANAGER_PREFIX", Radio99699_PlaylistManager.getActionPrefix());

						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.ixlevan.usanews.extra.TITLE", title);
						}

						Intent loadIntent = Radio99699_PlaylistManager.buildLoadIntent(this, "Radio99699_playlist.json");
						playIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent action = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (action != null)
						{
							// With the cache service bound the download is queued directly;
							// otherwise a DOWNLOAD intent starts the service with the same URI and
							// pending play intent.
							if (audioCacheService != null)
							{
								audioCacheService.queueDownload(audioItem.uri, false, true, action);
							}
							else
							{
								intent = new Intent("com.ixlevan.usanews.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.ixlevan.usanews.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY", true);
								intent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY_INTENT", action);
								startService(intent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}

				return true;
			}

			// Cache
			case 12:
			{
				if (playlist != null)
				{
					audioItem = playlist.getItem(track);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Cache only: the same two routes, with auto-play off.
						if (audioCacheService == null)
						{
							intent = new Intent("com.ixlevan.usanews.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ixlevan.usanews.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY", false);
							startService(intent);
						}
						else
						{
							audioCacheService.downloadFile(audioItem.uri);
						}
					}
				}

				return true;
			}

			case 13:
			{
				// Cancelling needs the bound cache service.
				if (playlist != null && audioCacheService != null)
				{
					audioItem = playlist.getItem(track);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}

				return true;
			}

			// Play
			case 14:
			case 15:
			{
				playTrack(track);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			}

			// Pause
			case 16:
			{
				// Pause, and stop below, act only when the service holds this playlist and the
				// selected track is its current one.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}

				return true;
			}

			// Stop
			case 17:
			{
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				return true;
			}

			// Stop and reset
			case 18:
			{
				// Stop and reset: the playing track is stopped and its saved progress reset to 0;
				// any other track only has its progress reset, which needs the cache service.
				if (audioService != null && playlist != null)
				{
					boolean changed = false;

					// Is the selected track the one that is playing?
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						// Stop the current track
						audioService.stopPlayback();

						// Reset the track's saved position in the cache
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(track), 0);
						}

						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(track), 0);
						changed = true;
					}

					// The list is redrawn only when something was stopped or reset.
					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}

				return true;
			}

			// Delete
			case 19:
			{
				if (playlist != null)
				{
					audioItem = playlist.getItem(track);
					if (audioItem != null)
					{
						// Delete goes through the bound cache service when available, otherwise
						// through a DELETE intent.
						if (audioCacheService == null)
						{
							intent = new Intent("com.ixlevan.usanews.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.ixlevan.usanews.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
						else
						{
							audioCacheService.deleteFile(audioItem.uri);
						}
					}
				}

				return true;
			}
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Sets up views, restores dialog and toolbar state, reads the auto-play extras and then gets a
	 * playlist by one of three routes: wait for a load or expansion the manager is already
	 * running, ask the manager to load a saved one, or build a local one from resource arrays at
	 * once. Binding and receivers are left to onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio99699_activity_title);

		// Post-process the music control stub
		ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicStub != null)
		{
			musicStub.setLayoutResource(R.layout.radio_controls);
			musicStub.setInflatedId(View.NO_ID);
			View inflated = musicStub.inflate();
			if (inflated == null)
			{
				musicStub.setVisibility(View.GONE);
			}
		}

		// Set up the playback control buttons
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}

		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		// Set up the RecyclerView and layoutManager
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);

		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		if (defaultColor == -1)
		{
			defaultColor = AppUtils.getAppNameResId(this);
		}

		// A saved track info dialog or a pending track info request makes this true, which forces
		// the max age to 0 below.
		boolean trackInfoRequested = false;
		if (savedInstanceState != null)
		{
			// Restore track info dialog values
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoRequested = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// Restore any track info request that was pending
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
			{
				trackInfoRequested = true;
			}

			// Fill in track info values from data we have already fetched
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restore the saved status text
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			// Restore the refresh action state
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play of the first track is pending only on a fresh launch that did not come from a
		// notification.
		autoPlayPending = (savedInstanceState == null && !fromNotification);

		// Is the Playlist Manager already loading or expanding our playlist?
		if (!Radio99699_PlaylistManager.isLoadingOrExpanding(this))
		{
			// No, so we have to take care of loading the playlist here
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio99699_track_types, R.array.Radio99699_track_files);
			if (playlistExpandable)
			{
				// We need to show the "refresh" action and start the manager
				needRefresh = true;

				// Accept a saved playlist up to 24 hours old, unless track info is being shown or requested
				long maxAgeMillis = 86400000L;
				if (showingTrackInfo || trackInfoRequested)
				{
					maxAgeMillis = 0;
				}

				loadPlaylistWithMaxAge(maxAgeMillis);
			}
			else
			{
				// This is a local playlist, so build it right away
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Radio99699/radio_playlist_43";
				Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Radio99699_track_files, R.array.Radio99699_track_titles, R.array.Radio99699_track_descriptions, R.array.Radio99699_track_types);
				tracks.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				tracks.shuffleMode = getPlaylistMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.id = getClass().getName();
				playlist = tracks.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// Are we being launched afresh?
			if (savedInstanceState == null)
			{
				// Only a fresh launch recomputes these; a recreated activity keeps the restored
				// values.
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio99699_track_types, R.array.Radio99699_track_files);
			}

			// Is the playlist currently being expanded?
			if (Radio99699_PlaylistManager.isExpanding(this))
			{
				// Yes, ensure that the spinner is active while we wait for completion
				startRefreshSpinner();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}

		// This will check the current theme and set toolbarThemeColor and toolbarTextColor
		applyToolbarColors(-1);
	}

	/**
	 * Builds dialog 2 (track info) and dialog 3 (progress while fetching). A created managed
	 * dialog is kept and only passed to onPrepareDialog on later shows, which is why dialog 3 is
	 * removed rather than dismissed when a request ends.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			// Track info
			case 2:
			{
				// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
				// its text and scroll views.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
			}

			// Getting track info
			case 3:
			{
				final ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling clears state only while a fetch is running; the dialog is
						// then removed so the next request builds a new one.
						if (pendingTask != null)
						{
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});

				return dialog;
			}

			default:
			{
				return super.onCreateDialog(id);
			}
		}
	}

	/**
	 * Removes the share item or pins it as an always-shown action, and keeps the refresh item only
	 * while needRefresh is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Is the share action enabled?
		if (shareAction)
		{
			// Yes, get the share item
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				// Set the show as action to ALWAYS
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				/*noinspection ConstantConditions*/
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Should we show the "refresh" action?
		if (needRefresh)
		{
			// Yes, cache the item so the spinner can be started and stopped
			refreshMenuItem = menu.findItem(R.id.refresh);

			// Do we need to start the spinner?
			if (refreshSpinning)
			{
				// The menu item now exists, so a spinner start deferred earlier is applied here.
				startRefreshSpinner();
			}
		}
		else
		{
			// No, so remove it
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running track info fetch and drops the service reference; unbinding itself
	 * happens in onStop.
	 */
	@Override
	public void onDestroy()
	{
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingTrackItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * The shuffle items leave handled false, so they are also passed to the base class; the repeat
	 * items count as handled only with a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		Intent intent;
		String message;

		//noinspection SimplifiableIfStatement
		switch (item.getItemId())
		{
			case R.id.refresh:
			{
				// The scroll position is saved before expanding so the refreshed list can return
				// to it.
				saveListState();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}

			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}

				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}

				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}

				break;
			}

			case R.id.share:
			{
				message = "";

				// Example: a service now-playing text "Song" with a shareable URI u gives the
				// listening_to text for "Song" followed by " u"; a text equal to no_track is not
				// used, leaving just u. Without a current service track, the playlist's current
				// item is formatted by buildNowPlayingText.
				if (audioService != null && audioService.hasCurrentTrack())
				{
					String trackName = audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0)
					{
						if (!trackName.equals(getString(R.string.no_track)))
						{
							message = getString(R.string.listening_to, trackName);
						}
					}

					AudioItem track = audioService.getCurrentItem();
					if (track != null && track.hasShareableUri())
					{
						if (message.length() > 0)
						{
							message += " ";
						}

						message += track.uri;
					}
				}
				else
				{
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						AudioItem track = playlist.getCurrentItem();
						message = buildNowPlayingText(track);
					}
				}

				if (message.length() == 0)
				{
					message = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				handled = true;
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				handled = true;
				break;
			}

			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
		}

		return (handled || super.onOptionsItemSelected(item));
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Save the play state and the list position so we can return to it
		saveListState();
		// Cleared on every pause; onRetainCustomNonConfigurationInstance sets it when the activity
		// is retained across a configuration change.
		retaining = false;
	}

	/**
	 * For dialog 2, each of artist, album, year, stream info and description shows its heading,
	 * divider and text only when the text is non-empty, and hides all three otherwise. For dialog
	 * 3, it starts the fetch for pendingTrackItem.
	 */
	@SuppressWarnings("WeakerAccess")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
			// Filling is skipped when the dialog is not marked as showing or its view was never
			// inflated.
			if (!showingTrackInfo || trackInfoView == null)
			{
				return;
			}

			TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (textView != null)
			{
				// An empty or null title shows track_has_no_title.
				textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
			}

			// Artist
			final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			final View artistLine = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0)
			{
				if (artistHeading != null)
				{
					artistHeading.setVisibility(View.VISIBLE);
				}

				if (artistLine != null)
				{
					artistLine.setVisibility(View.VISIBLE);
				}

				if (textView != null)
				{
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (artistHeading != null)
				{
					artistHeading.setVisibility(View.GONE);
				}

				if (artistLine != null)
				{
					artistLine.setVisibility(View.GONE);
				}

				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}

			// Album
			final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			final View albumLine = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
			{
				if (albumHeading != null)
				{
					albumHeading.setVisibility(View.VISIBLE);
				}

				if (albumLine != null)
				{
					albumLine.setVisibility(View.VISIBLE);
				}

				if (textView != null)
				{
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (albumHeading != null)
				{
					albumHeading.setVisibility(View.GONE);
				}

				if (albumLine != null)
				{
					albumLine.setVisibility(View.GONE);
				}

				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}

			// Year
			final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			final View yearLine = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0)
			{
				if (yearHeading != null)
				{
					yearHeading.setVisibility(View.VISIBLE);
				}

				if (yearLine != null)
				{
					yearLine.setVisibility(View.VISIBLE);
				}

				if (textView != null)
				{
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (yearHeading != null)
				{
					yearHeading.setVisibility(View.GONE);
				}

				if (yearLine != null)
				{
					yearLine.setVisibility(View.GONE);
				}

				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}

			// Shoutcast info
			final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
			{
				if (shoutcastHeading != null)
				{
					shoutcastHeading.setVisibility(View.VISIBLE);
				}

				if (shoutcastLine != null)
				{
					shoutcastLine.setVisibility(View.VISIBLE);
				}

				if (textView != null)
				{
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				if (shoutcastHeading != null)
				{
					shoutcastHeading.setVisibility(View.GONE);
				}

				if (shoutcastLine != null)
				{
					shoutcastLine.setVisibility(View.GONE);
				}

				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}

			// Description
			final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0)
			{
				if (descriptionHeading != null)
				{
					descriptionHeading.setVisibility(View.VISIBLE);
				}

				if (descriptionLine != null)
				{
					descriptionLine.setVisibility(View.VISIBLE);
				}

				if (textView != null)
				{
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);

					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null)
					{
						// Posted so the restore runs after layout, once the new text has given the
						// scroll view its height.
						scrollView.post(new Runnable()
						{
							@Override
							public void run()
							{
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else
			{
				if (descriptionHeading != null)
				{
					descriptionHeading.setVisibility(View.GONE);
				}

				if (descriptionLine != null)
				{
					descriptionLine.setVisibility(View.GONE);
				}

				if (textView != null)
				{
					textView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			// Every showing of dialog 3 starts a new fetch. Without a pending item, the dialog is
			// removed and a toast shown on a later pass of the handler, after showDialog has
			// returned.
			final AudioItem track = pendingTrackItem;
			if (track == null)
			{
				if (handler != null)
				{
					handler.post(new Radio99699ToastTask(this));
				}

				return;
			}

			// Live streams are queried with StreamInfoTask; other tracks use AssetInfoTask or
			// RemoteInfoTask with a TrackInfoCallback.
			if (track.type.isLiveStream())
			{
				// Only query the stream again if the URI differs from the last bad one
				if (isDifferentFromLastHtml(track.uri))
				{
					pendingTrackItem = track;
					StreamInfoTask.Listener listener = new Radio99699PlaylistListener(this, track);
					StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
					pendingTask = streamInfoTask;
					streamInfoTask.execute(track.uri);
				}
				else
				{
					// A stream already recorded as bad skips the fetch and shows the dialog with
					// TrackInfo2.empty(), which fillTrackInfo treats as no stream info.
					showTrackInfoDialog(track, TrackInfo2.empty());
				}
			}
			else
			{
				pendingTrackItem = track;
				TrackInfoCallback listener = new Radio99699TrackInfoCallback(this, track);
				if (track.isAsset())
				{
					AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
					pendingTask = assetInfoTask;
					try
					{
						String filename = track.uri;
						String folder = playlist.folder;
						// Example: folder "F" and URI "a.mp3" open asset "F/a.mp3"; an empty or
						// null folder leaves the URI as the asset name.
						if (folder != null && !"".equals(folder))
						{
							filename = folder + "/" + filename;
						}

						assetInfoTask.execute(getAssets().openFd(filename));
					}
					catch (IOException e)
					{
						e.printStackTrace();

						// An asset that cannot be opened still shows its title and description.
						pendingTask = null;
						pendingTrackItem = null;
						if (handler != null)
						{
							handler.post(new Radio99699ShowTrackInfoTask(this, track));
						}
					}
				}
				else
				{
					// Non-asset, non-stream tracks are fetched from their URI.
					RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
					pendingTask = remoteInfoTask;
					remoteInfoTask.execute(track.uri);
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 come from setRingtoneWithPermission; on a grant, the track stored in
	 * pendingRingtoneType is set with the matching RingtoneManager type. A denial or empty result
	 * only clears the pending state, as does every other code after the base class handles it.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startRingtoneService(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}

			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startRingtoneService(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}

			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startRingtoneService(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}

				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		// Clear the pending request
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are refreshed on return. The manager's recorded status
		// decides: EXPANDED re-runs the expansion, SAVED reloads the saved copy within 24 hours,
		// and any other status keeps the current list.
		if (playlistExpandable)
		{
			AdHelper.refresh();

			// What is the state of the PlaylistManager?
			PlaylistStatus status = Radio99699_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				// There is saved data so we'll use it as long as it's less than 24 hours old
				loadPlaylistWithMaxAge(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves what onCreate restores: the pending track info item, the last bad stream URI, dialog
	 * 2's fields and scroll, the refresh action state and the status text.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// Store any data that is pending
		if (pendingTrackItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		// Store track info dialog values
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live view only while dialog 2 is showing; otherwise
		// the key is left out and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		// Save what we will need to restore the action bar
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Save the current status text
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service unless a bind is already pending or done, registers the receivers,
	 * and refreshes the controls.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// Get the player type setting
		playerType = PodcastPreferences.getPlayerType(this);

		// Connect to the audio service
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;

			// The START action with player type 3 is sent only through binding; BIND_AUTO_CREATE
			// creates the service if it is not running.
			Intent intent = new Intent("com.ixlevan.usanews.audio.action.START", null, Radio99699.this, AudioService.class);
			intent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		// Set up the LocalBroadcast filters and objects
		if (audioServiceReceiver == null)
		{
			// Service broadcasts this screen follows: state, now-playing text, position, track
			// change and error.
			IntentFilter filter = new IntentFilter("com.ixlevan.usanews.broadcast.STATE_CHANGED");
			filter.addAction("com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixlevan.usanews.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixlevan.usanews.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixlevan.usanews.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixlevan.usanews.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.ixlevan.usanews.Radio99699.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixlevan.usanews.Radio99699.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixlevan.usanews.Radio99699.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixlevan.usanews.Radio99699.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixlevan.usanews.Radio99699.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Refreshes at once in case the service connection is already in place.
		updatePlaybackUi();
	}

	/**
	 * A save starts only for expandable playlists and only while the manager is not already saving
	 * or expanding; then the cache sync is cancelled, the service unbound, the receivers
	 * unregistered and the progress displays stopped.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// Is the playlist currently being saved or expanded?
		if (playlistExpandable && !Radio99699_PlaylistManager.isSavingOrExpanding(this))
		{
			// No, so we can start saving it
			savePlaylist();
		}

		// Stop the cache synchronization
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Disconnect from the services we started in onStart()
		if (serviceBound || bindRequested)
		{
			// Unbind what was bound or is still pending. Both flags reset, so onStart binds again.
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// Destroy any objects that were created in onStart()
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clear the now playing text
		trackTitleView = null;

		// Stop the progress updater; onStart restarts it while playing
		if (timeCurrentView != null)
		{
			timeCurrentView.removeCallbacks(progressUpdater);
		}

		// Stop the blinking; onServiceConnected restarts it while paused
		stopProgressBlink();

		// Clear the seek bar
		seekBar = null;

		// Hide the "refresh" action's spinning progress meter
		stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int theme_color)
	{
		// A swatch of -1 leaves the controls' background unchanged; the theme color is applied in
		// both cases.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;

			// Set the toolbar color of the bottom layout area
			final LinearLayout musicContainer = (LinearLayout) findViewById(R.id.music_controls);
			if (musicContainer != null)
			{
				musicContainer.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(theme_color);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	///////////////////////////
	// BroadcastReceiver (s) //
	///////////////////////////
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.ixlevan.usanews.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the manager's replies. A loaded or expanded playlist replaces the field, takes the
	 * repeat mode from getRepeatMode and the shuffle mode from getPlaylistMode, is synced into the
	 * service and shown; a load also saves it back and refreshes the controls, and an expansion
	 * stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean sendToService = true;

			if ("com.ixlevan.usanews.Radio99699.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// sendToService stays true only with a connected service whose playlist is null or
				// the same as the current one, checked before the field is replaced.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
				{
					sendToService = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist loadedPlaylist = Radio99699_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					savePlaylist();

					if (sendToService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startProgressBlink();
					}
				}

				return;
			}

			if ("com.ixlevan.usanews.Radio99699.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved copy exists, so the playlist is rebuilt by expansion.
				expandPlaylist();
				return;
			}

			if ("com.ixlevan.usanews.Radio99699.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
				{
					sendToService = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist expandedPlaylist = Radio99699_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();

					if (sendToService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshSpinner();
				return;
			}

			// Only ERROR broadcasts reach the status check; a STATUS of ERROR_EXPANDING stops the
			// spinner and other statuses are ignored. The status must name a PlaylistStatus
			// constant, since valueOf throws otherwise.
			if (!"com.ixlevan.usanews.Radio99699.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.ixlevan.usanews.Radio99699.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.ixlevan.usanews.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					switch (PlaylistStatus.valueOf(status))
					{
						case ERROR_EXPANDING:
						{
							stopRefreshSpinner();
							break;
						}

						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Turns the service's broadcasts into UI updates, but only while the service holds this
	 * playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Only do these things for our current playlist (ignore others)
			if (!isPlayingCurrentPlaylist())
			{
				return;
			}

			// What happened?
			if ("com.ixlevan.usanews.broadcast.STATE_CHANGED".equals(action))
			{
				String stateStr = intent.getStringExtra("com.ixlevan.usanews.extra.STATE");
				intent.getIntExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant; valueOf throws on anything
				// else.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				switch (state)
				{
					// Preparing shows the new title and the pause button, stops the blink and
					// zeroes the progress before playback begins.
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopProgressBlink();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;
					}

					case Stopped:
					{
						resetProgress();
						updatePlayPauseButtons(false);
						stopProgressBlink();

						// Stopped clears the title unless it already shows no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}

						break;
					}

					case Playing:
					{
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopProgressBlink();
						break;
					}

					// Paused shows play and starts blinking the elapsed time.
					case Paused:
					{
						updatePlayPauseButtons(false);
						startProgressBlink();
						break;
					}

					default:
					{
						break;
					}
				}

				// Every state change redraws the list so its rows are rebound with the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}

				return;
			}

			if ("com.ixlevan.usanews.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}

				return;
			}

			if ("com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlaying = intent.getStringExtra("com.ixlevan.usanews.extra.NOW_PLAYING_TEXT");
				// An empty now-playing text shows no_track; a non-empty one is blanked while the
				// service is stopped and the title is not no_track, keeping the title cleared
				// after Stopped.
				if (nowPlaying == null || nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.no_track);
				}
				else
				{
					// If we are stopped, keep the status text cleared
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						nowPlaying = "";
					}
				}

				setTrackTitle(nowPlaying);
				return;
			}

			// Show the error message
			if ("com.ixlevan.usanews.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.ixlevan.usanews.extra.ERROR_MESSAGE");
				// An error message replaces the title when present.
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	// Brings the cache states of the playlist's tracks in line with the cached files and the playback state
	final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean>
	{
		Radio99699 activity;

		@Override
		protected final Boolean doInBackground(Void... params)
		{
			// Brings cache records in line with disk and playback. Complete items whose file is
			// gone, or that are checked while offline, are marked incomplete; DOWNLOADED items
			// become complete when their file exists, otherwise NONE. With a service, QUEUED items
			// restart while online, PLAYING or STREAMING marks on other tracks become STOPPED, and
			// the track the service plays on this playlist is marked STREAMING, PLAYING or PAUSED.
			// The result tells onPostExecute whether to redraw.
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;

			if (currentPlaylist != null && activity.audioCacheService != null)
			{
				// Both switches come from NetworkState.isConnected, so going offline turns off
				// both the file checks and the download restarts.
				boolean cachingEnabled = NetworkState.isConnected();
				boolean podcastDownloadEnabled = NetworkState.isConnected();

				if (activity.audioService != null)
				{
					boolean playingCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = (playingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
						{
							continue;
						}

						String uri = item.uri;
						boolean current = item.isSameAs(currentItem);

						if (activity.audioCacheService.isTracked(uri))
						{
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							if (cacheItem.complete)
							{
								if (!(cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName)))
								{
									activity.audioCacheService.setComplete(uri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
								{
									activity.audioCacheService.setComplete(uri, true);
								}
								else
								{
									activity.audioCacheService.setCacheState(uri, CacheItem.CacheState.NONE);
								}

								changed = true;
							}

							// Restart any queued items
							CacheItem.CacheState state = cacheItem.state;
							if (podcastDownloadEnabled && state == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.type.isLiveStream())
								{
									activity.audioCacheService.downloadFile(item.uri);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingCurrent || !current))
							{
								// A PLAYING or STREAMING mark on any track that is not the
								// service's current one on this playlist is reset to STOPPED.
								activity.audioCacheService.setCacheState(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						if (playingCurrent && current)
						{
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									activity.audioCacheService.setCacheState(uri, CacheItem.CacheState.STREAMING);
								}
								else
								{
									activity.audioCacheService.setCacheState(uri, CacheItem.CacheState.PLAYING);
								}

								changed = true;
							}
							else if (activity.audioService.isPaused())
							{
								activity.audioCacheService.setCacheState(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without the audio service only the completeness checks run.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item == null)
						{
							continue;
						}

						String uri = item.uri;
						if (!activity.audioCacheService.isTracked(uri))
						{
							continue;
						}

						CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
						if (cacheItem.complete)
						{
							if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
							{
								continue;
							}

							activity.audioCacheService.setComplete(uri, false);
						}
						else
						{
							if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
							{
								continue;
							}

							if (cachingEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
							{
								activity.audioCacheService.setComplete(uri, true);
							}
							else
							{
								activity.audioCacheService.setCacheState(uri, CacheItem.CacheState.NONE);
							}
						}

						changed = true;
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService cacheService = activity.audioCacheService;
			}

			return changed;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Boolean changed)
		{
			// Redraws only when something changed and the task was not cancelled.
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
