package com.dravabex.diamondplatnumzsongs;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the map registered under FILENAME (see {@link AudioCacheService#getCacheMap}) to that
 * file in the app's private files and broadcasts SAVED, or ERROR or CANCELLED, with FILENAME.
 * It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Set when the service is destroyed, so a save not yet written is reported as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts a service started with startForegroundService in the foreground, as Android O and
     * later require, with a notification on the channel AudioCacheService creates.
     */
    static void startForeground(Service service) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                    .setContentTitle(service.getString(R.string.audio_cache_saving))
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setOnlyAlertOnce(true)
                    .build();
            service.startForeground(R.id.audio_cache_file_notification, notification);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        startForeground(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.dravabex.diamondplatnumzsongs.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result;
        if (map == null) {
            result = "ERROR";
        } else if (cancelled) {
            result = "CANCELLED";
        } else {
            try {
                map.write(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.dravabex.diamondplatnumzsongs.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.dravabex.diamondplatnumzsongs.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }
}
