/*
 * Writes an in-memory AudioCacheMap to a file on the IntentService worker thread and reports the
 * result to local listeners. The map comes from AudioCacheService.getCacheMap using the FILENAME
 * extra, which is also the file name given to save. The outcome is sent as a SAVED, CANCELLED or
 * ERROR local broadcast that carries the extras of the request. onStartCommand runs on the main
 * thread before a request is queued: on Oreo and later it shows a foreground notification, and a
 * CANCEL action signals the running save and stops the service. downloadTask and isForeground are
 * shared between the main-thread callbacks and onHandleIntent.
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

import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class AudioCacheSaver extends IntentService {
	
	// Notification stuff for Android Oreo
	private static String notificationChannelId = "audio_cache";
	/**
	 * AudioCacheUpdater uses the same channel id and notification id, so both services post to one
	 * channel and one notification slot.
	 */
	private static int notificationId = R.id.audio_cache_save_notification;
	/**
	 * Set only on Oreo and later when startForeground is called, and cleared wherever
	 * stopForeground runs, so the notification is removed once.
	 */
	private boolean isForeground;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Holds the cancellation signal of the save in progress; it is set on the worker thread and
	 * read by onStartCommand and onDestroy on the main thread to cancel that save.
	 */
	private DownloadTask downloadTask;
	
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Get the LocalBroadcastManger
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		// Register a notification channel for Android Oreo
		NotificationManager notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26; creating a channel whose id already exists
		// does not add a second one.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(notificationChannelId,
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			// The channel is kept quiet: hidden on the lock screen, with no badge, lights or
			// vibration.
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy() {
		// Cancelling here lets a save still running in onHandleIntent stop early, and clearing the
		// field prevents a second cancel.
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
		// A null intent skips both the notification and the cancel check and is still passed to
		// the superclass.
		if (intent != null) {

			// Show the notification on Android Oreo
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				// The notification is posted for every start request, including cancel requests,
				// because a service started on Oreo must enter the foreground soon after starting.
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
			// Cancel is handled here on the main thread, so it takes effect at once instead of
			// waiting in the queue behind the save it targets.
			if (action != null && action.equals("com.ixlevan.usanews.AudioCacheSaver.action.CANCEL")) {
				if (downloadTask != null) {
					downloadTask.cancel();
				}

				// Hide the notification on Android Oreo
				stopForeground(true);
				isForeground = false;

				stopSelf();
			}
		}

		// The superclass queues the intent for onHandleIntent on the worker thread.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String key = intent.getStringExtra("com.ixlevan.usanews.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(key);
		// Every outcome leaves this block and then hides the notification
		handling: {
			// A missing map, a null key or an empty key skips the save and falls through to the
			// ERROR broadcast.
			if (map != null && key != null && key.length() > 0) {

				Intent doneIntent;
				// Each request gets a new signal, and publishing it in the field lets a cancel
				// from onStartCommand reach this save.
				downloadTask = new CancellationSignal();
				try {
					// Save the cache map into the file.
					map.save(this, key, downloadTask);
					// Cancellation is detected after save returns rather than through an
					// exception, so a cancelled save reports CANCELLED and not SAVED.
					if (downloadTask.isCancelled()) {
						// Cancelled
						doneIntent = new Intent();
						doneIntent.setAction("com.ixlevan.usanews.AudioCacheSaver.broadcast.CANCELLED");
						doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
						if (intent != null) {
							doneIntent.putExtras(intent.getExtras());
						}
						broadcastManager.sendBroadcast(doneIntent);
					} else {
						// Sent the broadcast
						doneIntent = new Intent();
						doneIntent.setAction("com.ixlevan.usanews.AudioCacheSaver.broadcast.SAVED");
						doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
						if (intent != null) {
							doneIntent.putExtras(intent.getExtras());
						}
						broadcastManager.sendBroadcast(doneIntent);
					}
					// Leaving here skips the ERROR broadcast below; an IOException is caught
					// instead and falls through to it.
					break handling;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			Intent doneIntent = new Intent();
			doneIntent.setAction("com.ixlevan.usanews.AudioCacheSaver.broadcast.ERROR");
			doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Return data on the original intent
			if (intent != null) {
				doneIntent.putExtras(intent.getExtras());
			}
			
			broadcastManager.sendBroadcast(doneIntent);
		}
		
		// Hide the notification on Android Oreo
		if (isForeground) {
			// The notification is removed after each request, and the next start request posts it
			// again.
			stopForeground(true);
			isForeground = false;
		}
	}

}
