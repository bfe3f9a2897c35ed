/*
 * Marks a single entry of a cache map file as downloaded, working on the IntentService worker
 * thread. For SET_DOWNLOADED it loads the map from the file named by AUDIO_CACHE_FILENAME, sets
 * the file path, downloaded flag and DOWNLOADED state for the KEY entry, and saves the map back to
 * the same file. The load and the save each run with their own CancellationSignal held in
 * downloadTask, so a CANCEL handled by onStartCommand on the main thread, or onDestroy, can
 * interrupt them. Results are sent as SAVED, CANCELLED or ERROR local broadcasts carrying the
 * request's extras, and the foreground notification follows the same lifecycle as AudioCacheSaver.
 */
package com.ixlevan.usanews;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class AudioCacheUpdater extends IntentService {
	
	// Notification stuff for Android Oreo
	private static String notificationChannelId = "audio_cache";
	private static int notificationId = R.id.audio_cache_save_notification;
	/**
	 * True only between startForeground in onStartCommand on Oreo and later and the next
	 * stopForeground, so the notification is removed only once.
	 */
	private boolean isForeground;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * The signal of the current load or save; null between steps, so a cancel arriving then has
	 * nothing to signal.
	 */
	private DownloadTask downloadTask;
	
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	/**
	 * Sends CANCELLED with the request's extras so listeners can tell which request stopped.
	 */
	private void sendCancelledBroadcast(Intent originalIntent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.ixlevan.usanews.AudioCacheUpdater.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (originalIntent != null) {
			broadcastIntent.putExtras(originalIntent.getExtras());
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Sends ERROR; it is used for missing extras, failed reads and failed or skipped saves.
	 */
	private void sendErrorBroadcast(Intent originalIntent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.ixlevan.usanews.AudioCacheUpdater.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Return data on the original intent
		if (originalIntent != null) {
			broadcastIntent.putExtras(originalIntent.getExtras());
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Get the LocalBroadcastManger
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Register a notification channel for Android Oreo
		NotificationManager notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26; creating a channel with an existing id
		// does not add a second one.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(notificationChannelId,
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy() {
		// Cancelling lets a load or save still running on the worker thread stop early.
		if (downloadTask != null) {
			downloadTask.cancel();
			downloadTask = null;
		}

		// Hide the notification on Android Oreo
		if (isForeground) {
			stopForeground(true);
			isForeground = false;
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {

			// Show the notification on Android Oreo
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				// Posted for every start request, including cancels, because a service started on
				// Oreo must enter the foreground soon after starting.
				Notification notification = new NotificationCompat.Builder(
						getApplicationContext(), notificationChannelId)
						.setContentTitle(getString(R.string.audio_notification_saving))
						.setContentText("")
						.setCategory(NotificationCompat.CATEGORY_SERVICE)
						.setSmallIcon(R.drawable.ic_save_white_24dp)
						.setShowWhen(false)
						.build();
				isForeground = true;
				startForeground(notificationId, notification);
			}

			String action = intent.getAction();
			// Cancel is handled here on the main thread, so it reaches the task running on the
			// worker thread without waiting in the queue.
			if (action != null && action.equals("com.ixlevan.usanews.AudioCacheUpdater.action.CANCEL")) {
				if (downloadTask != null) {
					downloadTask.cancel();
				}

				// Hide the notification on Android Oreo
				stopForeground(true);
				isForeground = false;

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Every outcome leaves this block and then hides the notification
		handling: {
			// A null intent sends no broadcast, but the notification is still hidden below.
			if (intent == null) {
				break handling;
			}
			
			final String action = intent.getAction();
			// Only SET_DOWNLOADED does any work; any other action sends no broadcast.
			if ("com.ixlevan.usanews.AudioCacheUpdater.action.SET_DOWNLOADED".equals(action)) {
				final String audioCacheFileName = intent.getStringExtra("com.ixlevan.usanews.extra.AUDIO_CACHE_FILENAME");
				// Each required extra is checked in turn, and the first null or empty one sends
				// ERROR before any file is touched.
				if (audioCacheFileName == null || audioCacheFileName.length() == 0) {
					sendErrorBroadcast(intent);
					break handling;
				}

				final String newKey = intent.getStringExtra("com.ixlevan.usanews.extra.KEY");
				if (newKey == null || newKey.length() == 0) {
					sendErrorBroadcast(intent);
					break handling;
				}
				final String newUrl = intent.getStringExtra("com.ixlevan.usanews.extra.PATH");
				if (newUrl == null || newUrl.length() == 0) {
					sendErrorBroadcast(intent);
					break handling;
				}
				
				// Update the cache map so audioCacheFileName is associated with newKey.
				final AudioCacheMap cacheMap = new AudioCacheMap();
				
				// Load the cache map from its file.
				downloadTask = new CancellationSignal();
				try {
					// Loading first keeps the other entries of the file, so rewriting it changes
					// only the KEY entry.
					cacheMap.load(this, audioCacheFileName, downloadTask);
					// The field is re-read here and onDestroy may have cleared it on the main
					// thread, hence the null check.
					if (downloadTask != null && downloadTask.isCancelled()) {
						// The user cancelled it.
						sendCancelledBroadcast(intent);
						downloadTask = null;
						break handling;
					}
					// Cleared after the load so a later cancel does not target a finished task;
					// the save gets a new signal.
					downloadTask = null;
				} catch (FileNotFoundException ex) {
					// The old file was not found.
					// It's all right.
				} catch (IOException e) {
					// FileNotFoundException is a subclass of IOException and is caught above, so a
					// missing file starts from an empty map while any other read error sends
					// ERROR.
					e.printStackTrace();
					sendErrorBroadcast(intent);
					downloadTask = null;
					break handling;
				}
				// For example, with KEY "ep1" and PATH "/a/ep1.mp3", entry ep1 gets that path,
				// downloaded set to true and state DOWNLOADED, and the rest of the map stays as
				// loaded.
				cacheMap.setFilePath(newKey, newUrl);
				cacheMap.setDownloaded(newKey, true);
				cacheMap.setState(newKey, CacheItem.CacheState.DOWNLOADED);
				
				// Save the cache map back into its file.
				if (audioCacheFileName != null && audioCacheFileName.length() > 0) {

					// The local reference lets the cancel check below work even if onDestroy
					// clears the field while save runs.
					final CancellationSignal saveTask = new CancellationSignal();
					downloadTask = saveTask;
					try {
						cacheMap.save(this, audioCacheFileName, saveTask);
						if (saveTask.isCancelled()) {
							sendCancelledBroadcast(intent);
							break handling;
						}
						downloadTask = null;
						
						// Sent the broadcast
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.ixlevan.usanews.AudioCacheUpdater.broadcast.SAVED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						if (intent != null) {
							broadcastIntent.putExtras(intent.getExtras());
						}
						broadcastManager.sendBroadcast(broadcastIntent);
						// Leaving here skips the ERROR broadcast; a save that throws IOException
						// falls through to it.
						break handling;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				sendErrorBroadcast(intent);

			} else if ("com.ixlevan.usanews.AudioCacheUpdater.action.CANCEL".equals(action)) {
				// Nothing to do here; cancelling is handled in onStartCommand.
			}
		}

		// Hide the notification on Android Oreo
		if (isForeground) {
			stopForeground(true);
			isForeground = false;
		}
	}
}
