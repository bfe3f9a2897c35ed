/*
 * Runs a radio playlist screen. It builds the playlist from resource arrays, or has
 * Radio99667_PlaylistManager load or expand it. It shows the list in a RecyclerView through
 * PlaylistAdapter and sends play, pause, stop, next and previous commands to AudioService as start
 * intents. Playback state comes back through the playerConnection binding and through local
 * broadcasts, which update the title, the time text, the play/pause buttons and the list. onStart
 * binds the service and registers the receivers, and onStop unbinds and unregisters them, so
 * service-driven updates reach the screen only between those calls. Auto-play requests from the
 * launch intent wait in autoPlayTrack and autoPlayPending until both a playlist and a bound
 * service exist.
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
 * The activity is its own click, playlist-item and context-menu listener, which is why
 * refreshPlaylistView passes this three times when it builds the PlaylistAdapter.
 */
public class Radio99667 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean enabledByDefault = true;
	/**
	 * Shared by every instance of this screen; isParentReachable asks it whether a parent screen
	 * can be navigated to.
	 */
	private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/**
	 * Starts at -1 and onCreate fills it from AppUtils.getAppNameResId. The share paths pass it to
	 * AppUtils.getAppName to build fallback text when no track text is available.
	 */
	int stationIndex = -1;
	/**
	 * Holds a pending ringtone request while the write-settings and storage prompts are open. Code
	 * 1, 2 or 3 picks ringtone, notification or alarm. permissionRingtoneType carries the playlist
	 * position of the chosen track, because onContextItemSelected passes the position in that
	 * slot. Both fields go back to -1 whenever a prompt is declined, cancelled or answered.
	 */
	private int permissionRequestCode = -1;
	private int permissionRingtoneType = -1;
	/**
	 * The last text given to setTrackTitle. It is kept even when the title view is missing, saved
	 * in instance state, and compared with the no_track string when playback stops.
	 */
	private String statusText;
	private PlayerType playerType = PlayerType.STREAM;
	private Playlist playlist;
	/**
	 * One Toast is reused by showToast, so a new message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;

	/**
	 * Initial colors, overwritten by applyColors once the toolbar theme or the swatch callback
	 * supplies real ones.
	 */
	private int textColor = 0xDFFFFFFF,
				accentColor = 0xDFFFFFFF,
				swatchColor;

	private AudioService audioService;
	/**
	 * serviceBindRequested is set as soon as bindService is called, before onServiceConnected
	 * runs. That lets onStart skip a second bind and lets onStop unbind a connection that never
	 * reported back.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private CacheConnectionState cacheState;
	private boolean cacheBound;
	private AudioCacheService cacheService;

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Cancelled and dropped in onStop, so a sync never outlives the started state.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * These flags decide which context-menu entries onCreateItemContextMenu adds and which ones
	 * onContextItemSelected acts on. Each menu entry is added and handled only while its flag is
	 * true.
	 */
	private boolean allowRingtone = false,
					allowNotification = false,
					allowAlarm = false,
					allowShare = true,
					showShareAction = true;
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the UI thread. Task callbacks post dialog work through it so
	 * that work runs on that thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Inflated once in onCreateDialog(2) and filled on every showing by onPrepareDialog.
	 * onSaveInstanceState reads its scroll view offset.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * Track info dialog contents. They are saved in and restored from instance state, so the
	 * dialog can be rebuilt after recreation without a new lookup.
	 */
	String trackInfoTitle,
		trackInfoAlbum,
		trackInfoArtist,
		trackInfoYear,
		trackInfoShoutcast,
		trackInfoDescription;
	AudioItem trackInfoItem;
	/**
	 * The running info lookup. The progress dialog's cancel and onDestroy cancel it, and
	 * showTrackInfo clears it when results arrive.
	 */
	TrackInfoTask infoTask;
	/**
	 * A url that isNewHtml compares against. A live stream whose uri equals it skips the stream
	 * lookup and shows empty info. It is volatile, so a write from another thread is visible here.
	 */
	volatile String lastBadHtml;
	/**
	 * playlistExpandable means the playlist comes through the manager. autoPlayPending asks to
	 * play track 0 once. progressPending remembers a refresh spinner that was requested before the
	 * menu existed. refreshNeeded keeps the refresh menu item.
	 */
	private boolean playlistExpandable,
		autoPlayPending,
		configChanging,
		progressPending,
		refreshNeeded;
	boolean showingTrackInfo;
	/**
	 * Null until onCreateOptionsMenu keeps the refresh item, and stays null when refreshNeeded is
	 * false.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * The track index from the launch intent's AutoPlayTrack extra, or -1. It takes priority over
	 * autoPlayPending and is reset to -1 once used.
	 */
	private int autoPlayTrack = -1;

	/**
	 * These views are looked up lazily through findViewById. onStop and playTrack null some of
	 * them so the next use finds them again.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;

	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder hands over the service through serviceReference, which can yield null, so
			// each later step checks audioService again.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			// Returns at once unless the service is already playing this playlist, so a fresh
			// service leaves the controls untouched.
			updatePlaybackUi();

			// onStop stopped the blinking, so it is restarted here when reconnecting to a paused
			// track of this playlist.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused)
				startBlinking();

			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no tracks is given this playlist without auto play, so the first
				// play command already has the list.
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else
				{
					// When the service holds the same playlist, its instance replaces the local
					// one. The adapter then shows the service's current index and player state
					// instead of a stale copy.
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				// A track index from the launch intent wins over the generic auto-play of track 0.
				// Both are consumed here so a later reconnect does not replay. As in
				// refreshPlaylistView, they only start a stopped service, or one paused on another
				// playlist.
				boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				// A service that is playing anything gives false, even if it is playing another
				// playlist, so a running track is never interrupted by auto play.
				boolean canAutoPlay = audioService.isStopped() ||
							!playlistsMatch && audioService.isPaused();
				if (autoPlayTrack >= 0)
				{
					if (canAutoPlay)
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					if (canAutoPlay)
						playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy sets
			// it to null.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service)
		{
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;
			// audio_cache.dat is selected before Radio99667_cache.dat is handed to
			// mergeAndDeleteCache, so the selection is already in place when that call runs.
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDeleteCache("Radio99667_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			// Also drops cacheState, so no cache state from the lost connection stays around.
			cacheState = null;
		}
	};

	// Toggles the visibility of the current time while playback is paused.
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				// Shows or hides the time according to the flag and then flips it, so successive
				// ticks alternate between shown and hidden.
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position and reschedules itself every 1000 ms only while the service
	 * reports it is playing. Once playback stops or pauses, the chain ends until updatePlaybackUi
	 * posts it again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// A position of -1 means the service has none yet. The time then reads 0:00
					// instead of a formatted value.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					// Without a seek bar only the time text is updated, and the next tick is
					// posted on currentTimeView instead.
					int position = audioService.getPosition();
					if (position != -1)
						setTimeText(TimeFormatter.format(position));
					else
						setTimeText("0:00");
					if (audioService.isPlaying())
						currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Example: title "Song", album "A", year "2001" gives "Song (A, 2001)". Streams also get their
	 * url appended. With no title, the url alone is used. Non-empty text is wrapped in the
	 * listening_to string; empty text is returned as it is.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String fullTitle = "";

		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				// Each flag is true only for a non-null, non-empty part. Example: artist "B" and
				// year "1999" with no album gives "Song (B, 1999)"; year alone gives "Song
				// (1999)".
				boolean has1 = album != null && album.length() > 0;
				boolean has2 = artist != null && artist.length() > 0;
				boolean has3 = year != null && year.length() > 0;

				fullTitle = title;

				if (has1 || has2 || has3)
				{
					fullTitle += " (";
					if (has1)
					{
						fullTitle += album;
						if (has2)
							fullTitle += ", " + artist;
						if (has3)
							fullTitle += ", " + year;
					}
					else if (has2)
					{
						fullTitle += artist;
						if (has3)
							fullTitle += ", " + year;
					}
					else if (has3)
						fullTitle += year;
					fullTitle += ")";
				}
				// The uri is appended, after a space, only when hasShareableUri holds for the
				// item.
				if (item.hasShareableUri())
				{
					if (fullTitle.length() > 0)
						fullTitle += " ";
					fullTitle += item.uri;
				}
			}
			else
			{
				// With no title, the raw uri is used even when hasShareableUri is false. A null or
				// empty uri leaves the text empty, and the method then returns "".
				String url = item.uri;
				if (url != null && url.length() > 0)
					fullTitle = item.uri;
			}
		}

		return fullTitle.length() == 0 ? "" : getString(R.string.listening_to, fullTitle);
	}

	private void applyColors(int textColor)
	{
		// -1 asks for the toolbar theme's primary color. If the theme attribute does not resolve,
		// the field keeps its previous value.
		if (textColor == -1)
		{
			int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				textColor = ThemeUtils.getPrimaryColor(this, themeId);
				this.textColor = textColor;
			}
		}
		else
			this.textColor = textColor;

		// accentColor starts as the text color and is replaced only when the toolbar theme
		// resolves.
		accentColor = this.textColor;
		int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (themeId != 0)
			accentColor = ThemeUtils.getAccentColor(this, themeId, this.textColor);

		// Tint and text updates skip any control that the inflated controls layout lacks.
		ImageView button = (ImageView)findViewById(R.id.play);
		if (button != null)
			button.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);

		button = (ImageView)findViewById(R.id.pause);
		if (button != null)
			button.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);

		TextView title = (TextView)findViewById(R.id.track_title);
		if (title != null)
			title.setTextColor(this.textColor);

		TextView time = (TextView)findViewById(R.id.time_current);
		if (time != null)
			time.setTextColor(this.textColor);

		button = (ImageView)findViewById(R.id.stop);
		if (button != null)
			button.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio99667_activity_title);
	}

	private static String getEventName()
	{
		// Always yields "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	private boolean canWriteSettings()
	{
		// Before Android M, WRITE_SETTINGS needs no runtime grant, so this is true. From M on,
		// Settings.System.canWrite decides.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
				|| Settings.System.canWrite(this);
	}

	private boolean isPhoneAvailable()
	{
		// A missing TelephonyManager counts as a phone being present. Only a device that reports
		// PHONE_TYPE_NONE, such as one without a radio, gives false.
		TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return !(telephony != null && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	private boolean isNewHtml(String url)
	{
		// A null url is never new. Any other url is new unless it equals lastBadHtml.
		return url != null && !url.equals(lastBadHtml);
	}

	private boolean isCachedFileAvailable(String url)
	{
		// Checks the path that the cache service maps the url to. A null or empty url, or no bound
		// cache service, gives false without touching the disk.
		return cacheService != null && url != null && url.length() > 0
				&& new File(cacheService.getFilePath(url)).exists();
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
								DialogInterface.OnCancelListener cancelListener)
	{
		// The same listener handles both buttons and tells them apart by the which argument. Back
		// or an outside tap goes to cancelListener instead.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	private void showToast(String message)
	{
		// Null or empty messages are ignored. The shared Toast is created on first use and then
		// only its text changes.
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void requestWriteSettingsPermission(int requestCode, int ringtoneType)
	{
		// The request is stored first, because the answer comes back later in onActivityResult
		// under code 50, where these fields are read to continue.
		permissionRequestCode = requestCode;
		permissionRingtoneType = ringtoneType;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public final void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
						{
							// Opens the system write-settings screen for this package. Returning
							// from it runs onActivityResult, which continues with
							// requestStoragePermission if the grant now exists.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							Uri uri = Uri.parse("package:com.ixlevan.usanews");
							intent.setData(uri);
							startActivityForResult(intent, 50);
						}
						break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							// Declining clears the pending request, so a later onActivityResult
							// for code 50 has nothing to resume.
							permissionRequestCode = -1;
							permissionRingtoneType = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialog)
				{
					permissionRequestCode = -1;
					permissionRingtoneType = -1;
				}
			});
	}

	private void requestStoragePermission(int requestCode, int ringtoneType)
	{
		permissionRequestCode = requestCode;
		permissionRingtoneType = ringtoneType;
		// Only WRITE_EXTERNAL_STORAGE is checked here. The write-settings grant was handled before
		// this method is called.
		if (ContextCompat.checkSelfPermission(this,
										Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
									Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Shows the rationale first. Only the positive button goes on to the system
				// prompt, and it reuses the stored permissionRequestCode.
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Radio99667.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								default:
									permissionRequestCode = -1;
									permissionRingtoneType = -1;
									break;
							}
						}
					}, new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							permissionRequestCode = -1;
							permissionRingtoneType = -1;
						}
					});
			}
			else
			{
				// The system answer arrives in onRequestPermissionsResult under the same code 1, 2
				// or 3.
				ActivityCompat.requestPermissions(this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									requestCode);
			}
		}
		else
		{
			// The permission is already granted, so the request is carried out at once. Example:
			// code 2 with position 5 calls setRingtone(5, TYPE_NOTIFICATION). Any other code does
			// nothing.
			switch (requestCode)
			{
				case 1:
					setRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
					break;
			}

			permissionRequestCode = -1;
			permissionRingtoneType = -1;
		}
	}

	/**
	 * Maps the three RingtoneManager types to their labels and throws for anything else.
	 * setRingtone only passes those three types.
	 */
	private String getRingtoneTypeName(int type)
	{
		String name;

		switch (type)
		{
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}

		return name;
	}

	private void updatePlaybackUi()
	{
		// Returns early when there is no service or the service is on another playlist, so another
		// screen's playback never shows here.
		if (audioService == null || !isPlayingThisPlaylist())
			return;

		if (audioService.hasCurrentTrack())
		{
			// The title is written only while the cached view is null. playTrack and onStop clear
			// that cache, so the next call refreshes the title once and later calls leave it
			// alone.
			if (trackTitleView == null)
				setTrackTitle(audioService.getNowPlayingText());
			int position = audioService.getPosition();
			if (position != -1)
				setTimeText(TimeFormatter.format(position));
			else
				setTimeText("0:00");
			// Starts the progressUpdater chain, which keeps itself going only while playing.
			if (audioService.isPlaying())
			{
				if (currentTimeView != null)
					currentTimeView.postDelayed(progressUpdater, 1000);
			}
		}
		else
			setTimeText("0:00");

		updatePlayPauseButtons(audioService.isPlaying());
	}

	private void updatePlayPauseButtons(boolean show)
	{
		// true means playing: the play button hides and the pause button shows. It is forced to
		// false when the service plays another playlist, so this screen then offers play.
		show = show && isPlayingThisPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (show)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (show)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void startBlinking()
	{
		if (blinker != null)
			blinker.start();
	}

	private void stopBlinking()
	{
		// Does nothing until currentTimeView has been looked up. When it runs, it leaves the time
		// visible so a stop mid-blink does not hide it.
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffle = null;
		SharedPreferences prefs = getAppPreferences();
		// A stored PLAYLIST_MODE wins. Otherwise the mode comes from the local playlist, then from
		// the service, then SEQUENTIAL. A stored name that matches no ShuffleMode constant makes
		// valueOf throw.
		String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (storedMode != null)
			shuffle = Playlist.ShuffleMode.valueOf(storedMode);
		if (shuffle == null)
		{
			if (playlist != null)
				shuffle = playlist.shuffleMode;
			else if (audioService != null)
				shuffle = audioService.getShuffleMode();
			else
				shuffle = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffle;
	}

	private void setShuffleMode(final Playlist.ShuffleMode mode, String message)
	{
		// Both the local and the service playlist get the mode, so it applies whether or not this
		// screen is the one playing.
		if (playlist != null)
			playlist.shuffleMode = mode;

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = mode;

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				// commit writes synchronously, so a getShuffleMode call right after sees the new
				// value.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// The service and the local playlist both get the mode, and it is persisted under
		// REPEAT_MODE.
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;

		SharedPreferences prefs = getAppPreferences();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	private void setTrackTitle(String title)
	{
		// Recorded before the view lookup, so onSaveInstanceState keeps the text even when the
		// layout has no title view.
		statusText = title;

		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	private void setTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private boolean isPlayingThisPlaylist()
	{
		// Playlists are compared by isSamePlaylist, not by identity, so a reloaded copy of the
		// same playlist still counts as this playlist.
		return audioService != null
			&& this.playlist != null
			&& this.playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * The position indexes the adapter's items, and the same number goes to the service as
	 * TRACK_INDEX. Nothing happens when the adapter has no item there or no service is bound.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
			playlist.setCurrentIndex(position);

		PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", position);
			startService(playIntent);
			// Clearing the cached title view makes the next updatePlaybackUi write the new track's
			// title.
			trackTitleView = null;
			// If not yet bound, the play intent is also used to bind. onServiceConnected then
			// refreshes the controls; otherwise they are refreshed right away.
			if (!serviceBound)
			{
				serviceBindRequested = true;
				bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
			}
			else
				updatePlaybackUi();
		}
	}

	/**
	 * Gives newPlaylist to the service. When the service already holds a different object, the
	 * service's selection and player state are carried over first. If the service holds a
	 * different playlist altogether, it returns without touching the service.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// Callers have already assigned playlist to newPlaylist. So this comparison skips
				// the index carry-over only when the service already holds that very object; the
				// player state is still copied.
				if (!servicePlaylist.equals((Object)playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;

					// Keep the track the service is playing selected in the new playlist.
					int index = servicePlaylist.getCurrentIndex();
					// Example: the service index is 3, but item 3 is no longer the current item.
					// The current item is then searched in the new list by equality, then by uri.
					// If it is found at 5, index 5 becomes current; if not found, -1 leaves the
					// selection alone.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
															audioService.getCurrentItem()))
					{
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null)
						{
							index = newPlaylist.indexOf(audioItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(audioItem.uri);
						}
						else
							index = -1;
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void loadPlaylist(long maxAgeMillis)
	{
		// Asks the manager to load the saved playlist JSON, no older than maxAgeMillis. The answer
		// is expected as one of the PlaylistManager broadcasts that onStart registers for.
		Intent intent = new Intent("com.ixlevan.usanews.Radio99667.PlaylistManager.action.LOAD", null, this,
			Radio99667_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99667_playlist.json");
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void expandPlaylist()
	{
		Intent intent = new Intent("com.ixlevan.usanews.Radio99667.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio99667_PlaylistManager.class);

		// This expander gets no tracks, unlike the one in onCreate. The manager receives the track
		// resource ids through the extras below and does the expanding itself.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Radio99667/radio_playlist_12";
		expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = this.getClass().getName();
		// The manager reads the playlist through this static slot, so it must be set before
		// startService.
		Radio99667_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio99667_track_files);
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio99667_track_titles);
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio99667_track_descriptions);
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio99667_track_types);
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99667_playlist.json");
		// Asks the manager to save after expanding, so a later loadPlaylist can find the result.
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Shows the refresh spinner. PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it
		// again.
		startRefreshProgress();
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.ixlevan.usanews.Radio99667.PlaylistManager.action.SAVE", null,
			this, Radio99667_PlaylistManager.class);
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99667_playlist.json");
		// The manager saves whatever is in its static slot, so the current playlist is placed
		// there before the request is sent.
		Radio99667_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void refreshPlaylistView()
	{
		if (playlistView == null)
			return;

		// The adapter is built once and then only given new playlists, so the RecyclerView keeps
		// its adapter across reloads.
		if (playlistView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this,
				this,
				this,
				playlist,
				R.layout.audio_list_row_radio99667);
			playlistView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// Scrolls back to the row saved by saveListPosition, so a reload or expansion does not
		// jump to the top.
		restoreListPosition();

		if (playlist != null && audioService != null)
		{
			boolean playlistsMatch;

			// Example: a launch intent with AutoPlayTrack 4 and a stopped service plays track 4.
			// The same intent with the service playing leaves playback alone, but autoPlayTrack
			// still becomes -1.
			if (autoPlayTrack >= 0)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				playlistsMatch = playlist.isSamePlaylist(servicePlaylist);
				if (audioService.isStopped() ||
							!playlistsMatch && audioService.isPaused())
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if (autoPlayPending)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				playlistsMatch = playlist.isSamePlaylist(servicePlaylist);
				if (audioService.isStopped() ||
							!playlistsMatch && audioService.isPaused())
				{
					playTrack(0);
				}
			}
			else
				return;

			autoPlayPending = false;
		}
	}

	private SharedPreferences getAppPreferences()
	{
		// A fixed preferences file name that is not tied to this class, unlike getPreferences,
		// which saveListPosition uses.
		return getSharedPreferences("com.ixlevan.usanews.AudioActivity", MODE_PRIVATE);
	}

	private void startRefreshProgress()
	{
		// If the menu does not exist yet, the request is remembered in progressPending and
		// onCreateOptionsMenu replays it.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		}
		else
			progressPending = true;
	}

	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		progressPending = false;
	}

	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// NO_POSITION, for example with an empty list or no fully visible row, is stored as 0.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION)
				position = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", position);
					if (playlist != null)
					{
						// Also records the playlist's player state name and current index next to
						// the scroll position.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void restoreListPosition()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// Defaults to row 0 when nothing has been saved yet.
			int position = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
				layoutManager.scrollToPosition(position);
		}
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isParentReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int accent)
	{
		// -1 means no swatch, and the control bar then keeps its background. The accent is passed
		// to applyColors either way, and applyColors treats -1 as a request for the theme color.
		if (swatch != -1)
		{
			swatchColor = swatch;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(swatchColor);
		}

		applyColors(accent);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio99667_activity_title);

		// The controls stub is swapped to the radio layout. With NO_ID the inflated root keeps the
		// id from its own layout instead of taking the stub's id.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		// The buttons are looked up and wired here once. Later code reuses the cached references.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			// Visibility set in updatePlayPauseButtons()
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		// The layout must contain R.id.recycler; the following calls dereference it without a
		// check.
		playlistView = (RecyclerView)findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (stationIndex == -1)
			stationIndex = AppUtils.getAppNameResId(this);

		// Becomes true when the dialog was open or a lookup was in flight, because a saved
		// trackInfoItem also counts. The playlist is then loaded with a maximum age of 0 instead
		// of 86400000 ms (24 hours).
		boolean wasShowingTrackInfo = false;
		if (savedInstanceState != null)
		{
			wasShowingTrackInfo =
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				wasShowingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			// Read only on a fresh start, so recreation after rotation does not replay the
			// requested track.
			if (savedInstanceState == null)
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Example: a first launch from the launcher sets it; a launch with fromNotification true,
		// or any recreation, does not.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// If the manager is already loading or expanding, no second request is started; its
		// broadcast will deliver the playlist.
		if (!Radio99667_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio99667_track_types,
				R.array.Radio99667_track_files);
			if (playlistExpandable)
			{
				refreshNeeded = true;
				loadPlaylist(!showingTrackInfo && !wasShowingTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// Non-expandable tracks are built locally from the resource arrays and shown right
				// away, without the manager or any broadcast.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Radio99667/radio_playlist_12";
				expander = expander.addTracks(this, R.array.Radio99667_track_files,
					R.array.Radio99667_track_titles,
					R.array.Radio99667_track_descriptions, R.array.Radio99667_track_types);
				expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = this.getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// After recreation the saved flags are kept. Only a fresh start recomputes them.
			if (savedInstanceState == null)
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio99667_track_types, R.array.Radio99667_track_files);
			// Shows the spinner again for an expansion that is still running, for example one
			// started before a rotation.
			if (Radio99667_PlaylistManager.isExpanding(this))
				startRefreshProgress();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 asks for the theme's toolbar color. onToolbarSwatchReady may recolor later.
		applyColors(-1);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// A lookup still in flight is saved, so onCreate can treat the screen as having shown
		// track info.
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the dialog is showing, since onPrepareDialog
		// applies it only in that case.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
		if (position < 0)
			return;

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry uses the list position as its item id and an action code as its group id.
	 * onContextItemSelected reads those two values back.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				// Group 6 is the track info entry. It is added only when the playlist has an item
				// at that position.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			// The ringtone entry also needs a phone radio, matching the check in setRingtone.
			if (allowRingtone && isPhoneAvailable())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (allowNotification)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (allowAlarm)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (allowShare)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id)
	{
		Dialog dialog;

		// These are managed dialogs: the framework calls this once per id until removeDialog, and
		// calls onPrepareDialog before each showing.
		switch (id)
		{
			case 2:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				// The view is kept in a field because onPrepareDialog fills it on every showing.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener()
							{
								@Override
								public final void onClick(DialogInterface dialog, int which)
								{
									showingTrackInfo = false;
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
							{
								@Override
								public final void onCancel(DialogInterface dialog)
								{
									showingTrackInfo = false;
								}
							})
					.create();
				break;
			}
			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								// Cancelling drops the running lookup and the pending item.
								// removeDialog(3) makes the next showDialog(3) build the dialog
								// again, which starts a new lookup through onPrepareDialog.
								if (infoTask != null)
								{
									infoTask.cancel(true);
									infoTask = null;

									trackInfoItem = null;
									removeDialog(3);
								}
							}
						});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// For id 2, each optional field is shown with its heading and divider line only when it
		// has text, and otherwise all three are hidden.
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				String text;
				View heading;
				View line;
				TextView textView;

				textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					text = trackInfoTitle != null && trackInfoTitle.length() > 0
						? trackInfoTitle
						: getString(R.string.track_has_no_title);
					textView.setText(text);
				}

				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// Posting defers the scroll until the dialog has laid out its content,
						// which the saved offset needs.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3)
		{
			// For id 3, preparing the progress dialog is what starts the lookup. Each branch ends
			// in showTrackInfo, directly or through a callback, and that call removes this dialog.
			final AudioItem item = trackInfoItem;

			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					// Live streams go through the stream info task. A uri equal to lastBadHtml
					// gets empty info at once, without a request.
					if (isNewHtml(item.uri))
					{
						trackInfoItem = item;
						StreamInfoTask task = new StreamInfoTask(new Radio99667StreamInfoListener(this, item));
						infoTask = task;
						task.execute(new String[]{item.uri});
					}
					else
						showTrackInfo(item, TrackInfo2.empty());
				}
				else
				{
					trackInfoItem = item;
					TrackInfoCallback resultHandler = new Radio99667TrackInfoCallback(this, item);

					// Assets are read from the asset file, everything else from its url.
					if (item.isAsset())
					{
						AssetInfoTask task = new AssetInfoTask(resultHandler);
						infoTask = task;
						try
						{
							// Example: folder "Radio99667/radio_playlist_12" and uri "a.mp3" open
							// the asset "Radio99667/radio_playlist_12/a.mp3". With no folder, the
							// uri is opened as it is.
							String fileName = item.uri;
							if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
								fileName = playlist.folder + '/' + item.uri;
							AssetFileDescriptor fd = getAssets().openFd(fileName);
							task.execute(new AssetFileDescriptor[]{fd});
						}
						catch (IOException ioe)
						{
							ioe.printStackTrace();
							infoTask = null;
							trackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Radio99667ShowTrackInfoRunnable(this, item));
							}
						}
					}
					else
					{
						RemoteInfoTask task = new RemoteInfoTask(resultHandler);
						infoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			}
			else if (handler != null)
			{
				handler.post(new Radio99667ErrorRunnable(this));
			}
		}
	}

	void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
	{
		// Clearing these first marks the lookup as finished, so a later save or cancel does not
		// treat it as in flight.
		infoTask = null;
		trackInfoItem = null;

		if (handler != null)
		{
			// The dialog work is posted to handler, so this method can be called from a task
			// callback on another thread.
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);
					String newline = System.getProperty("line.separator");
					String shoutcastInfo;

					// Example: info with status 1 gives the online line, then the current and
					// unique listeners line, the peak and max listener lines and the bitrate line.
					// Null or empty info gives just the title and no stream block.
					if (trackInfo != null && trackInfo != TrackInfo2.empty())
					{
						if (trackInfo.getDescription().length() > 0)
							trackInfoTitle = item.title + newline + newline + trackInfo.getDescription();
						else
							trackInfoTitle = item.title;

						shoutcastInfo = getString(trackInfo.status != 0
												? R.string.metadata_status_online
												: R.string.metadata_status_offline);
						shoutcastInfo += newline;
						shoutcastInfo += getString(R.string.metadata_current_listeners,
										trackInfo.currentListeners, trackInfo.uniqueListeners);
						shoutcastInfo += newline;
						shoutcastInfo += getString(R.string.metadata_peak_listeners,
										trackInfo.peakListeners);
						shoutcastInfo += newline;
						shoutcastInfo += getString(R.string.metadata_max_listeners,
										trackInfo.maxListeners);
						shoutcastInfo += newline;
						shoutcastInfo += getString(R.string.metadata_bitrate,
										trackInfo.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						shoutcastInfo = "";
					}

					trackInfoShoutcast = shoutcastInfo;
					// Artist, album and year are cleared, so values from an earlier item do not
					// show. The description comes from the playlist item, not from the lookup.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;
					// showingTrackInfo must be true before showDialog, because onPrepareDialog
					// fills the fields only when it is set.
					showDialog(2);

					isNewHtml(item.uri);
				}
			});
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.repeat_mode_off:
				// The repeat options count as handled only when a playlist exists. Otherwise they
				// fall through to the superclass.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			// Sends a stop command to whatever the service is playing, without checking that it
			// belongs to this playlist.
			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;

			case R.id.goto_current_track:
				// This entry always shows the no_current_track message.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				// The scroll position is saved first, so refreshPlaylistView can restore it when
				// the expanded playlist arrives.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.share:
				String nowPlayingText = "";
				if (audioService != null && audioService.hasCurrentTrack())
				{
					String event = audioService.getNowPlayingText();
					if (event != null
									&& event.length() > 0
									&& !event.equals(getString(R.string.no_track)))
					{
						nowPlayingText = getString(R.string.listening_to, event);
					}

					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.hasShareableUri())
					{
						if (nowPlayingText.length() > 0)
							nowPlayingText += " ";
						nowPlayingText += item1.uri;
					}
				}
				else
				{
					// Without a current service track, the text comes from the local playlist's
					// selected item through buildNowPlayingText.
					if (playlist != null && playlist.getCurrentIndex() != -1)
						nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
				}

				// When nothing else is available, the app name for stationIndex fills the
				// listening_to text, so the share text is never empty.
				if (nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.listening_to,
						AppUtils.getAppName(this, stationIndex));
				}

				android.content.Intent sharingIntent = new android.content.Intent (android.content.Intent.ACTION_SEND);
				sharingIntent.setType("text/plain");
				sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(sharingIntent);
				handled = true;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		// Keeping the refresh item lets startRefreshProgress expand it. A spinner requested before
		// the menu existed is shown now.
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending)
				startRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binding with BIND_AUTO_CREATE creates the service if needed. The START intent carries
		// the player type for that first bind.
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			Intent startIntent = new Intent("com.ixlevan.usanews.audio.action.START", null, this,
				AudioService.class);
			startIntent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only while its field is null. onStop unregisters
		// it and resets the field, so each start registers it exactly once.
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.ixlevan.usanews.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ixlevan.usanews.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ixlevan.usanews.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ixlevan.usanews.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.ixlevan.usanews.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
				"com.ixlevan.usanews.Radio99667.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.ixlevan.usanews.Radio99667.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.ixlevan.usanews.Radio99667.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.ixlevan.usanews.Radio99667.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.ixlevan.usanews.Radio99667.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
		}

		// Refreshes the controls at once if a service reference is already held. Otherwise
		// onServiceConnected does it.
		updatePlaybackUi();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Saves the playlist on the way out unless the manager is already saving or expanding.
		if (playlistExpandable && !Radio99667_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbinds even when only a bind was requested, since bindService registered the connection
		// before any callback arrived.
		if (serviceBound || serviceBindRequested)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		// onServiceConnected starts blinking again after the next onStart binds.
		stopBlinking();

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

		// Dropping the cached views makes the next lookup find them again after the screen
		// restarts.
		trackTitleView = null;
		seekBar = null;

		// Hides the spinner and clears progressPending. onRestart then asks the manager again,
		// based on its stored status.
		stopRefreshProgress();
	}

	@Override
	public void onDestroy()
	{
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		trackInfoItem = null;

		// Dropped here rather than in onServiceDisconnected, so a reference can remain between
		// onStop and onDestroy.
		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set while the activity is handing over state for a configuration change; onPause clears
		// it.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Saving the scroll position on every pause lets restoreListPosition return to it after
		// any reload.
		saveListPosition();

		configChanging = false;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only manager-backed playlists are refreshed. An EXPANDED status repeats the expansion,
		// and a SAVED status reloads the file with a maximum age of 86400000 ms.
		if (playlistExpandable)
		{
			AdHelper.refresh();

			PlaylistStatus status = Radio99667_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			Intent commandIntent;

			switch (v.getId())
			{
				case R.id.play:
					if (audioService != null)
					{
						// The whole playlist is handed to the service before the play command. The
						// index is the playlist's current one, and 0 when there is no playlist.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;

						Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
						int trackPosition = playlist != null ? playlist.getCurrentIndex() : 0;
						intent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", trackPosition);
						intent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
						startService(intent);

						getEventName();
						getActivityTitleForAnalytics();
					}
					break;

				case R.id.pause:
					if (audioService != null)
					{
						commandIntent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
						startService(commandIntent);
					}
					break;

				case R.id.stop:
					if (audioService != null)
					{
						commandIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
						startService(commandIntent);
					}
					break;

				case R.id.prev:
					// While this playlist is playing, prev and next go to the service. Otherwise
					// only the local selection moves and the list is redrawn, with no playback
					// started.
					if (isPlayingThisPlaylist())
					{
						commandIntent = new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());
						startService(commandIntent);
					}
					else
					{
						if (playlist != null)
						{
							playlist.moveToPrevious();
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;

				case R.id.next:
					if (isPlayingThisPlaylist())
					{
						commandIntent = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
						startService(commandIntent);
					}
					else
					{
						if (playlist != null)
						{
							playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;

				case R.id.indicator_shuffle:
					// Toggles between SEQUENTIAL and SHUFFLE based on the effective mode,
					// including a mode stored in preferences, and shows a message naming the new
					// state.
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					else
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					break;

				case R.id.indicator_repeat:
					// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist
					// the current mode counts as OFF, so the first tap selects ONE_TRACK.
					Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
						? playlist.repeatMode : Playlist.RepeatMode.OFF;
					switch (repeatMode)
					{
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
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the list position that onCreateItemContextMenu stored. -1 and unknown
		// group ids go to the superclass.
		final int position = item.getItemId();
		if (position == -1)
			return super.onContextItemSelected(item);

		Intent actionIntent = null;
		Intent commandIntent;
		boolean needsRefresh = false;

		switch (item.getGroupId())
		{
			// Track info
			case 6:
				if (playlist != null)
				{
					AudioItem item1 = playlist.getItem(position);
					if (item1 != null)
					{
						// The item is stored before showDialog(3), because onPrepareDialog reads
						// trackInfoItem to start the lookup.
						trackInfoItem = item1;
						showDialog(3);
					}
				}
				break;

			// Ringtone
			case 1:
				if (allowRingtone)
				{
					// With the write-settings grant in place, the code goes straight to the
					// storage step. Otherwise the write-settings prompt comes first and
					// onActivityResult resumes with the storage step.
					if (canWriteSettings())
						requestStoragePermission(1, position);
					else
						requestWriteSettingsPermission(1, position);
				}
				break;

			// Notification sound
			case 2:
				if (allowNotification)
				{
					if (canWriteSettings())
						requestStoragePermission(2, position);
					else
						requestWriteSettingsPermission(2, position);
				}
				break;

			// Alarm sound
			case 3:
				if (allowAlarm)
				{
					if (canWriteSettings())
						requestStoragePermission(3, position);
					else
						requestWriteSettingsPermission(3, position);
				}
				break;

			// Share
			case 4:
				if (allowShare)
				{
					String nowPlayingText;
					Intent sendIntent = null;

					if (playlist != null)
					{
						AudioItem item1 = playlist.getItem(position);
						if (item1 != null)
						{
							// Per-track share text. It falls back to the app name when the item
							// has neither a title nor a uri.
							nowPlayingText = buildNowPlayingText(item1);
							if (nowPlayingText.length() == 0)
							{
								nowPlayingText = getString(R.string.listening_to,
									AppUtils.getAppName(this, stationIndex));
							}

							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (sendIntent != null)
						startActivity(sendIntent);
				}
				break;

			// Download, then play
			case 11:
				if (playlist != null)
				{
					AudioItem item1 = playlist.getItem(position);
					// Only downloadable items that are not live streams are queued.
					if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream())
					{
						// Each PendingIntent gets its own request code from RequestCodes.next.
						// With flags 0 a matching existing PendingIntent would otherwise be
						// reused, together with its old extras.
						final int requestCode = RequestCodes.next();
						final Playlist playlist1 = playlist;
						final String title = item1.title;
						Intent service = new Intent("com.ixlevan.usanews.audio.action.PLAY", null,
							this, AudioService.class);
						service.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", position);
						service.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
						if (playlist1 != null)
							service.putExtra("com.ixlevan.usanews.extra.PLAYLIST_ID", playlist1.id);

						service.putExtra("com.ixlevan.usanews.extra.PLAYLIST_MANAGER_PREFIX",
							Radio99667_PlaylistManager.getPrefix());

						if (title != null && !title.isEmpty())
							service.putExtra("com.ixlevan.usanews.extra.TITLE", title);

						// The manager's load intent goes into the play intent as a PendingIntent,
						// together with the playlist id and the manager prefix.
						Intent loadIntent = Radio99667_PlaylistManager.createLoadIntent(this,
							"Radio99667_playlist.json");
						service.putExtra("com.ixlevan.usanews.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent serviceIntent = PendingIntent.getService(
							this,
							requestCode,
							service,
							0);

						if (serviceIntent != null)
						{
							// A bound cache service queues the download directly. Otherwise a
							// DOWNLOAD start intent carries the uri, AUTOPLAY true and the play
							// PendingIntent.
							if (cacheService != null)
							{
								cacheService.queueDownload(item1.uri, false, true, serviceIntent);
							}
							else
							{
								actionIntent = new Intent("com.ixlevan.usanews.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								actionIntent.putExtra("com.ixlevan.usanews.extra.FROM_URI", item1.uri);
								actionIntent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY", true);
								actionIntent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY_INTENT", serviceIntent);
								startService(actionIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			// Download
			case 12:
				if (playlist != null)
				{
					AudioItem item1 = playlist.getItem(position);
					if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream())
					{
						// Same split as above, without auto play: a direct call when bound,
						// otherwise a start intent with AUTOPLAY false.
						if (cacheService == null)
						{
							actionIntent = new Intent("com.ixlevan.usanews.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							actionIntent.putExtra("com.ixlevan.usanews.extra.FROM_URI", item1.uri);
							actionIntent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY", false);
							startService(actionIntent);
						}
						else
							cacheService.downloadFile(item1.uri);
					}
				}
				break;

			// Cancel download
			case 13:
				// Cancelling needs a bound cache service. Without one, nothing happens.
				if (playlist != null && cacheService != null)
				{
					AudioItem item1 = playlist.getItem(position);
					if (item1 != null)
						cacheService.cancelDownload(item1.uri);
				}
				break;

			// Play
			case 14:
			case 15:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause
			case 16:
				// Pause and stop act only when the chosen row is the current track of the playlist
				// the service is playing, so a menu on another row cannot stop playback.
				if (audioService != null
							&& playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					commandIntent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
					startService(commandIntent);
				}
				break;

			// Stop
			case 17:
				if (audioService != null
							&& playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					commandIntent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
					startService(commandIntent);
				}
				break;

			// Reset
			case 18:
				if (audioService != null && playlist != null)
				{
					// For the playing track, playback stops and its cache progress goes back to 0.
					// Another track only has its progress reset, and only when the cache service
					// is bound. The list is redrawn only if something changed.
					if (playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();

						if (cacheService != null)
							cacheService.setProgress(playlist.getUri(position), 0);
						needsRefresh = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress(playlist.getUri(position), 0);
						needsRefresh = true;
					}

					if (needsRefresh)
					{
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;

			// Delete from cache
			case 19:
				if (playlist != null)
				{
					AudioItem item1 = playlist.getItem(position);
					if (item1 != null)
					{
						if (cacheService == null)
						{
							actionIntent = new Intent("com.ixlevan.usanews.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							actionIntent.putExtra("com.ixlevan.usanews.extra.FROM_URI", item1.uri);
							startService(actionIntent);
						}
						else
							cacheService.deleteFile(item1.uri);
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
														String[] permissions,
														int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				// grantResults can be empty when the request was interrupted, so length is checked
				// before index 0.
				if (grantResults.length > 0
							&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(this.permissionRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0
							&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(this.permissionRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0
							&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(this.permissionRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared for every code, granted or not, so a stale request cannot
		// run later.
		permissionRequestCode = -1;
		permissionRingtoneType = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent Data)
	{
		// check how the request for settings change was handled
		switch (requestCode)
		{
			// Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
			// the grant now exists and a request is pending, it continues to the storage step.
			case 50:
				if (canWriteSettings())
				{
					if (permissionRequestCode != -1 && permissionRingtoneType != -1)
						requestStoragePermission(permissionRequestCode, permissionRingtoneType);
				}
				else
				{
					permissionRequestCode = -1;
					permissionRingtoneType = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, Data);
	}

	private void setRingtone(int position, int ringtoneType)
	{
		// Checks run in order: external storage is mounted, a playlist exists, the position is
		// valid, the item is not a live stream, and a phone radio is present for the ringtone
		// type. Each failure shows its own message.
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.isValidIndex(position)
					? playlist.getItem(position)
					: null;

				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
					}
					else
					{
						if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						}
						else
						{
							// SetRingtoneService receives the item, the playlist folder for
							// locating asset files, and the RingtoneManager type.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.ixlevan.usanews.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET".equals(action))
			{

			}
			else if ("com.ixlevan.usanews.SetRingtoneService.ERROR".equals(action))
			{

			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.ixlevan.usanews.Radio99667.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Example: a bound service with no playlist or the same playlist gives true; no
				// service, or a service on another playlist, gives false. The value is taken
				// before the playlist field is replaced.
				boolean autoPlay = !(audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Radio99667_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					// The loaded playlist always gets RepeatMode.OFF and the effective shuffle
					// mode before it is synced, shown and saved.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					savePlaylist();

					if (autoPlay)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					// Blinking resumes when the loaded playlist turns out to be the one paused in
					// the service.
					if (audioService != null
								&& isPlayingThisPlaylist()
								&& audioService.getState() == AudioService.PlaybackState.Paused)
						startBlinking();
				}
			}
			else if ("com.ixlevan.usanews.Radio99667.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				expandPlaylist();
			else if ("com.ixlevan.usanews.Radio99667.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same handling as a load, except that the expanded playlist is not saved here and
				// the spinner is stopped even when no playlist came back.
				boolean autoPlay = !(audioService == null
					|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Radio99667_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistView();

					if (autoPlay)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				stopRefreshProgress();
			}
			else if ("com.ixlevan.usanews.Radio99667.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{

			}
			else if ("com.ixlevan.usanews.Radio99667.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.ixlevan.usanews.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// STATUS must name a PlaylistStatus constant, because valueOf throws
					// otherwise. Only ERROR_EXPANDING does anything: it stops the spinner.
					PlaylistStatus enumStatus = PlaylistStatus.valueOf(status);
					switch (enumStatus)
					{
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;

						default:
							break;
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

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Every broadcast is ignored while the service plays another playlist, so that
			// playback does not change this screen.
			if (!isPlayingThisPlaylist())
				return;

			if ("com.ixlevan.usanews.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.ixlevan.usanews.extra.STATE");
				intent.getIntExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 0);
				// STATE must hold a PlaybackState name; valueOf throws on a missing or unknown
				// value.
				switch (AudioService.PlaybackState.valueOf(state))
				{
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						// Preparing already shows the pause button and resets the time, so the
						// controls change before audio starts.
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						break;

					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// On stop, the title is cleared unless it already shows the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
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

				// Every state change redraws the list, so row indicators follow the service.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.ixlevan.usanews.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					// The time text is always updated. The seek bar moves only once it has been
					// looked up.
					int position = intent.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.ixlevan.usanews.extra.NOW_PLAYING_TEXT");
				// Example: an empty text shows no_track. A real text that arrives while the
				// service is stopped and the title is not no_track blanks the title instead of
				// showing it.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
					nowPlayingText = getString(R.string.no_track);
				else if (audioService != null
								&& audioService.getState() == AudioService.PlaybackState.Stopped
								&& statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.ixlevan.usanews.broadcast.TRACK_CHANGED".equals(action))
			{

			}
			else if ("com.ixlevan.usanews.broadcast.ERROR".equals(action))
			{
				// Error messages replace the track title. A null message leaves the title as it
				// is.
				String message = intent.getStringExtra("com.ixlevan.usanews.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
			}
		}
	}

	/**
	 * Reconciles cache entries for every playlist track with the files on disk and with the
	 * service's playback. owner must be assigned before execute, since doInBackground reads it.
	 * The result reports whether any entry changed.
	 */
	final class CacheSyncTask
			extends AsyncTask
	{
		Radio99667 owner;

		@Override
		protected final Object doInBackground(Object[] objects)
		{
			Playlist ownerPlaylist = owner.playlist;
			boolean changed = false;

			if (ownerPlaylist != null && owner.cacheService != null)
			{
				boolean onWifi = NetworkState.isConnected();
				boolean networkAvailable = NetworkState.isConnected();

				if (owner.audioService != null)
				{
					// AudioItem.empty stands in as the current item when the service plays another
					// playlist, so isSameAs matches no track.
					boolean playingThisPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					AudioItem currentItem = playingThisPlaylist
						? owner.audioService.getCurrentItem()
						: AudioItem.empty();

					int count = owner.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = owner.playlist.getItem(i);
						if (item == null)
							continue;

						String fromUri = item.uri;
						boolean isCurrent = item.isSameAs(currentItem);

						if (owner.cacheService.isTracked(fromUri))
						{
							CacheItem cacheItem = owner.cacheService.getCacheItem(fromUri);

							// Example: a complete entry whose file is gone, or one where onWifi is
							// false, loses its complete mark. A DOWNLOADED entry with its file
							// present becomes complete; without the file it returns to NONE.
							if (cacheItem.complete)
							{
								if (!(onWifi && owner.isCachedFileAvailable(cacheItem.fileName)))
								{
									owner.cacheService.setComplete(fromUri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (onWifi && owner.isCachedFileAvailable(cacheItem.fileName))
									owner.cacheService.setComplete(fromUri, true);
								else
									owner.cacheService.setCacheState(fromUri, CacheItem.CacheState.NONE);
								changed = true;
							}

							CacheItem.CacheState state = cacheItem.state;
							// Queued entries start downloading only when the network is connected
							// and the item is downloadable and not a live stream.
							if (networkAvailable && state == CacheItem.CacheState.QUEUED)
							{
								if (item.isDownloadable() && !item.type.isLiveStream())
									owner.cacheService.downloadFile(item.uri);
							}
							else if ((state == CacheItem.CacheState.PLAYING
								|| state == CacheItem.CacheState.STREAMING)
								&& (!playingThisPlaylist || !isCurrent))
							{
								owner.cacheService.setCacheState(fromUri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// The current track's entry mirrors the service: STREAMING or PLAYING
						// while playing, PAUSED while paused.
						if (playingThisPlaylist && isCurrent)
						{
							if (owner.audioService.isPlaying())
							{
								if (owner.audioService.isStreaming())
									owner.cacheService.setCacheState(fromUri, CacheItem.CacheState.STREAMING);
								else
									owner.cacheService.setCacheState(fromUri, CacheItem.CacheState.PLAYING);
								changed = true;
							}
							else if (owner.audioService.isPaused())
							{
								owner.cacheService.setCacheState(fromUri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a bound audio service, only completeness is reconciled. Playing
					// states are left as they are.
					int count = owner.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = owner.playlist.getItem(i);
						if (item == null)
							continue;

						String fromUri = item.uri;

						if (owner.cacheService.isTracked(fromUri))
						{
							CacheItem cacheItem = owner.cacheService.getCacheItem(fromUri);

							if (cacheItem.complete)
							{
								if (!(onWifi && owner.isCachedFileAvailable(cacheItem.fileName)))
								{
									owner.cacheService.setComplete(fromUri, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (onWifi && owner.isCachedFileAvailable(cacheItem.fileName))
									owner.cacheService.setComplete(fromUri, true);
								else
									owner.cacheService.setCacheState(fromUri, CacheItem.CacheState.NONE);
								changed = true;
							}
						}
					}
				}
			}
			else if (owner.playlist != null)
			{
				AudioCacheService service = owner.cacheService;
			}

			return changed;
		}

		@Override
		protected final void onPostExecute(Object o)
		{
			boolean changed = (Boolean)o;

			// The list is redrawn only when something changed and the task was not cancelled, for
			// example by onStop.
			if (!isCancelled() && changed && owner.playlistView != null)
			{
				RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled()
		{
		}
	}
}
