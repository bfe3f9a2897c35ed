/*
 * Runs a radio-style playlist screen. It builds or loads a playlist, shows it in a RecyclerView,
 * and hands playback to a bound AudioService by sending it play, pause, stop, next and previous
 * intents. Playlist data comes either straight from resource arrays or later from
 * Radio99663_PlaylistManager, whose local broadcasts replace the playlist field and push it into
 * the service. Service state comes back through AudioServiceReceiver broadcasts, which update the
 * play and pause buttons, the elapsed-time text, the blink timer and the list adapter. onStart
 * creates the player binding and three local receivers, and onStop tears them down. Ringtone
 * actions park their arguments in pendingRequestType and pendingRequestItem while the permission
 * dialogs run.
 */
package com.ixlevan.usanews;

import android.annotation.TargetApi;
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

/**
 * Acts as the click listener for the player buttons and as both listeners handed to
 * PlaylistAdapter in refreshPlaylistView. Row taps therefore land in onItemClick, and long-press
 * menus land in onCreateItemContextMenu and onContextItemSelected.
 */
public class Radio99663 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Runs on a background thread and reconciles the cache service's record for each playlist
	 * track with the files on storage and with the service's current playback. It returns true
	 * when any cache record was rewritten, so onPostExecute knows to redraw the list. It reaches
	 * the playlist, audioService and cacheService only through the activity field, so that field
	 * must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
		Radio99663 activity;
		
		@Override
		protected Boolean doInBackground(Object... params) {
			boolean changed = false;
			
			// With no playlist or no bound cache service there is nothing to reconcile, and the
			// result stays false.
			if (activity.playlist != null && activity.cacheService != null) {
		    	boolean downloaded, enabled;
		    	// downloaded holds whether external storage is mounted. When it is false, every
		    	// complete record counts as having no local file and is demoted below.
		    	downloaded = isExternalStorageMounted();
		    	// enabled holds network connectivity. It only gates the restart of QUEUED
		    	// downloads further down.
		    	enabled = NetworkState.isConnected();

		    	// With a bound audio service the loop also copies the live playing, streaming or
		    	// paused state onto the current track. The else branch only does the file checks.
		    	if (activity.audioService != null) {
		    		// When the service plays a different playlist, AudioItem.empty() stands in as
		    		// the current item. Every isCurrent use below is also guarded by inPlaylist.
		    		boolean inPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
		    		AudioItem currentItem = inPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
		    		int count = activity.playlist.size();

		    		for (int i = 0; i < count; i++) {
		    			// Checked once per item, so a cancel from onStop ends the pass between
		    			// tracks instead of after the whole list.
		    			if (isCancelled()) {
		    				break;
		    			}

		    			AudioItem item = activity.playlist.getItem(i);

		    			if (item != null) {
		    				String trackUrl = item.uri;
		    				boolean isCurrent = item.isSameAs(currentItem);

		    				// Only tracks the cache service already tracks get their file state
		    				// reconciled. Untracked items can still receive a playback state
		    				// further down.
		    				if (activity.cacheService.isTracked(trackUrl)) {
		    					CacheItem cacheItem = activity.cacheService.getCacheItem(trackUrl);

		    					// A record marked complete loses that mark when its file cannot be
		    					// found. Storage unmounted, a null or empty file name and a
		    					// missing file all count as not found.
		    					if (cacheItem.complete) {
		    						boolean hasLocalFile = 
		    								(downloaded && activity.cacheService != null
				    						 && cacheItem.fileName != null
				    						 && cacheItem.fileName.length() > 0
				    						 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());

		    						if (!hasLocalFile) {
		    							activity.cacheService.setComplete(trackUrl, false);
		    							changed = true;
		    						}
		    					}
		    					else {
		    						// A DOWNLOADED record not yet marked complete is promoted when
		    						// its file exists and reset to NONE when it does not. Either
		    						// way the list needs a redraw.
		    						if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
		    							boolean hasLocalFile = 
		    									(downloaded && activity.cacheService != null
				    							 && cacheItem.fileName != null
				    							 && cacheItem.fileName.length() > 0
				    							 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());

		    							if (hasLocalFile) {
		    								activity.cacheService.setComplete(trackUrl, true);
		    							}
		    							else {
		    								activity.cacheService.setCacheState(trackUrl, CacheItem.CacheState.NONE);
		    							}

		    							changed = true;
		    						}
		    					}

		    					CacheItem.CacheState cacheState = cacheItem.state;

		    					// A queued track is sent for download only when the network is up
		    					// and the item is downloadable and not a live stream.
		    					if (enabled && cacheState == CacheItem.CacheState.QUEUED) {
		    						if (item.isDownloadable() && !item.type.isLiveStream()) {
		    							activity.cacheService.downloadFile(item.uri);
		    						}
		    					}
		    					else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
		    						if (!inPlaylist || !isCurrent) {
		    							activity.cacheService.setCacheState(trackUrl, CacheItem.CacheState.STOPPED);
		    							changed = true;
		    						}
		    					}
		    				}

		    				// The service's current track gets STREAMING or PLAYING while it plays
		    				// and PAUSED while paused. A stopped current track keeps whatever
		    				// state it had.
		    				if (inPlaylist && isCurrent) {
		    					if (activity.audioService.isPlaying()) {
		    						if (activity.audioService.isStreaming()) {
		    							activity.cacheService.setCacheState(trackUrl, CacheItem.CacheState.STREAMING);
		    						}
		    						else {
		    							activity.cacheService.setCacheState(trackUrl, CacheItem.CacheState.PLAYING);
		    						}

		    						changed = true;
		    					}
		    					else if (activity.audioService.isPaused()) {
		    						activity.cacheService.setCacheState(trackUrl, CacheItem.CacheState.PAUSED);
		    						changed = true;
		    					}
		    				}
		    			}
		    		}
		    	}
		    	else {
		    		// Repeats the file reconciliation above for when no audio service is bound,
		    		// but skips queued downloads and playback states.
		    		int count = activity.playlist.size();

		    		for (int i = 0; i < count; i++) {
		    			if (isCancelled()) {
		    				break;
		    			}

		    			AudioItem item = activity.playlist.getItem(i);

		    			if (item != null) {
		    				String trackUrl = item.uri;

		    				if (activity.cacheService.isTracked(trackUrl)) {
		    					CacheItem cacheItem = activity.cacheService.getCacheItem(trackUrl);

		    					if (cacheItem.complete) {
		    						boolean hasLocalFile = 
		    								(downloaded && activity.cacheService != null
				    						 && cacheItem.fileName != null
				    						 && cacheItem.fileName.length() > 0
				    						 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());

		    						if (!hasLocalFile) {
		    							activity.cacheService.setComplete(trackUrl, false);
		    							changed = true;
		    						}
		    					}
		    					else {
		    						if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
		    							boolean hasLocalFile = 
		    									(downloaded && activity.cacheService != null
				    							 && cacheItem.fileName != null
				    							 && cacheItem.fileName.length() > 0
				    							 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());

		    							if (hasLocalFile) {
		    								activity.cacheService.setComplete(trackUrl, true);
		    							}
		    							else {
		    								activity.cacheService.setCacheState(trackUrl, CacheItem.CacheState.NONE);
		    							}

		    							changed = true;
		    						}
		    					}
		    				}
		    			}
		    		}
		    	}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}

			return changed;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// The adapter is redrawn only when the pass was not cancelled, something changed, and
			// the list view still exists.
			if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * -1 means not resolved yet. onCreate fills it from AppUtils.getAppNameResId, and both share
	 * paths pass it to AppUtils.getAppName.
	 */
	int accentColorIndex = -1;
	private static boolean enabled = true;
	private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();

	private int toolbarColor;

	/**
	 * Holds the ringtone request type (1 ringtone, 2 notification, 3 alarm) and the track index
	 * across the permission dialogs and the settings screen. -1 in either field means nothing is
	 * pending.
	 */
	private int pendingRequestType = -1;
	private int pendingRequestItem = -1;
	
	private PlayerType playbackMode = PlayerType.STREAM;
	private Toast toast = null;

	/**
	 * Default colour for the control tints and texts until applyToolbarColor overwrites it.
	 * highlightColor starts equal to it.
	 */
	private int textColor = 0xdfffffff;
	private int highlightColor = textColor;

	/**
	 * serviceBound is true from onServiceConnected until an unbind or disconnect. serviceStarting
	 * marks a bindService call still in flight, so onStart does not bind a second time and onStop
	 * still unbinds.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;

	/**
	 * These gate the ringtone, notification and alarm entries of the item context menu and the
	 * matching handlers in onContextItemSelected. All three start false here.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;

	/**
	 * canShare adds the Share entry to item context menus. showShareItem decides whether the
	 * toolbar Share action is kept or removed.
	 */
	private boolean canShare = true;
	private boolean showShareItem = true;

	/**
	 * Holds the visibility the next blink tick will apply, then flips.
	 */
	private boolean blinkVisible = false;

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver ringtoneReceiver;

	private AudioCacheService cacheService;
	private boolean cacheBound;

	/**
	 * Every receiver in this class is registered with this local manager, so it only sees intents
	 * broadcast inside the app process.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Created while the activity is built on the main thread, so runnables posted to it run there,
	 * where dialogs and views may be touched.
	 */
	private final Handler handler = new Handler();

	/**
	 * Text for the track info dialog. showTrackInfo fills these, onPrepareDialog reads them, and
	 * onSaveInstanceState keeps them across recreation.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;

	/**
	 * Cancelled and cleared in onStop.
	 */
	private Radio99663.CacheSyncTask cacheTask;
	/**
	 * The item whose info is being fetched. It survives recreation as a parcelable and is cleared
	 * when the result is shown or the progress dialog is cancelled.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask currentInfoTask;
	/**
	 * Saved and restored under the LastBad7Html key. isNewHtml compares a live stream's URI
	 * against it to decide whether a fresh stream-info fetch is needed.
	 */
	volatile String lastPageHtml;

	/**
	 * True when the resource track list must be expanded through the playlist manager. It decides
	 * between loadPlaylist and a direct build, and whether onRestart and onStop talk to the
	 * manager.
	 */
	private boolean playlistExpandable;
	/**
	 * autoPlayPending asks for track 0. autoPlayTrack, taken from the AutoPlayTrack intent extra,
	 * takes precedence over it. Both are consumed once the playlist and the service both exist.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrack = -1;
	private boolean configChanging;

	protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

	/**
	 * refreshMenuItem exists only when the Refresh action was kept. startProgressWhenReady
	 * remembers a progress request made before the menu existed, so onCreateOptionsMenu can start
	 * it.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	/**
	 * True while the info dialog is meant to be visible. It is saved so the dialog content comes
	 * back after rotation, and trackInfoScrollY brings back its scroll offset.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	private PlaylistManagerReceiver playlistReceiver;
	private Playlist playlist;

	private CacheConnectionState cacheServiceLink;
	
	private ImageButton playButton, pauseButton, stopButton;
	private SeekBar seekBar;

	private TextView timeCurrentView;
	private View trackInfoView;

	private int displayRotation = -1;

	/**
	 * Mirrors the last title written by setTrackTitle. It is saved so the title survives
	 * recreation and compared against no_track by the receiver.
	 */
	private String statusText;
	private TextView trackTitleView;

	/**
	 * Casts the binder to ServiceBinder and reads its service reference, so a binder of any other
	 * type throws ClassCastException. Right after binding, the cache service gets selectFile and
	 * then mergeAndDeleteCache with the two file names shown.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDeleteCache("Radio99663_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag and the link are reset. cacheService keeps its last reference.
			cacheBound = false;
			cacheServiceLink = null;
		}
	};

	// Blinks the elapsed time while playback is paused.
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				// Each tick applies the stored visibility and then flips it, so ticks alternate
				// visible and invisible. stopBlinking forces the view back to visible.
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
	 * Polls the service position once a second while it plays. It reposts itself only while
	 * isPlaying is true, so a pause or stop ends the chain at the next tick.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();

					// -1 means the service has no position. The bar still receives -1 as it is,
					// and the time text shows 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}

					return;
				}

				// Without a seek bar only the time text is updated, and the next tick is posted on
				// the time view instead.
				int position = audioService.getPosition();

				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				}
				else {
					setTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};
    
    /**
     * Builds share text such as "News (Live) U" for title "News", album "Live", no artist or year,
     * and URL U. A title-less item yields its URL alone. Any non-empty text is wrapped in
     * R.string.listening_to; an empty one is returned as it is.
     */
    private String describeItem(AudioItem item) {
    	String description = "";
    	
		if (item != null) {
			String title = item.title;
			
			if (title != null && title.length() > 0) {
				// count tracks how many parts are already inside the brackets, so a comma precedes
				// every part but the first. Example: artist A and album B give News (A, B).
				int count = 0;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				
				if (hasArtist || hasAlbum || hasYear) {
					title = title + " (";
					
					if (hasArtist) {
						if (count++ > 0) {
							title = title + ", ";
						}
						
						title = title + artist;
					}

					if (hasAlbum) {
						if (count++ > 0) {
							title = title + ", ";
						}
						
						title = title + album;
					}

					if (hasYear) {
						if (count++ > 0) {
							title = title + ", ";
						}
						
						title = title + year;
					}

					title = title + ")";
				}

				// The URI is added after a space only when the item reports a shareable URI. The
				// length check always passes here, because the title was non-empty and only grew.
				if (item.hasShareableUri()) {
					if (title.length() > 0) {
						title = title + " ";
					}
					
					title = title + item.uri;
				}
				
				description = title;
			}
			else {
				// hasShareableUri is not consulted on this path. An item with neither title nor
				// URI leaves description empty.
				String url = item.uri;
				
				if (url != null && url.length() > 0) {
					description = item.uri;
				}
			}
		}
		
		return description.length() == 0 ? "" : getString(R.string.listening_to, description);
    }

	/**
	 * Called only from onCreate. It inflates radio_controls into the music_controls stub and
	 * points the play, pause and stop buttons at this activity's onClick.
	 */
	private void initPlayerUi() {
	    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

	    if (stub != null) {
	        stub.setLayoutResource(R.layout.radio_controls);
	        // NO_ID keeps whatever id the inflated layout's root declares instead of replacing it
	        // with another id.
	        stub.setInflatedId(View.NO_ID);
	        
	        View inflated = stub.inflate();

	        if (inflated == null) {
	        	stub.setVisibility(View.GONE);
	        }
		}

		// Buttons are found once and kept in fields. updatePlayButtons uses the same lazy lookup.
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
	}

    //***************************************************************************
    //
    // Local receiver class for play/stop audio service messages
    //
    //***************************************************************************
    
    public class AudioServiceReceiver extends BroadcastReceiver {
    	/**
    	 * Every broadcast is ignored unless the service is playing this activity's playlist.
    	 * Playback of another playlist never touches these controls.
    	 */
    	@Override
    	public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
        	
        	if (!isPlayingCurrentPlaylist()) {
        		return;
        	}
        	
    		if ("com.ixlevan.usanews.broadcast.STATE_CHANGED".equals(action)) {
    			String audioState = intent.getStringExtra("com.ixlevan.usanews.extra.STATE");

    			intent.getIntExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 0);

    			// Enum.valueOf throws IllegalArgumentException when the state extra names no
    			// PlaybackState constant, and NullPointerException when the extra is missing.
    			switch (AudioService.PlaybackState.valueOf(audioState)) {
    			// Preparing resets the bar and the time and already shows the pause button before
    			// audio starts.
    			case Preparing:
    				if (audioService != null) {
    					setTrackTitle(audioService.getNowPlayingText());
    				}
    				
    				updatePlayButtons(true);
    				stopBlinking();
    				
    				if (seekBar != null) {
    					seekBar.setProgress(0);
    				}

    				setTimeText("0:00");
    				break;

    			// On stop the title is blanked unless it currently reads no_track, which stays in
    			// place.
    			case Stopped:
    				resetProgress();
    				updatePlayButtons(false);
    				stopBlinking();
    				
    				if (statusText != null) {
    					if (!statusText.equals(getString(R.string.no_track))) {
    						setTrackTitle("");
    					}
    				}

    				break;

    			case Playing:
    				// updatePlaybackUi also restarts the once-a-second progress loop.
    				updatePlaybackUi();
    				updatePlayButtons(true);
    				stopBlinking();
    				break;

    			case Paused:
    				// Paused keeps the position as it is and makes the elapsed time blink until
    				// playback resumes or stops.
    				updatePlayButtons(false);
    				startBlinking();
    				break;

    			default:
    				break;
    			}

    			// Every state change redraws the list so row indicators follow the service.
    			RecyclerView.Adapter adapter = recyclerView.getAdapter();

    			if (adapter != null) {
    				adapter.notifyDataSetChanged();
    			}    			
    		}
    		else if ("com.ixlevan.usanews.broadcast.POSITION_CHANGED".equals(action)) {
    			// A position broadcast updates the bar and the time immediately, outside the
    			// polling loop. A missing extra counts as position 0.
    			if (seekBar != null) {
    				int position = intent.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);
    				
	    			seekBar.setProgress(position);
    				setTimeText(TimeFormatter.format(position));
    			}
    			else {
    				int position = intent.getIntExtra("com.ixlevan.usanews.extra.SEEK_POSITION", 0);

   					setTimeText(TimeFormatter.format(position));
    			}
    		}
    		else if ("com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
    			String title = intent.getStringExtra("com.ixlevan.usanews.extra.NOW_PLAYING_TEXT");

    			// Empty or missing text shows no_track. Real text that arrives while the service
    			// is stopped becomes an empty title, unless no title was set yet or no_track is
    			// showing.
    			if (title == null || title.length() == 0) {
    				title = getString(R.string.no_track);
    			}
    			else {
	    			if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
	        			if (statusText != null) {
	        				if (!statusText.equals(getString(R.string.no_track))) {
	        					title = "";
	        				}
	        			}
	    			}
    			}

    			setTrackTitle(title);
    		}
    		else if ("com.ixlevan.usanews.broadcast.TRACK_CHANGED".equals(action)) {
    		}
    		else if ("com.ixlevan.usanews.broadcast.ERROR".equals(action)) {
    			// Error text from the service replaces the title. A broadcast without the extra is
    			// ignored.
    			String errorText = intent.getStringExtra("com.ixlevan.usanews.extra.ERROR_MESSAGE");

    			if (errorText != null) {
    				setTrackTitle(errorText);
    			}
    		}
     	}
    }

    //***************************************************************************
    //
    // Local receiver class for set ringtone service messages
    //
    //***************************************************************************
    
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

    //***************************************************************************
    //
    // Local receiver class for audio cache service messages
    //
    //***************************************************************************
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	//***************************************************************************
    //
    // Local receiver class for playlist manager service messages
    //
    //***************************************************************************
    
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Handles Radio99663_PlaylistManager results. A loaded or expanded playlist replaces the
		 * field and goes to the service. A playlist that failed to load is rebuilt by expanding
		 * from resources. An expansion error only stops the refresh progress.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.ixlevan.usanews.Radio99663.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// shouldStart becomes true when the service has no playlist, or has one that
				// isSamePlaylist matches against the old field. With no service bound it stays
				// false, so the later audioService use only runs when a service exists.
				boolean shouldStart = false;
				
				if (audioService != null) {
					Playlist audioPlaylist = audioService.getPlaylist();

					shouldStart = (audioPlaylist != null) ? audioPlaylist.isSamePlaylist(playlist) : true;
				}
				
				// Repeat is forced to OFF on every load, while shuffle comes from the saved
				// preference through currentPlayOrder.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentPlayOrder();
				Playlist loadedPlaylist = Radio99663_PlaylistManager.getCurrentPlaylist();

			    if (loadedPlaylist != null) {
			    	// Make sure the repeat/shuffle modes match the display.
			    	
			    	playlist = loadedPlaylist;
			    	playlist.repeatMode = repeatMode;
			    	playlist.shuffleMode = shuffleMode;

			    	syncServicePlaylist(playlist);
			    	
			    	refreshPlaylistView();
			    	// A loaded list is saved straight back. The expanded branch does not save,
			    	// because the expand request already carries SAVE_AFTER_EXPANDING.
			    	savePlaylist();

			    	if (shouldStart) {
			    		audioService.setPlaylist(playlist);
			    		audioService.playerType = 3;
			    	}

	    			// Blinking is restarted for a paused service, because onStop stopped the blink
	    			// timer.
	    			updatePlaybackUi();

	    			if (audioService != null && isPlayingCurrentPlaylist()) {
	    				AudioService.PlaybackState audioState = audioService.getState();
	    				
	    				if (audioState == AudioService.PlaybackState.Paused) {
	    					startBlinking();
	    				}
	    			}
			    }
			}
			else if ("com.ixlevan.usanews.Radio99663.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
		    	// A cache that could not be loaded triggers a fresh expansion, which also shows
		    	// refresh progress.
		    	expandPlaylist();
			}
			else if ("com.ixlevan.usanews.Radio99663.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean shouldStart = false;
				
				if (audioService != null) {
					Playlist audioPlaylist = audioService.getPlaylist();

					shouldStart = (audioPlaylist != null) ? audioPlaylist.isSamePlaylist(playlist) : true;
				}
				
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentPlayOrder();
				Playlist expandedPlaylist = Radio99663_PlaylistManager.getCurrentPlaylist();

			    if (expandedPlaylist != null) {
			    	// Make sure the repeat/shuffle modes match the display.
			    	
			    	playlist = expandedPlaylist;
			    	playlist.repeatMode = repeatMode;
			    	playlist.shuffleMode = shuffleMode;

			    	syncServicePlaylist(playlist);

			    	refreshPlaylistView();
			    	
			    	if (shouldStart) {
			    		audioService.setPlaylist(playlist);
			    		audioService.playerType = 3;
			    	}
			    }
				
				// Progress stops whether or not the manager had a playlist to hand over.
				stopRefreshProgress();
			}
			else if ("com.ixlevan.usanews.Radio99663.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.ixlevan.usanews.Radio99663.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.ixlevan.usanews.PlaylistManager.extra.STATUS");

				if (status != null) {
					// valueOf throws on an unknown status name. Of the statuses, only
					// ERROR_EXPANDING is acted on.
					PlaylistStatus ps = PlaylistStatus.valueOf(status);
					
					switch (ps) {
					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;
						
					default:
					}
				}
			}
		}
	}

	/**
	 * Hands newPlaylist to the service while keeping track of which track the service is on. Both
	 * callers assign the playlist field to newPlaylist first, so the equals test compares the
	 * service's list with the new one. For a list that differs but isSamePlaylist matches, the
	 * service's index is kept if it still points at its current item. Otherwise the item is looked
	 * up in newPlaylist, first as an item and then by URI. Example: service at 4 on item X,
	 * newPlaylist holding X at 2 by URI only, so newPlaylist becomes current at 2.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();

			if (audioPlaylist != null) {
				boolean matchesFile = audioPlaylist.equals(playlist);

				// A service playing an unrelated playlist makes the method return at once, and the
				// service keeps its own list.
				if (!matchesFile) {
					boolean matchesManager = audioPlaylist.isSamePlaylist(newPlaylist);

					if (!matchesManager) {
						return;
					}

					int newTrack = audioPlaylist.getCurrentIndex();

					if (newTrack == -1 || !AudioItem.areSame(audioPlaylist.getItem(newTrack), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();

						if (audioItem != null) {
							newTrack = newPlaylist.indexOf(audioItem);

							if (newTrack == -1) {
								newTrack = newPlaylist.indexOfUri(audioItem.uri);
							}
						}
						else {
							newTrack = -1;
						}
					}

					// A result of -1 or out of range leaves newPlaylist's own index as it was.
					if (newPlaylist.isValidIndex(newTrack)) {
						newPlaylist.setCurrentIndex(newTrack);
					}
				}

				// Copies the live player state so the value that saveScrollState writes matches
				// the service.
				newPlaylist.playerState = audioService.getState();
			}

			// Also reached when the service had no playlist at all.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Forces the time back to visible after stopping, so a stop during an invisible phase does not
	 * leave it hidden.
	 */
	private void stopBlinking() {
		if (blinker != null && timeCurrentView != null) {
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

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
	 * Publishes a playlist built without addTracks, carrying the folder, modes and id, as the
	 * manager's current playlist. It then asks the manager by intent to expand the resource
	 * arrays. The result arrives as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver. Repeat
	 * is always OFF here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.ixlevan.usanews.Radio99663.PlaylistManager.action.EXPAND", null, 
				getApplicationContext(), Radio99663_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

		expander.folder = "Radio99663/radio_playlist_8";
		expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
    	expander.shuffleMode = currentPlayOrder();
    	expander.repeatMode = Playlist.RepeatMode.OFF;
		// The activity's class name is the playlist id, the same id onCreate uses for its direct
		// build.
		expander.id = this.getClass().getName();

		Playlist initialPlaylist = expander.build();
		Radio99663_PlaylistManager.setCurrentPlaylist(initialPlaylist);

		int fileRes = R.array.Radio99663_track_files;
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILES_RES_ID", fileRes);

		int titleRes = R.array.Radio99663_track_titles;
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TITLES_RES_ID", titleRes);

		int descRes = R.array.Radio99663_track_descriptions;
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descRes);

		int typeRes = R.array.Radio99663_track_types;
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TRACK_TYPES_RES_ID", typeRes);

		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99663_playlist.json");
		// Asks the manager to save once it has expanded the list, so the PLAYLIST_EXPANDED
		// handling does not call savePlaylist.
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        
        // If the menu does not exist yet, this only records the request for onCreateOptionsMenu.
        startRefreshProgress();
    }
	
	/**
	 * Creates the adapter on first use and later only swaps its playlist, then restores the saved
	 * scroll row. Once both playlist and service exist it consumes any auto-play request:
	 * autoPlayTrack wins over autoPlayPending. Either one plays only when the service is stopped,
	 * or paused on another playlist, so playback already running is left alone.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		
		if (recyclerView.getAdapter() == null) {
	        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio99663));
	    }
	    else {
	        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

	        if (adapter != null) {
	        	adapter.setPlaylist(playlist);
	        }
	    }

		restoreScrollPosition();

		// Without a service the auto-play flags stay set for onServiceConnected to consume.
		if (playlist == null || audioService == null) {
			return;
		}
				
		if (autoPlayTrack >= 0) {
			boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

			if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
				playTrack(autoPlayTrack);
			}
			// Cleared even when playback was not allowed, so the request fires at most once.
			autoPlayTrack = -1;
		}
		else if (autoPlayPending) {
			boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

			if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
				playTrack(0);
			}
		}

		autoPlayPending = false;
    }
	
	/**
	 * maxAge is how old, in milliseconds, the saved JSON may be. onCreate passes 86400000 (one
	 * day) or 0, and onRestart passes one day.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.ixlevan.usanews.Radio99663.PlaylistManager.action.LOAD", null, 
				this, Radio99663_PlaylistManager.class);
		
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99663_playlist.json");
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
	
	private void savePlaylist() {
		Intent intent = new Intent("com.ixlevan.usanews.Radio99663.PlaylistManager.action.SAVE", null, 
				this, Radio99663_PlaylistManager.class);
		
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99663_playlist.json");

		// Published to the manager's static slot before the service starts, because the manager
		// saves the playlist it holds there.
		Radio99663_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
	}
	
	/**
	 * Holds REPEAT_MODE and PLAYLIST_MODE. restoreScrollPosition and saveScrollState use the
	 * activity's own getPreferences file instead.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.ixlevan.usanews.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * Clears the pending-fetch fields at once and posts the dialog work to the handler, so it runs
	 * on the main thread whatever thread calls this.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		currentInfoTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			Runnable runner = new Runnable() {
				@Override
				public void run() {
					// Removes progress dialog 3 before info dialog 2 is shown.
					removeDialog(3);

					String shouldShortMetaData = "";

					// Missing info, or TrackInfo2.empty() by reference, shows the title alone.
					if (info != null && info != TrackInfo2.empty()) {
						String crlf = System.getProperty("line.separator");
						
						if (info.getDescription().length() > 0) {
							// Example: title News and description Local give News, two line
							// separators, then Local.
							trackTitle = item.title + crlf +  crlf + info.getDescription();
						}
						else {
							trackTitle = item.title;
						}

						// Any nonzero status value counts as online.
						boolean isOnShoutcast = info.status != 0;
						String status = getString(isOnShoutcast ? R.string.metadata_status_online : R.string.metadata_status_offline);
						// The current-listeners string takes two values, the current and the
						// unique listener counts.
						String currentListeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
						String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
						String bitRate = getString(R.string.metadata_bitrate, info.bitrate);

						// Five lines: status, current and unique listeners, peak listeners,
						// maximum listeners, bitrate.
						shouldShortMetaData = 
								status + crlf
								+ currentListeners + crlf
								+ peakListeners + crlf
								+ maxListeners + crlf
								+ bitRate;
					}
					else {
						trackTitle = item.title;
					}

					// Artist, album and year are always blank on this path, so onPrepareDialog
					// hides those rows.
					trackShoutcast = shouldShortMetaData;
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					// New info always opens at the top rather than at a restored scroll offset.
					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog(2);
			    	isNewHtml(item.uri);
				}
			};

			handler.post(runner);
		}
    }

	/**
	 * Returns true for a non-null string that differs from lastPageHtml. A null argument gives
	 * false.
	 */
	private boolean isNewHtml(String html) {
		boolean isNew = false;

		if (html != null) {
			isNew = !html.equals(lastPageHtml);
		}

		return isNew;
	}

	/**
	 * Runs the ringtone action once storage write permission is held, and otherwise parks the
	 * request and asks for permission. When a rationale is due, the dialog's OK starts the system
	 * request with the request type as request code. onRequestPermissionsResult can then map codes
	 * 1, 2 and 3 back to ringtone, notification and alarm.
	 */
	private void setSoundWithPermission(int requestType, int trackIndex) {
		pendingRequestType = requestType;
		pendingRequestItem = trackIndex;

		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionRationale(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int action) {
						switch (action) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio99663.this,
									new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestType);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestType = -1;
							pendingRequestItem = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingRequestItem = -1;
					}
				});
				return;
			}

			// With no rationale due, the system prompt is shown directly. The pending fields stay
			// set for onRequestPermissionsResult.
			ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
			return;
		}

		// Permission is already held, so the action runs now and the pending request is cleared.
		switch (requestType) {
		case 1:
			setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
			break;

		case 2:
			setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;

		case 3:
			setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
			break;

		default:
			break;
		}

		pendingRequestType = -1;
		pendingRequestItem = -1;
	}

	/**
	 * Checks the chosen track before handing it to SetRingtoneService. Storage must be mounted,
	 * the playlist and index valid, and the item not a live stream. Each failure shows a toast,
	 * some of them naming the sound type.
	 */
	private void setAsRingtone(int trackIndex, int type) {
		if (isExternalStorageMounted()) {
			AudioItem selectedItem = null;

			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					selectedItem = playlist.getItem(trackIndex);
				}

				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else {
						// Only TYPE_RINGTONE needs telephony. Notification and alarm sounds are
						// allowed on devices without a phone.
						if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else {
							Intent intent = new Intent(this, SetRingtoneService.class);

							intent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_ITEM", selectedItem);
							intent.putExtra("com.ixlevan.usanews.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.ixlevan.usanews.SetRingtoneService.RINGTONE_TYPE", type);

							startService(intent);
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}	
	
	/**
	 * A missing TelephonyManager counts as a phone being present. Only PHONE_TYPE_NONE reports
	 * false.
	 */
	private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean isPhoneAvailable = true;

        if (telephonyManager != null) {
        	isPhoneAvailable = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        
        return isPhoneAvailable;
	}

	/**
	 * Only MEDIA_MOUNTED counts. A read-only mount reports MEDIA_MOUNTED_READ_ONLY and is treated
	 * as unmounted.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean canWriteSettings() {
		boolean settingsWritable = true;

		// Before API 23 there is no runtime write-settings check, so access counts as granted.
		if (android.os.Build.VERSION.SDK_INT >= 23) {
			settingsWritable = Settings.System.canWrite(this);
		}

		return settingsWritable;
	}

	/**
	 * Parks the request and, on OK, opens the system screen for this package's write-settings
	 * access. onActivityResult with code 50 resumes the request if access was granted there.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private void requestWriteSettingsPermission(final int requestType, final int trackIndex) {
		pendingRequestType = requestType;
		pendingRequestItem = trackIndex;

		showPermissionRationale(getString(R.string.write_settings_permission_request), 
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int action) {
				switch (action) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent permIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
					permIntent.setData(Uri.parse("package:com.ixlevan.usanews"));
					startActivityForResult(permIntent, 50);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestType = -1;
					pendingRequestItem = -1;
					break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingRequestItem = -1;
			}
		});
	}

	/**
	 * Both buttons share one listener, which tells them apart by the BUTTON_POSITIVE or
	 * BUTTON_NEGATIVE value. Back or a tap outside goes to cancelListener instead.
	 */
	private void showPermissionRationale(String message, 
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

	    AlertDialog dialog = builder.setMessage(message)
	    		.setPositiveButton(android.R.string.ok, listener)
	    		 .setNegativeButton(android.R.string.cancel, listener)
	    		  .setOnCancelListener(cancelListener)
	             .create();
	    
	    dialog.show();
	}

	/**
	 * Lower-cases the activity type, so the result is radio_event.
	 */
	private static String buildAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}	

	/**
	 * Sets the playlist's current index, hands the playlist to the service with auto-play off, and
	 * sends a play intent carrying the index. If the service is not bound yet, the same intent is
	 * used to bind, and the UI update waits for onServiceConnected.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

    	AudioItem selectedItem = null;
        PlaylistAdapter adapter = null;

        // The item is read from the adapter rather than the playlist, so nothing plays before
        // refreshPlaylistView has attached one.
        adapter = (PlaylistAdapter) recyclerView.getAdapter();

		if (adapter != null) {
			selectedItem = (AudioItem) adapter.getItem(trackIndex);
		}

		if (selectedItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			
			Intent intent = new Intent(audioService.getPlayAction(), null, 
					this, audioService.getClass());

			intent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", trackIndex);

	        startService(intent);

	        // Clearing the cached title view makes updatePlaybackUi rewrite the title from the
	        // service's now-playing text.
	        trackTitleView = null;
	        
            if (!serviceBound) {
            	serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
		}    	
    }
	
	/**
	 * Most UI updates depend on this. It is true only when a service is bound and its playlist
	 * isSamePlaylist this one.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}
	
	/**
	 * Brings the title, elapsed time and buttons in line with the service, and starts the
	 * one-second progress loop while it plays.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingCurrentPlaylist()) {
			if (audioService.hasCurrentTrack()) {
	 			// The title is refreshed only when the view is not cached, so an existing title
	 			// such as an error message is kept.
	 			if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

	 			int audioPosition = audioService.getPosition();

				setTimeText(audioPosition != -1 ? TimeFormatter.format(audioPosition) : "0:00");

				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				setTimeText("0:00");
			}

			updatePlayButtons(audioService.isPlaying());
		}
	}
	
	private void updatePlayButtons(boolean isPlaying) {
		// Pause is shown only when the service is both playing and on this playlist. A true
		// argument alone cannot show pause for another playlist's playback.
		boolean stopped = !isPlaying || !isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (stopped) {
				playButton.setVisibility(View.VISIBLE);
			}
			else {
				playButton.setVisibility(View.GONE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (stopped) {
				pauseButton.setVisibility(View.GONE);
			}
			else {
				pauseButton.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}
	
	private void setTrackTitle(String text) {
		// Stored even when the view is missing, so it can be saved and compared against no_track
		// later.
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}
	
	/**
	 * Accepts only the three RingtoneManager types and throws IllegalArgumentException for
	 * anything else. The toast paths in setAsRingtone call it with the type they received.
	 */
	private String getRingtoneTypeName(int type) {
		String typeName = "";
		
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			typeName = getString(R.string.ringtone);
			break;
			
		case RingtoneManager.TYPE_NOTIFICATION:
			typeName = getString(R.string.notification_sound);
			break;
			
		case RingtoneManager.TYPE_ALARM:
			typeName = getString(R.string.alarm_sound);
			break;
			
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		
		return typeName;
	}
	
	/**
	 * Applies the mode to the service and the playlist and saves its enum name under REPEAT_MODE.
	 * commit writes synchronously on the calling thread. A null or empty message, as the menu
	 * handlers pass, skips the toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences preferences = getAudioPreferences();
		
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (statusMessage != null && statusMessage.length() > 0) {
			showToast(statusMessage);
		}
	}

	/**
	 * Resolves in order: the saved PLAYLIST_MODE, then the playlist's mode, then the service's,
	 * then SEQUENTIAL. A stored name that matches no ShuffleMode makes valueOf throw. A null mode
	 * on the playlist or the service is returned as null.
	 */
	private Playlist.ShuffleMode currentPlayOrder() {
		Playlist.ShuffleMode result = null;
		SharedPreferences preferences = getAudioPreferences();

		if (preferences != null) {
			String storedMode = preferences.getString("PLAYLIST_MODE", null);

			if (storedMode != null) {
				result = Playlist.ShuffleMode.valueOf(storedMode);
			}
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
	 * Updates both the activity's playlist and the service's playlist, which can be one object
	 * after onServiceConnected. It then saves PLAYLIST_MODE, which currentPlayOrder reads first.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String statusMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		
		Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;

		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = mode;
		}
		
		SharedPreferences preferences = getAudioPreferences();
		
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (statusMessage != null && statusMessage.length() > 0) {
			showToast(statusMessage);
		}
	}
	
	/**
	 * Reuses one Toast, so rapid toggles replace the message instead of queuing several toasts.
	 */
	private void showToast(String text) {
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
	 * -1 means use the toolbar theme's primary colour. If that theme attribute does not resolve,
	 * textColor keeps its previous value. highlightColor then comes from the theme accent, with
	 * textColor passed along. The play, pause and stop icons and the title and time texts are all
	 * tinted with textColor.
	 */
	private void applyToolbarColor(int toolbarColor) {
		if (toolbarColor == -1) {
			int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

			if (theme != 0) {
				int defaultColor = ThemeUtils.getPrimaryColor(this, theme);
				textColor = defaultColor;
			}
		}
		else {
			textColor = toolbarColor;
		}

		highlightColor = textColor;
		
		int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

		if (theme != 0) {
			highlightColor = ThemeUtils.getAccentColor(this, theme, textColor);
		}
		
		ImageView control;
		control = (ImageView) findViewById(R.id.play);
		
		if (control != null) {
			// SRC_IN keeps the icon's shape and replaces its colour.
			control.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		control = (ImageView) findViewById(R.id.pause);
		
		if (control != null) {
			control.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		View button = findViewById(R.id.track_title);
		
		if (button != null) {
			TextView textView = (TextView) button;
			textView.setTextColor(textColor);
		}

		button = findViewById(R.id.time_current);
		
		if (button != null) {
			TextView textView = (TextView) button;
			textView.setTextColor(textColor);
		}

		control = (ImageView) findViewById(R.id.stop);
		
		if (control != null) {
			control.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Scrolls to the row saved under listIndex by saveScrollState, or to row 0 when nothing was
	 * saved.
	 */
	private void restoreScrollPosition() {
		int firstItem = 0;
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null) {
			firstItem = preferences.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstItem);
			}
		}
	}
	
	/**
	 * Saves the first fully visible row, or 0 when no row is fully visible, plus the playlist's
	 * player state and current index. It runs on pause and before a refresh.
	 */
	private void saveScrollState() {
		if (layoutManager == null) {
			return;
		}
		
		int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();

		if (firstItem == RecyclerView.NO_POSITION) {
			firstItem = 0;
	    }

		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putInt("listIndex", firstItem);

				if (playlist != null) {
				    editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				
				editor.commit();
			}
		}
	}
	
	/**
	 * With the menu item present, the action view expands at once. Otherwise the flag defers it to
	 * onCreateOptionsMenu and is saved across recreation.
	 */
	private void startRefreshProgress() {
		boolean needsProgress = true;

		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			needsProgress = false;
		}
		
		startProgressWhenReady = needsProgress;
	}
	
	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		// Also drops any start still deferred.
		startProgressWhenReady = false;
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
	protected boolean isToolbarEnabled() {
		return true;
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
	protected boolean isParentReachable() {
		return themeHelper.isParentReachable(this, "material");
	}

	/**
	 * A titleColor of -1 leaves the control bar background unchanged. The swatch's background
	 * colour goes to applyToolbarColor, which tints the controls and texts with it.
	 */
	@Override
	protected void onToolbarSwatchReady(int titleColor, int backgroundColor) {
	    if (titleColor != -1) {
	        toolbarColor = titleColor;

	        LinearLayout layout;
	        layout = (LinearLayout) findViewById(R.id.music_controls);

	        if (layout != null) {
	        	layout.setBackgroundColor(toolbarColor);
	        }
		}

		applyToolbarColor(backgroundColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}
	
	/**
	 * Request code 50 returns from the write-settings screen. If access is now granted and a
	 * request is parked, setSoundWithPermission continues with the storage step. Otherwise the
	 * parked request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				if (pendingRequestType != -1) {
					if (pendingRequestItem != -1) {
						setSoundWithPermission(pendingRequestType, pendingRequestItem);
					}
				}
			}
			else {
				pendingRequestType = -1;
				pendingRequestItem = -1;
			}
			break;

		default:
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Request codes equal the ringtone request types 1, 2 and 3 passed to requestPermissions. An
	 * empty grantResults, which an interrupted prompt can give, counts as denied. The pending
	 * request is cleared after every code, including those passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1: 
		{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
			}

			break;
		}

		case 2: 
		{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
			}

			break;
		}
		
		case 3: 
		{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingRequestItem, RingtoneManager.TYPE_ALARM);
			}

			break;
		}
		
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		
		pendingRequestType = -1;
		pendingRequestItem = -1;
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio99663_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Sets up the list and restores dialog and title state, then gets a playlist by one of three
	 * routes. If the manager is already busy, only the flags and progress are restored. If the
	 * track list is expandable, a saved copy is loaded. Otherwise the list is built from the
	 * resource arrays and shown at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Radio99663_activity_title);

		initPlayerUi();

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Later code such as playTrack, onClick and the receivers uses recyclerView without a null
		// check, relying on the layout supplying R.id.recycler.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);		
		recyclerView.setLayoutManager(layoutManager);

		if (accentColorIndex == -1) {
			accentColorIndex = AppUtils.getAppNameResId(this);
		}

		boolean pendingTrackInfo = false;
		
		if (savedInstanceState != null) {
			// A visible info dialog or an info fetch still running counts as pending track info.
			// Either makes loadPlaylist below get maxAge 0 instead of one day.
			showingTrackInfo = pendingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastPageHtml = savedInstanceState.getString("LastBad7Html");

			if ((pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo")) != null) {
				pendingTrackInfo = true;
			}
			
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		
		Intent intent = getIntent();
		
		if (intent != null) {			
			// The auto-play extra is read only on first creation, so a recreated activity does not
			// restart the track.
			if (savedInstanceState == null) {
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			}
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Auto-play of the first track applies only to a fresh launch that did not come from a
		// notification.
		autoPlayPending = (savedInstanceState == null && !fromNotification);

		if (Radio99663_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				// On first creation the expandability check also decides whether the Refresh
				// action is shown.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio99663_track_types, R.array.Radio99663_track_files);
			}

			if (Radio99663_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio99663_track_types, R.array.Radio99663_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				loadPlaylist(!showingTrackInfo && !pendingTrackInfo 
						? 86400000L : 0L);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

				expander.folder = "Radio99663/radio_playlist_8";
				int fileRes = R.array.Radio99663_track_files;
				int titleRes = R.array.Radio99663_track_titles;
				int descRes = R.array.Radio99663_track_descriptions;
				int typeRes = R.array.Radio99663_track_types;
				expander = expander.addTracks(this, fileRes, titleRes, descRes, typeRes);
				expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				expander.shuffleMode = currentPlayOrder();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.id = this.getClass().getName();

				// The direct build needs no manager round trip, so the list appears right away.
				// Auto-play still waits for the service if it is not bound yet.
				playlist = expander.build();

				refreshPlaylistView();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAd = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, contentAd);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}

		applyToolbarColor(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAd = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, contentAd);
	}

	/**
	 * Keeps or removes Share and Refresh according to showShareItem and needRefreshAction. It also
	 * starts any refresh progress requested before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		if (showShareItem) {
			MenuItem shareItem = menu.findItem(R.id.share);
			
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
		    refreshMenuItem = menu.findItem(R.id.refresh);
		    
		    if (startProgressWhenReady) {
		    	startRefreshProgress();
		    }
		}
		else {
		    refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Dialog 2 shows track info in trackInfoView, which is inflated once per creation and filled
	 * later by onPrepareDialog. Dialog 3 is the indeterminate progress shown while a fetch runs.
	 * Cancelling dialog 3 cancels the fetch and removes the dialog, so it is built afresh next
	 * time.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog = null;
		
		switch (dialogId) {
		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			
			AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
			AlertDialog dialog2 = builder2.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int action) {
									// Closing the info dialog by OK or by back clears
									// showingTrackInfo, so it is not brought back after rotation.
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
			
			dialog = dialog2;
			break;

		case 3:
			ProgressDialog dialog3 = new ProgressDialog(this);
			dialog3.setMessage(getString(R.string.getting_track_info));
			dialog3.setIndeterminate(true);
			dialog3.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (currentInfoTask != null) {
						currentInfoTask.cancel(true);
						currentInfoTask = null;
						pendingTrackItem = null;
						
						removeDialog(3);
					}
				}});
			dialog = dialog3;
			break;
			
		default:
			dialog = super.onCreateDialog(dialogId);
			break;
		}
		
		return dialog;
	}
	
	/**
	 * Shuffle items return false, so the superclass also receives them. Repeat items count as
	 * handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch (item.getItemId()) {
		case R.id.refresh:
			// The scroll row is saved first, so the re-expanded list reopens at the same place
			// through restoreScrollPosition.
			saveScrollState();
			handled = true;
			expandPlaylist();
			buildAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;

		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

			handled = true;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
			
		// Share text prefers the service's now-playing text plus the current item's shareable URI.
		// Example: now-playing News with URI U gives listening_to(News), a space, then U. Without
		// a current service track it describes the playlist's current item, and with nothing at
		// all it names the app.
		case R.id.share:
			String description = "";

			if (audioService != null && audioService.hasCurrentTrack()) {
				String itemTitle = audioService.getNowPlayingText();
				
				// no_track is a placeholder rather than a title, so it is left out of the share
				// text.
				if (itemTitle != null && itemTitle.length() > 0 && !itemTitle.equals(getString(R.string.no_track))) {
					description = getString(R.string.listening_to, itemTitle);
				}
				
				AudioItem currentItem = audioService.getCurrentItem();
				
				if (currentItem != null && currentItem.hasShareableUri()) {
					if (description.length() > 0) {
						description = description + " ";
					}

					description = description + currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				description = describeItem(playlist.getCurrentItem());
			}
			
	        if (description.length() == 0) {
				description = getString(R.string.listening_to, AppUtils.getAppName(this, accentColorIndex));
			}

		    Intent intent = new Intent(Intent.ACTION_SEND);
		    intent.setType("text/plain");
		    intent.putExtra(Intent.EXTRA_TEXT, description);

		    startActivity(intent);

		    handled = true;
			
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, 
						this, audioService.getClass());
				
		        startService(stopIntent);
		    }

			handled = true;
			break;
		}
		
		return handled || super.onOptionsItemSelected(item);
	}
	
	/**
	 * Binds to AudioService with the START action and player type 3, then registers the three
	 * local receivers. Each is registered only once until onStop clears it. The final
	 * updatePlaybackUi does nothing on a first start, since audioService is still null until the
	 * bind completes.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playbackMode = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent intent = new Intent("com.ixlevan.usanews.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

    	if (audioServiceReceiver == null) {
    		IntentFilter intentFilter = new IntentFilter("com.ixlevan.usanews.broadcast.STATE_CHANGED");
    		intentFilter.addAction("com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED");
    		intentFilter.addAction("com.ixlevan.usanews.broadcast.POSITION_CHANGED");
    		intentFilter.addAction("com.ixlevan.usanews.broadcast.TRACK_CHANGED");
    		intentFilter.addAction("com.ixlevan.usanews.broadcast.ERROR");
    		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
    		audioServiceReceiver = new AudioServiceReceiver();
    		
    		if (audioServiceReceiver != null) {
    			localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

    	if (ringtoneReceiver == null) {
    		IntentFilter intentFilter = new IntentFilter("com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET");
    		intentFilter.addAction("com.ixlevan.usanews.SetRingtoneService.ERROR");
    		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
    		ringtoneReceiver = new SetRingtoneReceiver();
    		
    		if (ringtoneReceiver != null) {
    			localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

    	if (playlistReceiver == null) {
    		IntentFilter intentFilter = new IntentFilter("com.ixlevan.usanews.Radio99663.PlaylistManager.broadcast.PLAYLIST_LOADED");
    		intentFilter.addAction("com.ixlevan.usanews.Radio99663.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
    		intentFilter.addAction("com.ixlevan.usanews.Radio99663.PlaylistManager.broadcast.PLAYLIST_SAVED");
    		intentFilter.addAction("com.ixlevan.usanews.Radio99663.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
    		intentFilter.addAction("com.ixlevan.usanews.Radio99663.PlaylistManager.broadcast.ERROR");
    		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
    		playlistReceiver = new PlaylistManagerReceiver();
    		
    		if (playlistReceiver != null) {
    			localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		updatePlaybackUi();
	}
	
	/**
	 * On connect, refreshes the controls and then reconciles playlists. An empty service takes
	 * this playlist. A service already on the same playlist is adopted, and the activity switches
	 * to the service's object so both share one instance. A different non-empty playlist in the
	 * service is left as it is.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			updatePlaybackUi();

			if (audioService != null && isPlayingCurrentPlaylist()) {
				AudioService.PlaybackState audioState = audioService.getState();

				if (audioState == AudioService.PlaybackState.Paused) {
					startBlinking();
				}
			}

			if (playlist != null && audioService != null) {			
				Playlist audioPlaylist = audioService.getPlaylist();

				if (audioPlaylist == null || audioPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(audioPlaylist)) {
					// From here the activity and the service share one playlist object, so the
					// current index and player state stay in step.
					playlist = audioPlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter;
					adapter = (PlaylistAdapter) recyclerView.getAdapter();

					if (adapter != null) {
						adapter.setPlaylist(audioPlaylist);
					}
				}

				// As in refreshPlaylistView, this path plays only when the service is stopped, or
				// paused on another playlist.
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !sameList);
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrack(autoPlayTrack);
					}
					// Both flags are cleared even when playback was not allowed, so the request
					// fires at most once.
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					if (canAutoPlay) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
		    }
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// audioService keeps its last reference, so the handlers still see it until onDestroy
			// clears it.
			serviceBound = false;
		}
	};
	
	/**
	 * Buttons send actions to the service as intents rather than direct calls. Prev and next go to
	 * the service only when it plays this playlist. Otherwise they just move the current index
	 * locally.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		
		int control = view.getId();

		if (control == R.id.play) {
			if (audioService != null) {
	    		audioService.setPlaylist(playlist);
	    		audioService.playerType = 3;

	    		Intent intent = new Intent(audioService.getPlayAction(), null, 
						this, audioService.getClass());

				// Plays from the playlist's current index, or from 0 when there is no playlist.
				intent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);

		        startService(intent);

		        buildAnalyticsEventName();
		        getActivityTitleForAnalytics();
			}
		}
		else if (control == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, 
						this, audioService.getClass());
				
		        startService(intent);
		    }
		}
		else if (control == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, 
						this, audioService.getClass());
				
		        startService(intent);
		    }
		}
		else if (control == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, 
						this, audioService.getClass());

				startService(intent);
			}
			else {
				if (playlist != null) {
					// Moving the index without the service only changes which row the adapter
					// marks, so the list is redrawn.
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (control == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, 
						this, audioService.getClass());

		        startService(intent);
			}
			else {
				if (playlist != null) {
					playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (control == R.id.indicator_shuffle) {
			// A null order from currentPlayOrder is not SEQUENTIAL, so this toggle switches to
			// SEQUENTIAL.
			if (currentPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
				String shuffleText = getString(R.string.audio_shuffle_is_on);
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, shuffleText);
			}
			else {
			    String sequentialText = getString(R.string.audio_shuffle_is_off);				
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, sequentialText);
			}
		}
		else if (control == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each step.
			Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

			switch (mode) {
			case OFF:
				String singleText = getString(R.string.repeating_current_song);					
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, singleText);
				break;

			case ONE_TRACK:
				String repeatText = getString(R.string.repeating_all_songs);					
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, repeatText);
				break;

			case ALL_TRACKS:
			    String offText = getString(R.string.repeat_is_off);				
				setRepeatMode(Playlist.RepeatMode.OFF, offText);
				break;

			default:
				break;
			}
		}
	}

	/**
	 * When the activity comes back after being stopped, an expandable playlist is refreshed by the
	 * manager's last status. EXPANDED expands again, SAVED reloads a copy at most a day old, and
	 * any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus ps = Radio99663_PlaylistManager.readStatus(this);
			
			if (ps == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (ps == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();

		saveScrollState();

        // Reset here. onRetainCustomNonConfigurationInstance sets it during a configuration
        // change.
        configChanging = false;
	}	
	
	/**
	 * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the cache task, unbinds the player and unregisters the three receivers.
	 * It also drops the cached views so they are looked up again after a restart.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		if (playlistExpandable) {
			if (!Radio99663_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// onServiceConnected starts blinking again after the next onStart rebinds.
		stopBlinking();

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// serviceStarting counts too, because a bindService call still owes an unbind even if
		// onServiceConnected has not arrived.
		if (serviceBound || serviceStarting) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cleared so the lazy lookups refetch these views from the current layout.
		trackTitleView = null;
		
		seekBar = null;
		
		stopRefreshProgress();
	}	
	
	@Override
	public void onDestroy() {
		// Cancels an info fetch still running and drops the pending item and the service reference
		// before the superclass destroys the activity.
		if (currentInfoTask != null) {
			currentInfoTask.cancel(true);
			currentInfoTask = null;
		}

		pendingTrackItem = null;
		audioService = null;
		
		super.onDestroy();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Saves what onCreate restores: the item whose info is being fetched, the info dialog's texts
	 * and scroll offset, the refresh flags and the title. The scroll offset is written only while
	 * the dialog shows, and otherwise onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		
		outState.putString("LastBad7Html", lastPageHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
   		    View scrollView = trackInfoView.findViewById(R.id.scrollview);

		    if (scrollView != null) {
			    trackInfoScrollY = scrollView.getScrollY();
			    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
	        }
		}

		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onItemClick(int trackIndex) {
		// Negative indexes are ignored.
		if (trackIndex < 0) {
			return;
		}
		
		playTrack(trackIndex);
	
		buildAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry puts its action in the group id and the track index in the item id, for
	 * onContextItemSelected to read back. The groups are 6 info, 1 ringtone, 2 notification, 3
	 * alarm and 4 share.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				// Track info is offered only when the item exists. The other entries depend on the
				// capability flags, and ringtone also on a phone being present.
				contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			}
			else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

            if (canSetRingtone && isPhoneAvailable()) {
            	contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (canSetNotification) {
            	contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (canSetAlarm) {
            	contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (canShare) {
            	contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
	}
	
	/**
	 * Reads the track index from the item id and the action from the group id. Groups 6 and 1 to 4
	 * match this activity's own menu, and groups 11 to 19 drive downloads, playback and cache
	 * actions by index. Unknown groups go to the superclass.
	 */
	@Override
    public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		
		// An item id of -1 carries no track index, so the superclass handles it.
		if (trackIndex == -1) {
		  return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();

		// Info opens progress dialog 3, and onPrepareDialog then starts the fetch for
		// pendingTrackItem.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(trackIndex);

				if (selectedItem != null) {
					pendingTrackItem = selectedItem;
					showDialog(3);
				}
			}

			return true;
		}

		switch (groupId) {
        case 1:
            if (canSetRingtone) {
                // Write-settings access is checked first. Storage permission follows inside
                // setSoundWithPermission.
                if (canWriteSettings()) {
				    setSoundWithPermission(1, trackIndex);
                }
				else {
				    requestWriteSettingsPermission(1, trackIndex);
				}
			}
			break;

		case 2:
			if (canSetNotification) {
				if (canWriteSettings()) {
					setSoundWithPermission(2, trackIndex);
				}
				else {
				    requestWriteSettingsPermission(2, trackIndex);
				}
			}
			break;

		case 3:
			if (canSetAlarm) {
                if (canWriteSettings()) {
				    setSoundWithPermission(3, trackIndex);
                }
                else {
				    requestWriteSettingsPermission(3, trackIndex);
				}
			}
			break;
            
        case 4:
        	if (canShare) {
        		String description = "";
        		Intent intent = null;
        		
        		if (playlist != null) {
        			AudioItem audioItem = playlist.getItem(trackIndex);

        			if (audioItem != null) {
                    	description = describeItem(audioItem);

                        if (description.length() == 0) {
        					description = getString(R.string.listening_to, AppUtils.getAppName(this, accentColorIndex));
        				}

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, description);
        			}
        			else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        			}
        		}
        		else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        		}
        		
        		if (intent != null) {
                    startActivity(intent);
        		}
        	}
			break;

        // Queues a download that starts playback when finished. The play intent carries the index,
        // playlist id, manager prefix, an optional title, and a PendingIntent that reloads the
        // saved playlist. The download goes through the bound cache service when present, and
        // through a DOWNLOAD intent otherwise.
        case 11:
        	if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(trackIndex);

				if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
					// Each PendingIntent gets its own code from RequestCodes.next, so the load and
					// play PendingIntents are not taken for the same one.
					int requestCode = RequestCodes.next();
					Playlist currentPlaylist = playlist;
					String title = selectedItem.title;

					Intent playIntent = new Intent("com.ixlevan.usanews.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.ixlevan.usanews.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.ixlevan.usanews.extra.PLAYER_TYPE", 3);

					if (currentPlaylist != null) {
						playIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_ID", currentPlaylist.id);
					}

					playIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_MANAGER_PREFIX", Radio99663_PlaylistManager.getPrefix());

					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.ixlevan.usanews.extra.TITLE", title);
					}

					Intent loadIntent = Radio99663_PlaylistManager.createLoadIntent(this, "Radio99663_playlist.json");
					playIntent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

					PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

					if (autoplayIntent != null) {
						if (cacheService != null) {
							cacheService.queueDownload(selectedItem.uri, false, true, autoplayIntent);
						}
						else {
							Intent downloadIntent = new Intent("com.ixlevan.usanews.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.ixlevan.usanews.extra.FROM_URI", selectedItem.uri);
							downloadIntent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(downloadIntent);
						}

						buildAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
					else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
        	}

        	break;

        // Plain download without auto-play. Live streams and items that are not downloadable are
        // skipped without a message.
        case 12:
        	if (playlist != null) {
        		AudioItem audioItem = playlist.getItem(trackIndex);
				
	            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
	            	if (cacheService == null) {
	            		Intent downloadIntent = new Intent("com.ixlevan.usanews.AudioCache.action.DOWNLOAD", null,
	            			    getApplicationContext(), AudioCacheService.class);
	            		downloadIntent.putExtra("com.ixlevan.usanews.extra.FROM_URI", audioItem.uri);
	            		downloadIntent.putExtra("com.ixlevan.usanews.extra.AUTOPLAY", false);

	            		startService(downloadIntent);
	            	}
	            	else {
	            		cacheService.downloadFile(audioItem.uri);
	            	}
				}
        	}

			break;

        case 13:
        	// Cancelling needs the bound cache service. Without it, nothing happens.
        	if (playlist != null && cacheService != null) {
				AudioItem selectedItem = playlist.getItem(trackIndex);

				if (selectedItem != null) {
					cacheService.cancelDownload(selectedItem.uri);
				}
        	}

		    break;

        // Groups 14 and 15 both just play the track.
        case 14:
        case 15:
            playTrack(trackIndex);
            buildAnalyticsEventName();
            getActivityTitleForAnalytics();
            break;

        case 16:
            // Pause applies only when the chosen row is the service's current track on this
            // playlist. Stop below uses the same test.
            if (audioService != null && playlist != null
            		&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
			    audioService.playerType = 3;
				audioService.setAutoPlay(false);  

				Intent intent = new Intent(audioService.getPauseAction(), null, 
						this, audioService.getClass());
				
		        startService(intent);
			}
			break;
			
		case 17:
            if (audioService != null && playlist != null
            		&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
			    audioService.playerType = 3;
				audioService.setAutoPlay(false);  

				Intent intent = new Intent(audioService.getStopAction(), null, 
						this, audioService.getClass());
				
		        startService(intent);
			}
			break;

		// Resets the saved progress to 0, stopping playback first if the row is the one playing.
		// The list is redrawn only when something was reset.
		case 18:
	        if (audioService != null && playlist != null) {
	            boolean shouldReset = false;

				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
				    audioService.playerType = 3;
					audioService.setAutoPlay(false);  
				    audioService.stopPlayback();
					
				    if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(trackIndex), 0);
					}					

				    shouldReset = true;
				}
				else if (cacheService != null) {
					cacheService.setProgress(playlist.getUri(trackIndex), 0);
					shouldReset = true;
				}
	            
	            if (shouldReset) {
	                RecyclerView.Adapter adapter = recyclerView.getAdapter();

	                if (adapter != null) {
	                    adapter.notifyDataSetChanged();
	                }
	            }
			}
			break;

        // Deletion goes through the bound cache service, or through a DELETE intent when it is not
        // bound.
        case 19:
			if (playlist != null) {
				AudioItem selectedItem = playlist.getItem(trackIndex);
				
				if (selectedItem != null) {
                	if (cacheService == null) {
			            Intent deleteIntent = new Intent("com.ixlevan.usanews.AudioCache.action.DELETE", null,
			            		getApplicationContext(), AudioCacheService.class);
			            deleteIntent.putExtra("com.ixlevan.usanews.extra.FROM_URI", selectedItem.uri);

			            startService(deleteIntent);
                	}
                	else  {
                		cacheService.deleteFile(selectedItem.uri);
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
	 * For dialog 2, each optional field's heading, divider and text are shown together when the
	 * field has text and hidden together otherwise. An empty title shows track_has_no_title. For
	 * dialog 3, it starts the fetch that suits pendingTrackItem: stream info for a live stream
	 * with a new URI, asset info for packaged files, and remote info otherwise.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == 2) {
			// Nothing to fill when the dialog was closed or its view was not created in this
			// instance.
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}
			
			TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
			
			if (titleView != null) {
				String newTitle = trackTitle;
				
				if (newTitle == null || newTitle.length() == 0) {
					newTitle = getString(R.string.track_has_no_title);
				}
				
				titleView.setText(newTitle);
			}

			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			
			if (trackArtist != null && trackArtist.length() > 0) {
	   		    if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
      		    }

	   		    if (artistLine != null) {
	   		    	artistLine.setVisibility(View.VISIBLE);
      		    }

	   		    if (artistView != null) {
					artistView.setText(trackArtist);
   				    artistView.setVisibility(View.VISIBLE);
		   		}
			}
			else {
	   		    if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
      		    }

	   		    if (artistLine != null) {
		   		    artistLine.setVisibility(View.GONE);
			    }

		    	if (artistView != null) {
				    artistView.setVisibility(View.GONE);
				}
		   	}

			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
			
			if (trackAlbum != null && trackAlbum.length() > 0) {
	   		    if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
      		    }

	   		    if (albumLine != null) {
		   		    albumLine.setVisibility(View.VISIBLE);
			    }

	   		    if (albumView != null) {
				    albumView.setText(trackAlbum);
   				    albumView.setVisibility(View.VISIBLE);
				}
			}
			else {
	   		    if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
      		    }

	   		    if (albumLine != null) {
		   		    albumLine.setVisibility(View.GONE);
			    }

	   		    if (albumView != null) {
				    albumView.setVisibility(View.GONE);
   				}
		   	}

			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
			
			if (trackYear != null && trackYear.length() > 0) {
	   		    if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
      		    }

	   		    if (yearLine != null) {
		   		    yearLine.setVisibility(View.VISIBLE);
			    }

	   		    if (yearView != null) {
				    yearView.setText(trackYear);
   				    yearView.setVisibility(View.VISIBLE);
				}
			}
			else {
	   		    if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
      		    }

	   		    if (yearLine != null) {
		   		    yearLine.setVisibility(View.GONE);
			    }

	   		    if (yearView != null) {
				    yearView.setVisibility(View.GONE);
   				}
		   	}

			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			
			if (trackShoutcast != null && trackShoutcast.length() > 0) {
	   		    if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
      		    }

	   		    if (shoutcastLine != null) {
		   		    shoutcastLine.setVisibility(View.VISIBLE);
			    }

	   		    if (shoutcastView != null) {
				    shoutcastView.setText(trackShoutcast);
   				    shoutcastView.setVisibility(View.VISIBLE);
				}
			}
			else {
	   		    if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
      		    }

	   		    if (shoutcastLine != null) {
		   		    shoutcastLine.setVisibility(View.GONE);
			    }

	   		    if (shoutcastView != null) {
				    shoutcastView.setVisibility(View.GONE);
   				}
		   	}

			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
			
			if (trackDescription != null && trackDescription.length() > 0) {
	   		    if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
      		    }

	   		    if (descriptionLine != null) {
		   		    descriptionLine.setVisibility(View.VISIBLE);
			    }

	   		    if (descriptionView != null) {
				    descriptionView.setText(trackDescription);
   				    descriptionView.setVisibility(View.VISIBLE);
				    
				    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

				    if (scrollView != null) {
				    	// Posted so the scroll runs after layout has measured the new text. Before
				    	// that there is no content height to scroll into.
				    	scrollView.post(new Runnable() {
				    	    @Override
				    	    public void run() {
				    	    	scrollView.scrollTo(0, trackInfoScrollY);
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

	   		    if (descriptionView != null) {
				    descriptionView.setVisibility(View.GONE);
   				}
		   	}
			
		}
		else if (id == 3) {
			final AudioItem selectedItem = pendingTrackItem;
			
			if (selectedItem != null) {
				if (selectedItem.type.isLiveStream()) {
					// A live stream whose URI equals lastPageHtml skips the fetch and shows just
					// the title through TrackInfo2.empty().
					if (isNewHtml(selectedItem.uri)) {
						pendingTrackItem = selectedItem;
		    			StreamInfoTask task = new StreamInfoTask(new Radio99663StreamInfoListener(this, selectedItem));

		    			currentInfoTask = task;
						task.execute(selectedItem.uri);
					}
					else {
						showTrackInfo(selectedItem, TrackInfo2.empty());
					}
				}
				else {
					pendingTrackItem = selectedItem;
					TrackInfoCallback listener = new Radio99663TrackInfoCallback(this, selectedItem);
	    			
					if (selectedItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
		    			currentInfoTask = task;
	    				
		    			try {
		    				String path = selectedItem.uri;
		    				// Asset tracks sit under the playlist folder when one is set. Example:
		    				// folder F and uri a.mp3 give F/a.mp3.
		    				String folder = playlist != null ? playlist.folder : null;
		    				
		    				if (folder != null && !"".equals(folder)) {
			    				path = folder + "/" + path;
			    			}
		    			
		    				// openFd throws IOException for a missing asset, and it cannot open
		    				// assets stored compressed.
		    				task.execute(getAssets().openFd(path));
	    				}
	    				catch (IOException e) {
		    				// On failure the pending fetch is dropped. The info dialog, without
		    				// tags, replaces the progress dialog on the main thread.
		    				e.printStackTrace();
						
		    				currentInfoTask = null;
		    				pendingTrackItem = null;

		    				if (handler != null) {
		    					handler.post(new Radio99663ShowTrackInfoRunnable(this, selectedItem));
		    				}
		    			}
					}
					else {
						RemoteInfoTask task = new RemoteInfoTask(listener);
						currentInfoTask = task;
						task.execute(selectedItem.uri);
					}
				}
			}
			else {
				// With no pending item, an error runnable is posted instead of starting a fetch.
				if (handler != null) {
					handler.post(new Radio99663ErrorRunnable(this));
				}
			}
			
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

}
