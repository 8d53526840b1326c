package com.dravabex.diamondplatnumzsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one (action
 * SET_DOWNLOADED with AUDIO_CACHE_FILENAME, KEY and PATH): the map registered under that name,
 * else the one in the file, else a new one, gets KEY's local copy PATH marked cached and
 * DOWNLOADED, and is saved to the file. It broadcasts SAVED, or ERROR or CANCELLED, carrying the
 * extras of the request. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    /**
     * Set when the service is destroyed, so an update not yet written is reported as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        AudioCacheSaver.startForeground(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.dravabex.diamondplatnumzsongs.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.dravabex.diamondplatnumzsongs.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.dravabex.diamondplatnumzsongs.extra.KEY");
        String path = intent.getStringExtra("com.dravabex.diamondplatnumzsongs.extra.PATH");
        String result;
        if (filename == null || filename.length() == 0 || key == null || key.length() == 0) {
            result = "ERROR";
        } else if (cancelled) {
            result = "CANCELLED";
        } else {
            try {
                File file = getFileStreamPath(filename);
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(null);
                }
                map.setPath(key, path);
                map.setCached(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                map.write(file);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.dravabex.diamondplatnumzsongs.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        broadcastManager.sendBroadcast(broadcast);
    }
}
