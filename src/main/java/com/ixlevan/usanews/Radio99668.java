/*
 * Shows a radio playlist in a RecyclerView above play, pause and stop controls, and drives
 * playback through a bound AudioService. The playlist is either built at once from resource arrays
 * or loaded and expanded by the Radio99668_PlaylistManager service, whose local broadcasts replace
 * the playlist field and hand it to the player. The player's broadcasts update the title, time
 * text, seek bar and play/pause buttons, but only while the player holds this activity's playlist.
 * onStart binds the player and registers the receivers, and onStop saves, unbinds and unregisters
 * them. Row context menus lead to ringtone, share, cache and track-info actions, some behind
 * permission dialogs.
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

public class Radio99668 extends AndromoActivity
		implements View.OnClickListener,
		           PlaylistAdapter.ItemClickListener,
		           PlaylistAdapter.ContextMenuListener {

	/**
	 * Background pass over the playlist that reconciles each tracked item's cache record with the
	 * files on disk and with the player's state. It returns whether any record changed, so
	 * onPostExecute redraws the list only when needed. The activity field must be set before
	 * execute(), because doInBackground dereferences it without a check.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Owner whose playlist, services and recycler view are read and updated. Nothing in this
		 * class assigns it.
		 */
		Radio99668 activity;

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Returns a Boolean, true when at least one cache record was changed. Without a playlist
		 * or a cache service it changes nothing and returns false.
		 */
		@Override
		protected final Object doInBackground( final Object[] p_params ) {
			boolean listChanged = false;
			if (activity.playlist == null || activity.cacheService == null) {
				if (activity.playlist != null) {
					AudioCacheService audioCacheService = activity.cacheService;
				}
			} else {
				// fileExists below needs onWifi as well as the file, so when this reports no
				// connection a complete record is marked incomplete and a DOWNLOADED record is
				// reset to NONE.
				final boolean onWifi = NetworkState.isConnected();
				final boolean onInet = NetworkState.isConnected();
				if (activity.audioService != null) {
					// When the player holds a different list, AudioItem.empty() is compared
					// against instead; every playback-state update below also requires
					// isCurrentAudioPlaylist.
					final boolean isCurrentAudioPlaylist = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist() );
					final AudioItem currentItem = isCurrentAudioPlaylist
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					final int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount; i++) {
						// Cancellation is checked once per item; the break ends the loop and the
						// changes made so far are still reported.
						if (!isCancelled()) {
							AudioItem item = activity.playlist.getItem( i );
							if (item != null) {
								final String uri = item.uri;
								boolean isCurrentItem = item.isSameAs( currentItem );
								if (activity.cacheService.isTracked( uri )) {
									CacheItem info = activity.cacheService.getCacheItem( uri );
									// A record marked complete whose file is gone loses its
									// complete flag.
									if (info.complete) {
										boolean fileExists = onWifi
												&& activity.isCachedFile( info.fileName );
										if (!fileExists) {
											activity.cacheService.setComplete( uri, false );
											listChanged = true;
										}
									} else {
										// A finished download not yet marked complete is promoted
										// to complete when its file exists, otherwise reset to
										// NONE; both cases count as a change.
										if (info.state == CacheItem.CacheState.DOWNLOADED) {
											boolean fileExists = onWifi
													&& activity.isCachedFile( info.fileName );
											if (fileExists) {
												activity.cacheService.setComplete( uri, true );
											} else {
												activity.cacheService.setCacheState( uri, CacheItem.CacheState.NONE );
											}
											listChanged = true;
										}
									}
									// The state is read from the record fetched before the updates
									// above.
									CacheItem.CacheState state = info.state;
									// Queued items start downloading only with a connection, and
									// only when downloadable and not a live stream.
									if (onInet && state == CacheItem.CacheState.QUEUED) {
										if (item.isDownloadable() && !item.type.isLiveStream()) {
											activity.cacheService.downloadFile( item.uri );
										}
									} else {
										// A PLAYING or STREAMING mark left on an item the player
										// no longer holds is reset to STOPPED. Example: after the
										// player moves from row 2 to row 3, row 2's PLAYING mark
										// becomes STOPPED here and row 3 is marked below.
										if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
											    (!isCurrentAudioPlaylist || !isCurrentItem)) {
											activity.cacheService.setCacheState( uri, CacheItem.CacheState.STOPPED );
											listChanged = true;
										}
									}
								}
								// The item the player is on gets STREAMING or PLAYING while it
								// plays and PAUSED while paused; a stopped player leaves the
								// record unchanged.
								if (isCurrentAudioPlaylist && isCurrentItem) {
									if (activity.audioService.isPlaying()) {
										if (activity.audioService.isStreaming()) {
											activity.cacheService.setCacheState( uri, CacheItem.CacheState.STREAMING );
										} else {
											activity.cacheService.setCacheState( uri, CacheItem.CacheState.PLAYING );
										}
										listChanged = true;
									} else {
										if (activity.audioService.isPaused()) {
											activity.cacheService.setCacheState( uri, CacheItem.CacheState.PAUSED );
											listChanged = true;
										}
									}
								}
							}
						} else {
							break;
						}
					}
				} else {
					// Without a bound player only the file reconciliation runs; no download starts
					// and no playback state is written.
					final int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount; i++) {
						if (!isCancelled()) {
							final AudioItem item = activity.playlist.getItem( i );
							if (item != null) {
								final String uri = item.uri;
								if (activity.cacheService.isTracked( uri )) {
									CacheItem info = activity.cacheService.getCacheItem( uri );
									if (info.complete) {
										boolean fileExists = onWifi
												&& activity.isCachedFile( info.fileName );
										if (!fileExists) {
											activity.cacheService.setComplete( uri, false );
											listChanged = true;
										}
									} else {
										if (info.state == CacheItem.CacheState.DOWNLOADED) {
											boolean fileExists = onWifi
													&& activity.isCachedFile( info.fileName );
											if (fileExists) {
												activity.cacheService.setComplete( uri, true );
											} else {
												activity.cacheService.setCacheState( uri, CacheItem.CacheState.NONE );
											}
											listChanged = true;
										}
									}
								}
							}
						} else {
							break;
						}
					}
				}
			}
			return listChanged;
		}

		@Override
		protected final void onPostExecute( final Object p_result ) {
			// The result is the Boolean returned by doInBackground; nothing is redrawn when the
			// task was cancelled or nothing changed.
			final boolean listChanged = ( (Boolean) p_result ).booleanValue();
			if (!isCancelled() && listChanged) {
				// The recycler view may be gone by the time the task finishes.
				if (activity.recyclerView == null) {
					return;
				}
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive( final Context context, final Intent intent ) {
		}
	}

	/**
	 * Receives the player's local broadcasts. Every action is ignored unless the player holds this
	 * activity's playlist, so playback of another list never changes this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive( final Context context, final Intent intent ) {
			boolean isCurrent = isPlayingThisPlaylist();
			if (isCurrent) {
				final String action = intent.getAction();
				// Each STATE_CHANGED branch sets the buttons, the blinking time and the seek bar
				// for the new state, then redraws the list so row indicators follow.
				if ("com.ixlevan.usanews.broadcast.STATE_CHANGED".equals( action )) {
					String stateName = intent.getStringExtra( "com.ixlevan.usanews.extra.STATE" );
					intent.getIntExtra( "com.ixlevan.usanews.extra.PLAYER_TYPE", 0 );
					// The STATE extra must hold the name of a PlaybackState constant; Enum.valueOf
					// throws for any other value, null included.
					AudioService.PlaybackState state = AudioService.PlaybackState
							.valueOf( stateName );
					switch (state) {
						// A new track is loading: the title comes from the service, the pause
						// button shows, the time stops blinking and restarts from 0:00.
						case Preparing:
							if (audioService != null) {
								setTrackTitle( audioService.getNowPlayingText() );
							}
							updatePlayPauseButtons( true );
							if (blinker != null) {
								if (timeText != null) {
									blinker.stop();
									timeText.setVisibility( View.VISIBLE );
								}
							}
							if (seekBar != null) {
								seekBar.setProgress( 0 );
							}
							setTimeText( "0:00" );
							break;
						case Playing:
							// updatePlayerUi starts the once-a-second progress polling while
							// playing.
							updatePlayerUi();
							updatePlayPauseButtons( true );
							if (blinker != null) {
								if (timeText != null) {
									blinker.stop();
									timeText.setVisibility( View.VISIBLE );
								}
							}
							break;
						case Paused:
							// The blinker toggles the time text on each tick, so a paused position
							// flashes.
							updatePlayPauseButtons( false );
							if (blinker != null) {
								blinker.start();
							}
							break;
						case Stopped:
							// onStop clears seekBar, so it is looked up again before being reset.
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById( R.id.seekbar );
							}
							if (seekBar != null) {
								seekBar.setProgress( 0 );
							}
							setTimeText( "0:00" );
							updatePlayPauseButtons( false );
							if (blinker != null) {
								if (timeText != null) {
									blinker.stop();
									timeText.setVisibility( View.VISIBLE );
								}
							}
							// Any title other than the no_track text is cleared; the no_track text
							// is left in place.
							if (statusText != null && !statusText.equals( getString( R.string.no_track ) )) {
								setTrackTitle( "" );
							}
						default:
							break;
					}
					// recyclerView is set in onCreate, so it is not checked here.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					if ("com.ixlevan.usanews.broadcast.POSITION_CHANGED".equals( action )) {
						// Without a seek bar only the time text follows the position.
						if (seekBar == null) {
							int pos = intent.getIntExtra( "com.ixlevan.usanews.extra.SEEK_POSITION", 0 );
							setTimeText( TimeFormatter.format( pos ) );
						} else {
							int pos = intent.getIntExtra( "com.ixlevan.usanews.extra.SEEK_POSITION", 0 );
							seekBar.setProgress( pos );
							setTimeText( TimeFormatter.format( pos ) );
						}
					} else {
						if ("com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action )) {
							String nowPlayingText = intent.getStringExtra( "com.ixlevan.usanews.extra.NOW_PLAYING_TEXT" );
							// Missing or empty text shows the no_track string. Once the player has
							// stopped and the title was cleared, a late text is replaced by an
							// empty string so the cleared title stays empty.
							if (nowPlayingText == null || nowPlayingText.length() == 0) {
								nowPlayingText = getString( R.string.no_track );
							} else {
								if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
										statusText != null && !statusText.equals( getString( R.string.no_track ) )) {
									nowPlayingText = "";
								}
							}
							setTrackTitle( nowPlayingText );
						} else {
							if ("com.ixlevan.usanews.broadcast.TRACK_CHANGED".equals( action )) {
							} else {
								if ("com.ixlevan.usanews.broadcast.ERROR".equals( action )) {
									// The error message replaces the title; a missing extra leaves
									// the title as it was.
									String message = intent.getStringExtra( "com.ixlevan.usanews.extra.ERROR_MESSAGE" );
									if (message != null) {
										setTrackTitle( message );
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Receives the playlist manager's local broadcasts. LOADED and EXPANDED replace the playlist
	 * with the manager's current one and pass it to the player, NOT_LOADED starts an expansion
	 * from the resource arrays, and an expansion error hides the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive( final Context context, final Intent intent ) {
			final String action = intent.getAction();
			if ("com.ixlevan.usanews.Radio99668.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action )) {
				boolean updatePlayerPlaylist = true;
				// Decided before the playlist is replaced. Since && binds tighter than ||, this is
				// false without a player or when the player holds a different list, and stays true
				// when the player has no list or this same one.
				if (audioService == null ||
						audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSamePlaylist( playlist )) {
					updatePlayerPlaylist = false;
				}
				// Repeat is always reset to OFF on load, while shuffle comes from the stored
				// preference through getPlaylistMode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio99668_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Lets the player keep its current track when it plays the same list.
					mergeServicePlaylist( playlist );
					refreshList();
					// Only the loaded list is saved here; the expand request asks the manager to
					// save after expanding.
					Radio99668.this.savePlaylist();
					if (updatePlayerPlaylist) {
						audioService.setPlaylist( playlist );
						audioService.playerType = 3;
					}
					updatePlayerUi();
					// The blinking time resumes for a player that was paused on this list.
					if (audioService != null &&
							Radio99668.this.isPlayingThisPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused &&
							blinker != null) {
						blinker.start();
					}
				}
			} else {
				if ("com.ixlevan.usanews.Radio99668.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action )) {
					// The manager had no list to deliver, so the list is built from the resource
					// arrays.
					expandPlaylist();
				} else {
					if ("com.ixlevan.usanews.Radio99668.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action )) {
						boolean updatePlayerPlaylist = true;
						if (audioService == null ||
								audioService.getPlaylist() != null &&
								!audioService.getPlaylist().isSamePlaylist( playlist )) {
							updatePlayerPlaylist = false;
						}
						Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
						Playlist.ShuffleMode shuffleMode = getPlaylistMode();
						Playlist newPlaylist = Radio99668_PlaylistManager.getCurrentPlaylist();
						if (newPlaylist != null) {
							playlist = newPlaylist;
							playlist.repeatMode = repeatMode;
							playlist.shuffleMode = shuffleMode;
							mergeServicePlaylist( playlist );
							refreshList();
							if (updatePlayerPlaylist) {
								audioService.setPlaylist( playlist );
								audioService.playerType = 3;
							}
						}
						// The spinner is hidden whether or not the manager returned a playlist.
						hideRefreshItem();
					} else {
						if ("com.ixlevan.usanews.Radio99668.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action )) {
						} else {
							if ("com.ixlevan.usanews.Radio99668.PlaylistManager.broadcast.ERROR".equals( action )) {
								String errorText = intent.getStringExtra( "com.ixlevan.usanews.PlaylistManager.extra.STATUS" );
								if (errorText != null) {
									// The STATUS extra must name a PlaylistStatus constant; only
									// ERROR_EXPANDING is acted on.
									PlaylistStatus status = PlaylistStatus.valueOf( errorText );
									switch (status) {
										case ERROR_EXPANDING:
											hideRefreshItem();
									}
								}
							}
						}
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive( final Context context, final Intent intent ) {
			String action = intent.getAction();
			if ("com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET".equals( action )) {
			} else {
				if ("com.ixlevan.usanews.SetRingtoneService.ERROR".equals( action )) {
				}
			}
		}
	}

	private static boolean defaultEnabled = true;
	/**
	 * Shared by every instance; used only for the parent-reachability check.
	 */
	private static AndromoActivity.ActivityHelper helper = new AndromoActivity.ActivityHelper();
	private int toolbarColor;

	/**
	 * Last text given to setTrackTitle, kept even when the title view is missing, saved in the
	 * instance state and compared with the no_track string to decide when to clear the title.
	 */
	private String statusText;
	/**
	 * Set in onServiceConnected and cleared in onDestroy; most callers check it for null.
	 */
	private AudioService audioService;
	private Radio99668.AudioServiceReceiver audioServiceReceiver;
	private Radio99668.SetRingtoneReceiver ringtoneReceiver;
	private Radio99668.PlaylistManagerReceiver playlistReceiver;
	/**
	 * Set in onCreate, before onStart registers the receivers with it.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Contents of the track info dialog (id 2): filled by showTrackInfo, read by onPrepareDialog
	 * and saved in the instance state so the dialog can be rebuilt after a configuration change.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info the progress dialog (id 3) is fetching; a non-null value in the saved state
	 * makes onCreate treat the restart as a rotation.
	 */
	AudioItem pendingTrack;
	/**
	 * Running info task, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask loadTask;

	/**
	 * Restored from and saved to the instance state; isNewTrackHtml starts a stream-info fetch
	 * only when an item's URI differs from it.
	 */
	volatile String lastTrackHtml;

	/**
	 * Whether the track resource arrays need the manager service; decides how onCreate loads the
	 * list, whether onStop saves it and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * Set on a fresh start that did not come from a notification, and consumed by whichever of
	 * refreshList and onServiceConnected first has both a playlist and a player.
	 */
	private boolean autoPlayPending;
	private boolean stateRetained;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager listLayoutManager;
	/**
	 * Refresh menu item, null until the menu is built or when the refresh action is removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Remembers a spinner request made before the menu existed; onCreateOptionsMenu starts the
	 * spinner when it finds this set.
	 */
	private boolean refreshInProgress;
	/**
	 * Whether the options menu keeps its refresh item.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is open; a saved true forces a fresh playlist load on
	 * recreate.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheConnectionState trackInfoLoader;

	/**
	 * View references looked up lazily; onStop clears seekBar so the next start looks it up again.
	 */
	private SeekBar seekBar;
	private TextView timeText;

	private TextView titleText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Resource for the app name, looked up once in onCreate and used in the fallback share text.
	 */
	int iconResId = -1;
	/**
	 * -1 when no request is pending. Otherwise it holds the menu action (1 ringtone, 2
	 * notification, 3 alarm) and the row, kept across the permission dialogs and the system
	 * settings screen.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Replaced by applyToolbarTheme with the theme or swatch colour.
	 */
	private int tintColor = 0xdfffffff;
	private int secondaryTintColor = 0xdfffffff;
	/**
	 * Together with serviceBinding, stops onStart from binding twice; onStop unbinds when either
	 * is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuVisible = true;
	/**
	 * Flipped by the blinker on each tick to alternate the time text's visibility.
	 */
	private boolean timeVisible = false;
	/**
	 * Created on the thread that constructs the activity; task listeners post their dialog work
	 * through it.
	 */
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Row index from the AutoPlayTrack extra on a fresh start, -1 when none; it takes precedence
	 * over autoPlayPending.
	 */
	private int autoPlayTrack = -1;
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected( final ComponentName p_name, final IBinder p_ibinder ) {
			// The binder must be a ServiceBinder; the service is read through its reference, which
			// may already be empty, so audioService is checked below.
			ServiceBinder sb = (ServiceBinder) p_ibinder;
			audioService = (AudioService) sb.serviceReference.get();
			serviceBound = true;
			updatePlayerUi();
			// A player already paused on this list gets the flashing time back.
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}

			if (playlist == null || audioService == null) {
				return;
			}
			// A player with no list or an empty one receives this list without auto play. A player
			// already on the same list keeps its instance, which this activity and the adapter
			// then share so the current index agrees; a player on another list is left alone.
			Playlist newPlaylist = audioService.getPlaylist();
			if (newPlaylist == null || newPlaylist.size() == 0) {
				audioService.setPlaylist( playlist );
				audioService.playerType = 3;
				audioService.setAutoPlay( false );
			} else {
				if (playlist.isSamePlaylist( newPlaylist )) {
					playlist = newPlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay( false );
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist( newPlaylist );
					}
				}
			}
			// Auto play starts only when the player is stopped, or paused on a different list, so
			// a track already playing this list is not restarted. Example: autoPlayTrack 2 with a
			// stopped player plays row 2; in every case the request is then consumed.
			boolean canAutoPlay = audioService.isStopped() ||
					(audioService.isPaused() && !playlist.isSamePlaylist( audioService.getPlaylist() ));
			if (autoPlayTrack >= 0) {
				if (canAutoPlay) {
					playTrack( autoPlayTrack );
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				if (canAutoPlay) {
					playTrack( 0 );
				}
				autoPlayPending = false;
			}
		}

		@Override
		public final void onServiceDisconnected( final ComponentName p_name ) {
			// Only the flag is cleared; audioService keeps its reference.
			serviceBound = false;
		}
	};
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * On connect it selects the shared cache file first, then hands this activity's own cache file
	 * name to mergeAndDeleteCache. Disconnecting clears the bound flag and the loader.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected( final ComponentName p_name, final IBinder p_ibinder ) {
			ServiceBinder sb = (ServiceBinder) p_ibinder;
			cacheService = (AudioCacheService) sb.serviceReference.get();
			cacheBound = true;
			cacheService.selectFile( "audio_cache.dat" );
			cacheService.mergeAndDeleteCache( "Radio99668_cache.dat" );

		}

		@Override
		public final void onServiceDisconnected( final ComponentName p_name ) {
			cacheBound = false;
			trackInfoLoader = null;
		}
	};
	/**
	 * Each tick sets the time text's visibility from timeVisible and then flips it, so the text
	 * alternates between shown and hidden.
	 */
	private BlinkTimer blinker = new BlinkTimer( new Runnable() {

		@Override
		public final void run() {
			if (timeText != null) {
				timeText.setVisibility( timeVisible ? View.VISIBLE : View.INVISIBLE );
				timeVisible = !timeVisible;
			}
		}
	} );
	/**
	 * Polls the player's position, updates the seek bar and time text, and reposts itself every
	 * 1000 ms while the player plays; once playback stops it is not reposted.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getPosition();
					// A position of -1 shows 0:00.
					if (pos != -1) {
						seekBar.setProgress( pos );
						setTimeText( TimeFormatter.format( pos ) );
					} else {
						seekBar.setProgress( pos );
						setTimeText( "0:00" );
					}
					if (audioService.isPlaying()) {
						// Posted on the seek bar, or on the time text below when there is no seek
						// bar.
						seekBar.postDelayed( progressUpdater, 1000L );
					}
				} else {
					int pos = audioService.getPosition();
					if (pos != -1) {
						setTimeText( TimeFormatter.format( pos ) );
					} else {
						setTimeText( "0:00" );
					}
					if (audioService.isPlaying()) {
						timeText.postDelayed( progressUpdater, 1000L );
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for an item: the title, then album, artist and detail in parentheses
	 * (whichever are non-empty), then the URI for streamable items. Example: title "News" and
	 * artist "Ann" with no album or detail give "News (Ann)". Without a title only the URI is
	 * used, and a null item gives an empty string. Non-empty text is wrapped in the listening_to
	 * resource; empty text stays empty.
	 */
	private String getNowPlayingText( final AudioItem p_item ) {
		StringBuilder sb = new StringBuilder();
		String playing = p_item == null ? "" : p_item.title;
		if (playing != null && playing.length() > 0) {
			String album = p_item.album;
			String artist = p_item.artist;
			String detail = p_item.year;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasDetail = detail != null && detail.length() > 0;
			if (hasAlbum || hasArtist || hasDetail) {
				sb.append( playing ).append( " (" );
				if (hasAlbum) {
					sb.append( album );
					if (hasArtist) {
						sb.append( ", " ).append( artist );
					}
					if (hasDetail) {
						sb.append( ", " ).append( detail );
					}
				} else {
					if (hasArtist) {
						sb.append( artist );
						if (hasDetail) {
							sb.append( ", " ).append( detail );
						}
					} else {
						if (hasDetail) {
							sb.append( detail );
						}
					}
				}
				sb.append( ")" );
			} else {
				sb.append( playing );
			}
			if (p_item.hasShareableUri()) {
				if (sb.length() > 0) {
					sb.append( " " );
				}
				sb.append( p_item.uri );
			}
		} else if (p_item != null) {
			String uri = p_item.uri;
			if (uri != null && uri.length() > 0) {
				sb.append( p_item.uri );
			}
		}
		return sb.length() == 0 ? "" : getString( R.string.listening_to, sb.toString() );
	}

	/**
	 * Records the request, then checks WRITE_EXTERNAL_STORAGE, where 0 means granted. When it is
	 * missing, either a rationale dialog or a direct request follows, and the answer reaches
	 * onRequestPermissionsResult with the same code. When it is already granted the ringtone is
	 * set at once and the pending request cleared.
	 */
	private void requestRingtonePermission( final int p_requestCode, final int p_trackIndex ) {
		permissionRequestCode = p_requestCode;
		permissionTrackIndex = p_trackIndex;
		if (ContextCompat
				.checkSelfPermission( this, "android.permission.WRITE_EXTERNAL_STORAGE" ) != 0) {
			if (ActivityCompat
					.shouldShowRequestPermissionRationale( this, "android.permission.WRITE_EXTERNAL_STORAGE" )) {
				showPermissionDialog( getString( R.string.file_save_permission_request ),
						new DialogInterface.OnClickListener() {

					@Override
					public final void onClick( final DialogInterface p_dialog, final int p_which ) {
						switch (p_which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored code because the listener runs after this method
								// has returned.
								ActivityCompat.requestPermissions( Radio99668.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode );
								break;

							case DialogInterface.BUTTON_NEGATIVE:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;

							default:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel( final DialogInterface p_dialog ) {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				} );
			} else {
				ActivityCompat
						.requestPermissions( this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, p_requestCode );
			}
		} else {
			// Request code 3 maps to ringtone type 4, since getRingtoneTypeName rejects type 3.
			switch (p_requestCode) {
				case 1:
					setAsRingtone( p_trackIndex, 1 );
					break;

				case 2:
					setAsRingtone( p_trackIndex, 2 );
					break;

				case 3:
					setAsRingtone( p_trackIndex, 4 );
			}
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	/**
	 * Asks the manager to load the JSON playlist file if it is no older than the given age; the
	 * answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylistFromManager( final long p_maxAgeMilliseconds ) {
		Intent intent = new Intent( "com.ixlevan.usanews.Radio99668.PlaylistManager.action.LOAD", null, this, Radio99668_PlaylistManager.class );
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99668_playlist.json");
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.MAX_AGE_MILLISECS", p_maxAgeMilliseconds);
		startService( intent );
	}

	/**
	 * Called when an info task finishes. It clears the load state at once, then on the handler
	 * removes the progress dialog, fills the track info fields and shows dialog 2. Listener
	 * statistics appear only for a TrackInfo2 other than TrackInfo2.empty(); artist, album and
	 * year are always cleared.
	 */
	void showTrackInfo( final AudioItem p_item, final TrackInfo2 p_trackInfo ) {
		loadTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post( new Runnable() {
				@Override
				public final void run() {
					removeDialog( 3 );
					StringBuilder sb = new StringBuilder();
					String desc;
					if (p_trackInfo != null && p_trackInfo != TrackInfo2.empty()) {
						String nl = System.getProperty("line.separator");
						desc = p_trackInfo.getDescription();
						if (desc.length() > 0) {
							// A non-empty description is appended to the title after a blank line.
							trackInfoTitle = p_item.title + nl + nl + desc;
						} else {
							trackInfoTitle = p_item.title;
						}
						// A non-zero status counts as online.
						sb.append( getString( p_trackInfo.status != 0? R.string.metadata_status_online: R.string.metadata_status_offline ) )
								.append( nl )
								.append( getString( R.string.metadata_current_listeners, p_trackInfo.currentListeners, p_trackInfo.uniqueListeners ) )
								.append( nl )
								.append( getString( R.string.metadata_peak_listeners, p_trackInfo.peakListeners ) )
								.append( nl )
								.append( getString( R.string.metadata_max_listeners, p_trackInfo.maxListeners ) )
								.append( nl )
								.append( getString( R.string.metadata_bitrate, p_trackInfo.bitrate ) );
					} else {
						trackInfoTitle = p_item.title;
					}
					trackInfoShoutcast = sb.toString();
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = p_item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// The dialog is created once; onPrepareDialog refills it from the fields above
					// each time it is shown.
					showDialog( 2 );
					isNewTrackHtml(p_item.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to this list and to the player's list, which may be the same object, and
	 * stores it under PLAYLIST_MODE, the key getPlaylistMode reads first.
	 */
	private void setShuffleMode( final Playlist.ShuffleMode p_shuffleMode, final String p_message ) {
		if (playlist != null) {
			playlist.shuffleMode = p_shuffleMode;
		}
		Playlist newPlaylist = audioService != null? audioService.getPlaylist(): null;
		if (newPlaylist != null) {
			newPlaylist.shuffleMode = p_shuffleMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString( "PLAYLIST_MODE", p_shuffleMode.name() );
				editor.commit();
			}
		}
		if (p_message != null && p_message.length() > 0) {
			showToast( p_message );
		}
	}

	/**
	 * Applies the mode to the player and this list and stores it under REPEAT_MODE; a playlist
	 * load resets repeat to OFF.
	 */
	private void setRepeatMode( final Playlist.RepeatMode p_repeatMode, final String p_message ) {
		if (audioService != null) {
			audioService.setRepeatMode( p_repeatMode );
		}
		if (playlist != null) {
			playlist.repeatMode = p_repeatMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString( "REPEAT_MODE", p_repeatMode.name() );
				editor.commit();
			}
		}
		if (p_message != null && p_message.length() > 0) {
			showToast( p_message );
		}
	}

	// Hands the new playlist to the player, keeping the player's current track when it plays the same list.
	private void mergeServicePlaylist( final Playlist p_newPlaylist ) {
		if (audioService != null && p_newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				// When the player already holds this very object, the index is left as is and only
				// the state is copied.
				if (!audioPlaylist.equals( (Object) playlist )) {
					// A player on another list is left untouched; setPlaylist is not called.
					if (!audioPlaylist.isSamePlaylist( p_newPlaylist )) {
						return;
					}
					// The player's index is trusted only when its item at that index is the one
					// playing; otherwise the playing item is looked up in the new list, first as
					// an item and then by URI. Example: the player is on the item at row 4 and the
					// new list adds a row at the top, so the item is found at row 5.
					int index = audioPlaylist.getCurrentIndex();
					if (index == -1 ||
							!AudioItem.areSame( audioPlaylist.getItem( index ), audioService.getCurrentItem() )) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = p_newPlaylist.indexOf( currentItem );
							if (index == -1) {
								index = p_newPlaylist.indexOfUri( currentItem.uri );
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the new list's own current index.
					if (p_newPlaylist.isValidIndex( index )) {
						p_newPlaylist.setCurrentIndex( index );
					}
				}
				// Copied so saveListPosition records the player's state with the list.
				p_newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist( p_newPlaylist );
			audioService.playerType = 3;
		}
	}

	/**
	 * Resolves the name to a path through the cache service; false without a cache service or for
	 * a null or empty name.
	 */
	boolean isCachedFile( final String p_fileName ) {
		if (cacheService != null) {
			if (p_fileName != null && p_fileName.length() > 0) {
				String f = cacheService.getFilePath( p_fileName );
				File file = new File( f );
				return file.exists();
			}
		}
		return false;
	}

	/**
	 * Both buttons share one listener, which switches on the button that was pressed.
	 */
	private void showPermissionDialog( final String p_message, final DialogInterface.OnClickListener p_listener,
	                                   final DialogInterface.OnCancelListener p_cancelListener ) {
		( new AlertDialog.Builder( this ) )
				.setMessage( p_message )
				.setPositiveButton( android.R.string.ok, p_listener )
				.setNegativeButton( android.R.string.cancel, p_listener )
				.setOnCancelListener( p_cancelListener )
				.create()
				.show();
	}

	/**
	 * Exactly one of play and pause is visible: pause only when play was pressed and the player
	 * holds this list.
	 */
	private void updatePlayPauseButtons( final boolean p_playPressed ) {
		boolean b = p_playPressed && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById( R.id.play );
		}
		if (playButton != null) {
			playButton.setVisibility( b ? View.GONE: View.VISIBLE );
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById( R.id.pause );
		}
		if (pauseButton != null) {
			pauseButton.setVisibility( b ? View.VISIBLE: View.GONE );
		}
	}

	/**
	 * True only for a non-null value that differs from lastTrackHtml.
	 */
	private boolean isNewTrackHtml( final String p_html ) {
		return p_html != null && !p_html.equals( lastTrackHtml );
	}

	/**
	 * Explains the need, then opens the system write-settings screen for this package with request
	 * code 50; onActivityResult resumes the ringtone flow when the permission was given.
	 */
	private void requestWriteSettingsPermission( final int p_requestCode, final int p_trackIndex ) {
		permissionRequestCode = p_requestCode;
		permissionTrackIndex = p_trackIndex;
		showPermissionDialog( getString( R.string.write_settings_permission_request ),
				new DialogInterface.OnClickListener() {

			@Override
			public final void onClick( final DialogInterface p_dialog, final int p_which ) {
				switch (p_which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent( "android.settings.action.MANAGE_WRITE_SETTINGS" );
						Uri uri = Uri.parse( "package:com.ixlevan.usanews" );
						intent.setData( uri );
						Radio99668.this.startActivityForResult( intent, 50 );
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
						break;

					default:
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {

			@Override
			public final void onCancel( final DialogInterface p_dialog ) {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		} );
	}

	/**
	 * One Toast is reused, so a new message replaces the one on screen; empty text shows nothing.
	 */
	private void showToast( final String p_text ) {
		if (p_text != null && p_text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			}
			if (toast != null) {
				toast.setText( p_text );
				toast.show();
			}
		}
	}

	/**
	 * -1 means take the primary colour from the toolbar theme attribute; when that attribute is
	 * missing, tintColor keeps its previous value. The tint then colours the play, pause and stop
	 * icons and the title and time text.
	 */
	private void applyToolbarTheme( int p_color ) {
		if (p_color == -1) {
			int tt = ThemeUtils.resolveThemeAttr( this, R.attr.toolbar_theme );
			if (tt != 0) {
				p_color = ThemeUtils.getPrimaryColor( this, tt );
				tintColor = p_color;
			}
		} else {
			tintColor = p_color;
		}

		secondaryTintColor = tintColor;
		int swatch = ThemeUtils.resolveThemeAttr( this, R.attr.toolbar_theme );
		if (swatch != 0) {
			secondaryTintColor = ThemeUtils.getAccentColor( this, swatch, tintColor );
		}
		ImageView iv = (ImageView) findViewById( R.id.play );
		if (iv != null) {
			iv.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
		}
		iv = (ImageView) findViewById( R.id.pause );
		if (iv != null) {
			iv.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
		}
		TextView textView = (TextView) findViewById( R.id.track_title );
		if (textView != null) {
			textView.setTextColor( tintColor );
		}
		textView = (TextView) findViewById( R.id.time_current );
		if (textView != null) {
			textView.setTextColor( tintColor );
		}
		iv = (ImageView) findViewById( R.id.stop );
		if (iv != null) {
			iv.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid and
	 * the item is not a live stream, each failure showing its own toast. Then it hands the item,
	 * folder and type to SetRingtoneService, whose result broadcast goes to SetRingtoneReceiver.
	 */
	private void setAsRingtone( final int p_trackIndex, final int p_ringtoneType ) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist != null && playlist.isValidIndex( p_trackIndex )
						? playlist.getItem( p_trackIndex )
						: null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						String ringtoneType = getRingtoneTypeName( p_ringtoneType );
						String message = getString( R.string.unable_to_set_live_stream, ringtoneType );
						Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
					} else {
						// Only type 1, the ringtone, needs a phone radio; notification and alarm
						// sounds do not.
						if (hasTelephony() || p_ringtoneType != 1) {
							Intent intent = new Intent( this, SetRingtoneService.class );
							intent.putExtra( "com.ixlevan.usanews.SetRingtoneService.AUDIO_ITEM", item );
							intent.putExtra( "com.ixlevan.usanews.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
							intent.putExtra( "com.ixlevan.usanews.SetRingtoneService.RINGTONE_TYPE", p_ringtoneType );
							startService( intent );
						} else {
							Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
						}
					}
				} else {
					Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
				}
			} else {
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		} else {
			String ringtoneType = getRingtoneTypeName( p_ringtoneType );
			String message = getString( R.string.unable_to_set_no_external_storage, ringtoneType );
			Toast.makeText( this, message, Toast.LENGTH_LONG ).show();
		}
	}

	private void setTimeText( final String p_text ) {
		if (timeText == null) {
			timeText = (TextView) findViewById( R.id.time_current );
		}
		if (timeText != null) {
			timeText.setText( p_text );
		}
	}

	/**
	 * Selects the row, gives the player this list and sends a play intent with the row index.
	 * titleText is cleared so updatePlayerUi reloads the title from the service. Needs
	 * recyclerView and its adapter to fetch the item; without an item or a player nothing is sent.
	 */
	private void playTrack( final int p_trackIndex ) {
		if (playlist != null) {
			playlist.setCurrentIndex( p_trackIndex );
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null? (AudioItem) adapter.getItem( p_trackIndex ): null;
		if (item != null && audioService != null) {
			audioService.setPlaylist( playlist );
			audioService.playerType = 3;
			audioService.setAutoPlay( false );
			Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
			intent.putExtra( "com.ixlevan.usanews.extra.TRACK_INDEX", p_trackIndex );
			startService( intent );
			titleText = null;
			if (!serviceBound) {
				serviceBinding = true;
				// Binds with flag 1 (BIND_AUTO_CREATE) when not yet bound, so onServiceConnected
				// runs for the started service.
				bindService( intent, playerConnection, 1 );
			} else {
				updatePlayerUi();
			}
		}
	}

	private void setTrackTitle( final String p_text ) {
		statusText = p_text;
		if (titleText == null) {
			titleText = (TextView) findViewById( R.id.track_title );
		}
		if (titleText != null) {
			titleText.setText( p_text );
		}
	}

	/**
	 * Only types 1, 2 and 4 have names; 3 and any other value throw IllegalArgumentException, so
	 * callers turn the alarm action 3 into type 4.
	 */
	private String getRingtoneTypeName( final int p_ringtoneType ) {
		int nameRes;
		switch (p_ringtoneType) {
			case 1:
				nameRes = R.string.ringtone;
				break;

			case 2:
				nameRes = R.string.notification_sound;
				break;

			case 3:
			default:
				throw new IllegalArgumentException( "Invalid type: " + p_ringtoneType );

			case 4:
				nameRes = R.string.alarm_sound;
		}
		return getString( nameRes );
	}

	private static String getEventPrefix() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Publishes a playlist built from the expander as the manager's current one, then asks the
	 * manager to expand the four track resource arrays and save the result to the JSON file. The
	 * answer arrives as PLAYLIST_EXPANDED or ERROR, and the refresh spinner runs meanwhile.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent( "com.ixlevan.usanews.Radio99668.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio99668_PlaylistManager.class );
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
		expander.folder = "Radio99668/radio_playlist_13";
		expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		expander.shuffleMode = getPlaylistMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio99668_PlaylistManager.setCurrentPlaylist( expander.build() );
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILES_RES_ID", R.array.Radio99668_track_files);
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio99668_track_titles);
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio99668_track_descriptions);
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio99668_track_types);
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99668_playlist.json");
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshItem();
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, restores the
	 * saved scroll position, then consumes a pending auto play under the same rule as
	 * onServiceConnected.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter playlistAdapter = new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_radio99668);
			recyclerView.setAdapter( playlistAdapter );
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist( playlist );
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean sameList = playlist.isSamePlaylist( audioService.getPlaylist() );
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack( autoPlayTrack );
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else {
				if (autoPlayPending) {
					boolean sameList = playlist.isSamePlaylist( audioService.getPlaylist() );
					if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
						playTrack( 0 );
					}
					autoPlayPending = false;
				}
			}
		}
	}

	private SharedPreferences getPrefs() {
		// Mode 0 is MODE_PRIVATE.
		return getSharedPreferences( "com.ixlevan.usanews.AudioActivity", 0);
	}

	/**
	 * The stored PLAYLIST_MODE wins, then this list's mode, then the player's, else SEQUENTIAL. A
	 * stored name that is not a ShuffleMode constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode result = null;
		String storedMode = getPrefs().getString( "PLAYLIST_MODE", null );
		if (storedMode != null) {
			result = Playlist.ShuffleMode.valueOf( storedMode );
		}
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	private void restoreListPosition() {
		// Uses the activity's own preferences, separate from getPrefs; a missing entry scrolls to
		// row 0.
		SharedPreferences prefs = getPreferences( 0 );
		if (prefs != null) {
			int scrollTo = prefs.getInt( "listIndex", 0 );
			if (listLayoutManager != null) {
				listLayoutManager.scrollToPosition( scrollTo );
			}
		}
	}

	private void saveListPosition() {
		int previousIndex;
		if (listLayoutManager != null) {
			// -1 means no row is fully visible, which is saved as row 0.
			previousIndex = listLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (previousIndex == -1) {
				previousIndex = 0;
			}
			SharedPreferences prefs = getPreferences( 0 );
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt( "listIndex", previousIndex );
					if (playlist != null) {
						// The player state and current index are saved only when a playlist
						// exists.
						editor.putString( "playerState", playlist.playerState.name() );
						editor.putInt( "currentTrack", playlist.getCurrentIndex() );
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() );
	}

	/**
	 * Before API 23 there is no runtime write-settings check, so it is treated as allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite( this );
		} else {
			return true;
		}
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService( "phone" );
		if (tm != null) {
			// 0 is PHONE_TYPE_NONE; without a TelephonyManager the device is assumed to have
			// telephony.
			return tm.getPhoneType() != 0;
		}
		return true;
	}

	private static boolean isExternalStorageMounted() {
		return "mounted".equals( Environment.getExternalStorageState() );
	}

	/**
	 * With no menu yet the request is remembered, and onCreateOptionsMenu calls this again once
	 * the item exists.
	 */
	private void showRefreshItem() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	/**
	 * The flag is cleared even when there is no item, so a later menu build does not start the
	 * spinner.
	 */
	private void hideRefreshItem() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshInProgress = false;
	}

	/**
	 * Acts only while the player holds this list. The title is reloaded only after titleText was
	 * cleared, the time shows the position or 0:00, and one progress poll is scheduled while
	 * playing.
	 */
	private void updatePlayerUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			int pos;
			if (audioService.hasCurrentTrack()) {
				if (titleText == null) {
					setTrackTitle( audioService.getNowPlayingText() );
				}
				pos = audioService.getPosition();
				setTimeText( pos != -1? TimeFormatter.format( pos ): "0:00" );
				if (audioService.isPlaying() && timeText != null) {
					timeText.postDelayed( progressUpdater, 1000 );
				}
			} else {
				setTimeText( "0:00" );
			}
			updatePlayPauseButtons( audioService.isPlaying() );
		}
	}

	/**
	 * Publishes this playlist as the manager's current one before starting the SAVE request for
	 * the JSON file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent( "com.ixlevan.usanews.Radio99668.PlaylistManager.action.SAVE", null, this, Radio99668_PlaylistManager.class );
		intent.putExtra("com.ixlevan.usanews.PlaylistManager.extra.FILENAME", "Radio99668_playlist.json");
		Radio99668_PlaylistManager.setCurrentPlaylist( playlist );
		startService( intent );
	}

	@Override
	public final void onItemClick( final int p_position ) {
		// Negative positions, such as RecyclerView's -1 for no position, are ignored.
		if (p_position < 0) {
			return;
		}
		playTrack( p_position );
		getEventPrefix();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id carries the action and the item id the row, which onContextItemSelected
	 * decodes. The info entry appears only when the row has an item; the ringtone entry also needs
	 * telephony.
	 */
	@Override
	public final void onCreateItemContextMenu( final ContextMenu p_menu, final int p_position ) {
		if (playlist == null || !playlist.isValidIndex( p_position )) {
			return;
		}
		AudioItem item = playlist.getItem( p_position );
		if (item != null) {
			p_menu.setHeaderTitle( item.title );
			p_menu.add( 6, p_position, 0, R.string.audio_context_menu_track_info );
		} else {
			p_menu.setHeaderTitle( R.string.audio_context_menu_title );
		}
		if (ringtoneAllowed && hasTelephony()) {
			p_menu.add( 1, p_position, 0, R.string.audio_context_menu_ringtone );
		}
		if (notificationAllowed) {
			p_menu.add( 2, p_position, 0, R.string.audio_context_menu_notification_sound );
		}
		if (alarmAllowed) {
			p_menu.add( 3, p_position, 0, R.string.audio_context_menu_alarm_sound );
		}
		if (shareAllowed) {
			p_menu.add( 4, p_position, 0, R.string.audio_context_menu_share );
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString( R.string.Radio99668_activity_title );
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
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return helper.isParentReachable( this, "material" );
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult( final int p_requestCode, final int p_resultCode, final Intent p_data ) {
		// Request 50 is the return from the system write-settings screen: with the permission
		// granted and a request pending, the flow continues to the storage permission; otherwise
		// the pending request is dropped.
		switch (p_requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
						requestRingtonePermission( permissionRequestCode, permissionTrackIndex );
					}
				} else {
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
				}

		}
		super.onActivityResult( p_requestCode, p_resultCode, p_data );
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick( final View p_view ) {
		if (p_view == null) {
			return;
		}
		int id = p_view.getId();
		// Play sends the player this list's current index, or 0 without a playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist( playlist );
				audioService.playerType = 3;
				Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
				intent.putExtra( "com.ixlevan.usanews.extra.TRACK_INDEX", playlist != null? playlist.getCurrentIndex(): 0 );
				intent.putExtra( "com.ixlevan.usanews.extra.PLAYER_TYPE", 3 );
				startService( intent );
				getEventPrefix();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
				startService( intent );
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
				startService( intent );
			}
		} else if (id == R.id.prev) {
			// Prev and next go through the player when it holds this list; otherwise they only
			// move this list's selection and redraw the rows.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() );
				startService( intent );
			} else if (playlist != null) {
				playlist.moveToPrevious();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
				startService( intent );
			} else if (playlist != null) {
				playlist.moveToNext( Playlist.AdvanceReason.MANUAL );
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL turns shuffle
			// off.
			Playlist.ShuffleMode shuffleMode = getPlaylistMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
			} else {
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a null mode counts as OFF.
			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
			if (playlist != null && playlist.repeatMode != null) {
				repeatMode = playlist.repeatMode;
			}
			switch (repeatMode) {
				case OFF:
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
					break;

				case ALL_TRACKS:
					setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
					break;

				case ONE_TRACK:
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
			}
		}
	}

	@Override
	public boolean onContextItemSelected( final MenuItem p_item ) {
		// The item id is the row; -1 carries no row and goes to the superclass.
		int position = p_item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected( p_item );
		}
		boolean result = true;
		int groupId = p_item.getGroupId();
		switch (groupId) {
			// Groups 1 to 3 need write-settings access first, then the storage permission, and
			// each is ignored when its action is not allowed.
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission( 1, position );
					} else {
						requestWriteSettingsPermission( 1, position );
					}
				}
				break;

			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission( 2, position );
					} else {
						requestWriteSettingsPermission( 2, position );
					}
				}
				break;

			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestRingtonePermission( 3, position );
					} else {
						requestWriteSettingsPermission( 3, position );
					}
				}
				break;

			case 4:
				if (shareAllowed) {
					Intent viewIntent = null;
					AudioItem item = playlist != null? playlist.getItem( position ): null;
					if (item != null) {
						String who = getNowPlayingText( item );
						// An item without title or URI falls back to the app name.
						if (who.length() == 0) {
							who = getString( R.string.listening_to, AppUtils.getAppName( this, iconResId ) );
						}
						viewIntent = new Intent( "android.intent.action.SEND" );
						viewIntent.setType("text/plain");
						viewIntent.putExtra("android.intent.extra.TEXT", who);
					} else if (playlist != null) {
						Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
					} else {
						Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
					}
					if (viewIntent != null) {
						startActivity( viewIntent );
					}
				}
				break;

			case 6:
				if (playlist != null) {
					AudioItem item = playlist.getItem( position );
					if (item != null) {
						pendingTrack = item;
						showDialog( 3 );
					}
				}
				break;

			// Download then play: a play intent for this row, carrying a pending load intent for
			// the manager, is wrapped in a PendingIntent and queued with the download through the
			// bound cache service or a DOWNLOAD intent. Each PendingIntent gets its own
			// RequestCodes.next() code so one does not replace the other.
			case 11:
				if (playlist != null) {
					AudioItem item = playlist.getItem( position );
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = item.title;
						Intent intent = new Intent( "com.ixlevan.usanews.audio.action.PLAY",
								null, this, AudioService.class );
						intent.putExtra( "com.ixlevan.usanews.extra.TRACK_INDEX", position );
						intent.putExtra( "com.ixlevan.usanews.extra.PLAYER_TYPE", 3 );
						if (currentPlaylist != null) {
							intent.putExtra( "com.ixlevan.usanews.extra.PLAYLIST_ID", currentPlaylist.id );
						}
						intent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_MANAGER_PREFIX", Radio99668_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							intent.putExtra( "com.ixlevan.usanews.extra.TITLE", title );
						}
						Intent loadIntent = Radio99668_PlaylistManager.createLoadIntent(this, "Radio99668_playlist.json");
						PendingIntent loadPI = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
						intent.putExtra("com.ixlevan.usanews.extra.PLAYLIST_LOAD_INTENT", loadPI);
						PendingIntent playPendingIntent = PendingIntent.getService( this, requestCode, intent, 0 );
						if (playPendingIntent != null) {
							if (cacheService != null) {
								cacheService.queueDownload( item.uri, false, true, playPendingIntent );
							} else {
								intent = new Intent( "com.ixlevan.usanews.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class );
								intent.putExtra( "com.ixlevan.usanews.extra.FROM_URI", item.uri );
								intent.putExtra( "com.ixlevan.usanews.extra.AUTOPLAY", true );
								intent.putExtra( "com.ixlevan.usanews.extra.AUTOPLAY_INTENT", playPendingIntent );
								startService( intent );
							}
							getEventPrefix();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
						}
					}
				}
				break;

			// Starts a download without playing, through the bound cache service or a DOWNLOAD
			// intent.
			case 12:
				if (playlist != null) {
					AudioItem item = playlist.getItem( position );
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						if (cacheService == null) {
							Intent intent = new Intent( "com.ixlevan.usanews.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class );
							intent.putExtra( "com.ixlevan.usanews.extra.FROM_URI", item.uri );
							intent.putExtra( "com.ixlevan.usanews.extra.AUTOPLAY", false );
							startService( intent );
						} else {
							cacheService.downloadFile( item.uri );
						}
					}
				}
				break;

			// Cancelling a download needs a bound cache service.
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem item = playlist.getItem( position );
					if (item != null) {
						cacheService.cancelDownload( item.uri );
					}
				}
				break;

			case 14:
			case 15:
				playTrack( position );
				getEventPrefix();
				getActivityTitleForAnalytics();
				break;

			// Acts only when the row is the player's current track in this list.
			case 16:
				if (audioService != null &&
						playlist != null &&
						playlist.isSamePlaylist( audioService.getPlaylist() ) &&
						playlist.isCurrentIndex( position )) {
					audioService.playerType = 3;
					audioService.setAutoPlay( false );
					Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
					startService( intent );
				}
				break;

			case 17:
				if (audioService != null &&
						playlist != null &&
						playlist.isSamePlaylist( audioService.getPlaylist() ) &&
						playlist.isCurrentIndex( position )) {
					audioService.playerType = 3;
					audioService.setAutoPlay( false );
					Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
					startService( intent );
				}
				break;

			// Resets the row's saved progress to 0, stopping playback first when the row is
			// playing in this list; the list is redrawn only when something changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean refresh = false;
					if (playlist.isSamePlaylist( audioService.getPlaylist() ) &&
							playlist.isCurrentIndex( position )) {
						audioService.playerType = 3;
						audioService.setAutoPlay( false );
						audioService.stopPlayback();
						if (cacheService != null) {
							cacheService.setProgress( playlist.getUri( position ), 0 );
						}
						refresh = true;
					} else {
						if (cacheService != null) {
							cacheService.setProgress( playlist.getUri( position ), 0 );
							refresh = true;
						}
					}
					if (refresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Deletes the row's cached file through the bound service or a DELETE intent.
			case 19:
				if (playlist != null) {
					AudioItem item = playlist.getItem( position );
					if (item != null) {
						if (cacheService == null) {
							Intent intent = new Intent( "com.ixlevan.usanews.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class );
							intent.putExtra( "com.ixlevan.usanews.extra.FROM_URI", item.uri );
							startService( intent );
						} else {
							cacheService.deleteFile( item.uri );
						}
					}
				}
				break;

			default:
				result = super.onContextItemSelected( p_item );
		}
		return result;
	}

	/**
	 * Inflates the radio controls, wires the buttons and recycler view, restores the saved dialog
	 * and refresh state, then loads or builds the playlist.
	 */
	@Override
	public void onCreate( final Bundle p_savedInstanceState ) {
		super.onCreate( p_savedInstanceState );
		localBroadcastManager = LocalBroadcastManager.getInstance( this );
		setToolbarTitle( R.string.Radio99668_activity_title );
		ViewStub musicControls = (ViewStub) findViewById( R.id.music_controls );
		if (musicControls != null) {
			musicControls.setLayoutResource( R.layout.radio_controls );
			// -1 is View.NO_ID, so the inflated layout keeps its own id.
			musicControls.setInflatedId( -1 );
			View v = musicControls.inflate();
			if (v == null) {
				musicControls.setVisibility( View.GONE );
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById( R.id.play );
		}
		if (playButton != null) {
			playButton.setOnClickListener( this );
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById( R.id.pause );
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener( this );
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById( R.id.stop );
		}
		if (stopButton != null) {
			stopButton.setOnClickListener( this );
		}
		// R.id.recycler must exist in the layout; the recycler view is used without a null check.
		this.recyclerView = ((RecyclerView) findViewById( R.id.recycler ));
		this.recyclerView.setHasFixedSize( true );
		this.listLayoutManager = new LinearLayoutManager( this );
		this.recyclerView.setLayoutManager( this.listLayoutManager );
		if (iconResId == -1) {
			iconResId = AppUtils.getAppNameResId( this );
		}
		boolean isRotation = false;
		if (p_savedInstanceState != null) {
			showingTrackInfo = p_savedInstanceState.getBoolean( "ShowingTrackInfo" );
			lastTrackHtml = p_savedInstanceState.getString( "LastBad7Html" );
			pendingTrack = (AudioItem) p_savedInstanceState.getParcelable( "GettingTrackInfo" );
			// A fetch still running at save time marks the restart as a rotation.
			if (pendingTrack != null) {
				isRotation = true;
			}
			trackInfoTitle = p_savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = p_savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = p_savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = p_savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = p_savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = p_savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = p_savedInstanceState.getInt( "TrackInfoScrollY", 0 );
			statusText = p_savedInstanceState.getString( "StatusText" );
			if (statusText != null) {
				setTrackTitle( statusText );
			}
			refreshInProgress = p_savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			needRefreshAction = p_savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = p_savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}

		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// The AutoPlayTrack extra is read only on a fresh start, so recreating the activity
			// does not replay it.
			if (p_savedInstanceState == null) {
				autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
			}
			fromNotification = intent.getBooleanExtra( "fromNotification", false );
		}
		autoPlayPending = p_savedInstanceState == null && !fromNotification;
		// With no load running, an expandable list is loaded with a max age of 0 when the info
		// dialog was open or a fetch was running, else 86400000 ms (24 hours); a plain list is
		// built at once from the resource arrays.
		if (!Radio99668_PlaylistManager.isLoading( this )) {
			playlistExpandable = Playlist.isExpandable( this,
					R.array.Radio99668_track_types, R.array.Radio99668_track_files );
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge = showingTrackInfo || isRotation ? 0: 86400000;
				loadPlaylistFromManager( maxAge );
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
				expander.folder = "Radio99668/radio_playlist_13";
				Playlist.PlaylistExpander builder = expander.addTracks( this,
						R.array.Radio99668_track_files,
						R.array.Radio99668_track_titles,
						R.array.Radio99668_track_descriptions,
						R.array.Radio99668_track_types );
				builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.id = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		} else {
			// A load is already running and its broadcast will deliver the list, so only the
			// refresh flags and spinner are set.
			if (p_savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable( this,
						R.array.Radio99668_track_types, R.array.Radio99668_track_files );
				needRefreshAction = playlistExpandable;
			}
			if (Radio99668_PlaylistManager.isExpanding( this )) {
				showRefreshItem();
			}
		}
		// 3 is AudioManager.STREAM_MUSIC, so the volume keys control music volume.
		setVolumeControlStream( 3 );
		AdHelper.loadAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
		Display display = ((WindowManager) getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// -1 takes the tint from the toolbar theme attribute.
		applyToolbarTheme( -1 );
	}

	/**
	 * Dialog 2 shows track info and clears showingTrackInfo when closed, so it is not shown again
	 * after rotation. Dialog 3 is the indeterminate progress shown while fetching, and cancelling
	 * it cancels the running task.
	 */
	@Override
	protected Dialog onCreateDialog( final int p_id ) {
		Dialog dialog;
		switch (p_id) {
			case 2:
				LayoutInflater factory = LayoutInflater.from( this );
				trackInfoView = factory.inflate( R.layout.audio_track_info, null );
				dialog = new AlertDialog.Builder( this )
						.setTitle( R.string.track_info_dialog_title )
						.setView( trackInfoView )
						.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public final void onClick( final DialogInterface p_dialog, final int p_which ) {
								showingTrackInfo = false;
							}
						} )
						.setOnCancelListener( new DialogInterface.OnCancelListener() {

							@Override
							public final void onCancel( final DialogInterface p_dialog ) {
								showingTrackInfo = false;
							}
						} )
						.create();
				break;

			case 3:
				dialog = new ProgressDialog( this );
				( (ProgressDialog) dialog ).setMessage( getString( R.string.getting_track_info ) );
				( (ProgressDialog) dialog ).setIndeterminate( true );
				( (ProgressDialog) dialog ).setOnCancelListener( new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel( final DialogInterface p_dialog ) {
						if (loadTask != null) {
							loadTask.cancel( true );
							loadTask = null;
							pendingTrack = null;
							Radio99668.this.removeDialog( 3 );
						}
					}
				} );
				break;

			default:
				dialog = super.onCreateDialog( p_id );
		}
		return dialog;
	}

	/**
	 * The share item is pinned to the toolbar or removed; the refresh item is kept only when
	 * needRefreshAction is set, and a spinner requested earlier starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu( final Menu p_menu ) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.radio_list_options_menu, p_menu );
		if (shareMenuVisible) {
			MenuItem menuItem = p_menu.findItem( R.id.share );
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			p_menu.removeItem( R.id.share );
		}
		if (needRefreshAction) {
			refreshItem = p_menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showRefreshItem();
			}
		} else {
			refreshItem = null;
			p_menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu( inflater, p_menu, false );
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
	}

	@Override
	public void onDestroy() {
		// Cancels the running info task and drops the player reference before the superclass tears
		// down.
		if (loadTask != null) {
			loadTask.cancel( true );
			loadTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected( final MenuItem p_item ) {
		boolean handled = false;
		Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
		Playlist.ShuffleMode shuffleMode;
		switch (p_item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
				handled = true;
				break;

			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventPrefix();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode( repeatMode, null );
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode( repeatMode, null );
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode( repeatMode, null );
					handled = true;
				}
				break;

			// The share text is the player's now-playing text unless it is the no_track string,
			// followed by the current item's shareable URI; without a current track it comes from
			// this list's current item, and as a last resort from the app name.
			case R.id.share:
				Intent viewIntent = null;
				String who = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String ct = audioService.getNowPlayingText();
					if (ct != null && ct.length() > 0 && !ct.equals( getString( R.string.no_track ) )) {
						who = getString( R.string.listening_to, ct );
					}
					AudioItem item = audioService.getCurrentItem();
					if (item != null && item.hasShareableUri()) {
						if (who.length() > 0) {
							who = who + " ";
						}
						who = who + item.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem item = playlist.getCurrentItem();
					who = getNowPlayingText( item );
				}
				if (who.length() == 0) {
					who = getString( R.string.listening_to, AppUtils.getAppName( this, iconResId ) );
				}
				viewIntent = new Intent( "android.intent.action.SEND" );
				viewIntent.setType("text/plain");
				viewIntent.putExtra("android.intent.extra.TEXT", who);
				startActivity( viewIntent );
				handled = true;
				break;

			// The shuffle items leave handled false, so super.onOptionsItemSelected also receives
			// them.
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode( shuffleMode, null );
				break;

			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode( shuffleMode, null );
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
					startService( intent );
				}
				handled = true;
				break;

			default:
				handled = false;
		}
		return handled || super.onOptionsItemSelected( p_item );
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the scroll row, player state and current index on every pause.
		saveListPosition();
		stateRetained = false;
	}

	/**
	 * Dialog 2 fills each section and hides its heading, divider and text when empty. Dialog 3
	 * starts the fetch that ends in showTrackInfo: stream info for live streams, asset info for
	 * assets, remote info otherwise.
	 */
	@Override
	protected void onPrepareDialog( final int p_id, final Dialog p_dialog ) {
		super.onPrepareDialog( p_id, p_dialog );
		final ScrollView scrollView;
		View view;
		switch (p_id) {
			case 2:
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						textView.setText(( trackInfoTitle == null || trackInfoTitle.length() <= 0 ) ? getString(R.string.track_has_no_title) : trackInfoTitle);
					}
					View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
					View artistLine = trackInfoView.findViewById( R.id.artist_line );
					textView = (TextView) trackInfoView.findViewById( R.id.artist_text );
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility( View.GONE );
						}
						if (artistLine != null) {
							artistLine.setVisibility( View.GONE );
						}
						if (textView != null) {
							textView.setVisibility( View.GONE );
						}
					}
					view = trackInfoView.findViewById( R.id.album_heading );
					View albumLine = trackInfoView.findViewById( R.id.album_line );
					textView = (TextView) trackInfoView.findViewById( R.id.album_text );
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility( View.GONE );
						}
						if (albumLine != null) {
							albumLine.setVisibility( View.GONE );
						}
						if (textView != null) {
							textView.setVisibility( View.GONE );
						}
					}
					view = trackInfoView.findViewById( R.id.year_heading );
					View yearLine = trackInfoView.findViewById( R.id.year_line );
					textView = (TextView) trackInfoView.findViewById( R.id.year_text );
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility( View.GONE );
						}
						if (yearLine != null) {
							yearLine.setVisibility( View.GONE );
						}
						if (textView != null) {
							textView.setVisibility( View.GONE );
						}
					}
					view = trackInfoView.findViewById( R.id.shoutcast_heading );
					View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
					textView = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) {
							view.setVisibility( View.GONE );
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility( View.GONE );
						}
						if (textView != null) {
							textView.setVisibility( View.GONE );
						}
					}
					view = trackInfoView.findViewById( R.id.description_heading );
					View descriptionLine = trackInfoView.findViewById( R.id.description_line );
					textView = (TextView) trackInfoView.findViewById( R.id.description_text );
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (view != null) {
							view.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// Posted so the saved scroll offset is applied after the dialog lays
							// out its content.
							scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
							if (scrollView != null) {
								scrollView.post( new Runnable() {

									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								} );
							}
						}
					} else {
						if (view != null) {
							view.setVisibility( View.GONE );
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility( View.GONE );
						}
						if (textView != null) {
							textView.setVisibility( View.GONE );
						}
					}
				}
				break;

			case 3:
				final AudioItem item = pendingTrack;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// A URI equal to lastTrackHtml skips the fetch and shows the dialog at
						// once with empty info.
						if (isNewTrackHtml( item.uri )) {
							pendingTrack = item;
							StreamInfoTask.Listener streamInfoListener = new Radio99668StreamInfoListener( this, item );
							StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoListener);
							loadTask = streamInfoTask;
							streamInfoTask.execute(new String[]{item.uri});
						} else {
							showTrackInfo( item, TrackInfo2.empty() );
						}
					} else {
						pendingTrack = item;
						TrackInfoCallback localInfoListener = new Radio99668TrackInfoCallback( this, item );
						AssetFileDescriptor afd = null;
						if (item.isAsset()) {
							AssetInfoTask localTask = new AssetInfoTask( localInfoListener );
							loadTask = localTask;
							try {
								String folder;
								String path;
								String uri;
								uri = item.uri;
								folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals( folder)) {
									// Example: folder Radio99668/radio_playlist_13 and URI
									// track.mp3 give the asset path
									// Radio99668/radio_playlist_13/track.mp3; without a folder the
									// URI alone is used.
									path = folder + "/" + uri;
								} else {
									path = uri;
								}
								afd = getAssets().openFd( path );
								localTask.execute( new AssetFileDescriptor[]{afd});
							} catch (IOException e) {
								// A missing asset clears the load state and posts a runnable that
								// shows the dialog for the item.
								e.printStackTrace();
								loadTask = null;
								pendingTrack = null;
								if (handler != null) {
									handler.post( new Radio99668ShowTrackInfoRunnable( this, item ) );
								}
							}
						} else {
							RemoteInfoTask remoteTask = new RemoteInfoTask( localInfoListener );
							loadTask = remoteTask;
							remoteTask.execute( new String[]{item.uri} );
						}
					}
				} else if (handler != null) {
					// Without a pending item an error runnable is posted.
					handler.post( new Radio99668ErrorRunnable( this ) );
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu( final Menu p_menu ) {
		return super.onPrepareOptionsMenu( p_menu );
	}

	@Override
	public void onRequestPermissionsResult( final int p_requestCode, final String[] p_permissions,
	                                        final int[] p_grantResults ) {
		// A result of 0 is PERMISSION_GRANTED; code 3 sets type 4, the alarm sound, and the
		// pending request is cleared whatever the outcome.
		switch (p_requestCode) {
			case 1:
				if (p_grantResults.length > 0 && p_grantResults[0] == 0) {
					setAsRingtone( permissionTrackIndex, 1 );
				}
				break;

			case 2:
				if (p_grantResults.length > 0 && p_grantResults[0] == 0) {
					setAsRingtone( permissionTrackIndex, 2 );
				}
				break;

			case 3:
				if (p_grantResults.length > 0 && p_grantResults[0] == 0) {
					setAsRingtone( permissionTrackIndex, 4 );
				}
				break;

			default:
				super.onRequestPermissionsResult( p_requestCode, p_permissions, p_grantResults );
		}

		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * Only an expandable list is refreshed: an EXPANDED status expands again, a SAVED one reloads
	 * with a 24-hour max age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (!playlistExpandable) {
			return;
		}
		AdHelper.refresh();
		PlaylistStatus ps = Radio99668_PlaylistManager.getStatus( this );
		if (ps == PlaylistStatus.EXPANDED) {
			expandPlaylist();
		} else {
			if (ps == PlaylistStatus.SAVED) {
				loadPlaylistFromManager( 86400000 );
			}
		}
	}

	@Override
	protected void onRestoreInstanceState( final Bundle p_savedInstanceState ) {
		super.onRestoreInstanceState( p_savedInstanceState );
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		stateRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog scroll offset is read from the live view only while the track info dialog is
	 * open.
	 */
	@Override
	public void onSaveInstanceState( final Bundle p_outState ) {
		super.onSaveInstanceState( p_outState );
		if (pendingTrack != null) {
			p_outState.putParcelable( "GettingTrackInfo", pendingTrack );
		}
		p_outState.putString( "LastBad7Html", lastTrackHtml );
		p_outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById( R.id.scrollview );
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				p_outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}
		p_outState.putString( "TrackInfoTitle", trackInfoTitle );
		p_outState.putString( "TrackInfoAlbum", trackInfoAlbum );
		p_outState.putString( "TrackInfoArtist", trackInfoArtist );
		p_outState.putString( "TrackInfoYear", trackInfoYear );
		p_outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		p_outState.putString( "TrackInfoDescription", trackInfoDescription );
		p_outState.putBoolean( "StartProgressWhenActionReady", refreshInProgress );
		p_outState.putBoolean( "NeedRefreshAction", needRefreshAction );
		p_outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
		p_outState.putString( "StatusText", statusText );
	}

	/**
	 * Binds the player with a START intent unless bound or binding already, registers each of the
	 * three receivers once, then brings the player UI up to date.
	 */
	@Override
	public void onStart() {
		super.onStart();
		IntentFilter filter;
		playerType = PodcastPreferences.getPlayerType( this );
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent( "com.ixlevan.usanews.audio.action.START", null, this, AudioService.class );
			intent.putExtra( "com.ixlevan.usanews.extra.PLAYER_TYPE", 3 );
			bindService( intent, playerConnection, 1 );
		}
		if (audioServiceReceiver == null) {
			filter = new IntentFilter( "com.ixlevan.usanews.broadcast.STATE_CHANGED" );
			filter.addAction( "com.ixlevan.usanews.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.ixlevan.usanews.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.ixlevan.usanews.broadcast.TRACK_CHANGED" );
			filter.addAction( "com.ixlevan.usanews.broadcast.ERROR" );
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver( audioServiceReceiver, filter );
			}
		}
		if (ringtoneReceiver == null) {
			filter = new IntentFilter("com.ixlevan.usanews.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixlevan.usanews.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			filter = new IntentFilter("com.ixlevan.usanews.Radio99668.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.ixlevan.usanews.Radio99668.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.ixlevan.usanews.Radio99668.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.ixlevan.usanews.Radio99668.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.ixlevan.usanews.Radio99668.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		updatePlayerUi();
	}

	/**
	 * Saves an expandable list unless the manager is already saving, cancels the sync task,
	 * unbinds the player and unregisters every receiver; the cached title and seek bar views are
	 * cleared so the next start looks them up again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Radio99668_PlaylistManager.isSaving( this )) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel( true );
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService( playerConnection );
			serviceBound = false;
			serviceBinding = false;
		}
		// onServiceConnected starts the blinker again after the next onStart binds.
		if (blinker != null && timeText != null) {
			blinker.stop();
			timeText.setVisibility( View.VISIBLE );
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver( audioServiceReceiver );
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
		titleText = null;
		seekBar = null;
		hideRefreshItem();
	}

	/**
	 * A primary colour of -1 leaves the controls' background unchanged; the secondary colour goes
	 * to applyToolbarTheme, which also reads -1 as a theme lookup.
	 */
	@Override
	protected void onToolbarSwatchReady( final int p_primaryColor, final int p_secondaryColor ) {
		if (p_primaryColor != -1) {
			toolbarColor = p_primaryColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(p_secondaryColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView( R.layout.audio_main );
	}

}
