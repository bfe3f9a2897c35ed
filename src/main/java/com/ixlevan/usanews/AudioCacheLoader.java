/*
 * Runs each load request on the IntentService worker thread, one at a time, and reports in-process
 * through LocalBroadcastManager. Each request fills a fresh map of the default cache size with no
 * delete listener, so files of records dropped past that size are deleted unreported.
 */
package com.ixlevan.usanews;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache map of the file named by FILENAME and hands it to the AudioCacheService with
 * putCacheMap.  The outcome is broadcast with the request's extras: LOADED, FILE_NOT_FOUND or
 * ERROR.
 */
public class AudioCacheLoader extends IntentService
{
    private LocalBroadcastManager broadcastManager;

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.ixlevan.usanews.extra.FILENAME");
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        String action;
        try {
            map.load(this, filename, new CancellationSignal());
            // Reached only when load returns without throwing, so a partly read file never gets
            // stored.
            AudioCacheService.putCacheMap(filename, map);
            action = "com.ixlevan.usanews.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.ixlevan.usanews.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            action = "com.ixlevan.usanews.AudioCacheLoader.broadcast.ERROR";
        }

        Intent doneIntent = new Intent(action);
        doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies the request's extras, FILENAME included, so a receiver can tell which file the
        // result is for.
        doneIntent.putExtras(intent);
        broadcastManager.sendBroadcast(doneIntent);
    }
}
