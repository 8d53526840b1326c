package com.dravabex.diamondplatnumzsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Loads the cache file named by FILENAME from the app's private files, registers the map read
 * under that name (see {@link AudioCacheService#registerCacheMap}) and broadcasts LOADED, or
 * FILE_NOT_FOUND, ERROR or CANCELLED. Every broadcast carries FILENAME and MERGE_AND_DELETE as
 * given.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Set when the service is destroyed, so a load still running is reported as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.dravabex.diamondplatnumzsongs.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.dravabex.diamondplatnumzsongs.extra.MERGE_AND_DELETE", false);
        String result;
        if (filename == null || filename.length() == 0) {
            result = "ERROR";
        } else {
            File file = getFileStreamPath(filename);
            if (!file.exists()) {
                result = "FILE_NOT_FOUND";
            } else {
                try {
                    AudioCacheMap map = AudioCacheMap.read(file);
                    if (cancelled) {
                        result = "CANCELLED";
                    } else {
                        AudioCacheService.registerCacheMap(filename, map);
                        result = "LOADED";
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    result = "ERROR";
                }
            }
        }
        Intent broadcast = new Intent("com.dravabex.diamondplatnumzsongs.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dravabex.diamondplatnumzsongs.extra.FILENAME", filename);
        broadcast.putExtra("com.dravabex.diamondplatnumzsongs.extra.MERGE_AND_DELETE", mergeAndDelete);
        broadcastManager.sendBroadcast(broadcast);
    }
}
