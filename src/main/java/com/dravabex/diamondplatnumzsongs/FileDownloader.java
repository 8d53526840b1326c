/*
 * Downloads a URL to a file on a background worker thread and reports each stage as an in-process
 * broadcast. A start intent carries the source, target path, accept header, rejected MIME types
 * and overwrite flag. onHandleIntent reads these and records the source and timestamp of the
 * running job. downloadFile then holds a Wi-Fi lock while HttpDownloader copies the data through a
 * listener that broadcasts progress. A cancel intent is acted on at once in onStartCommand on the
 * main thread: it is matched against the recorded job and raises the shared volatile flags that
 * the worker checks.
 */
package com.dravabex.diamondplatnumzsongs;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Set on the main thread by a matching cancel or by onDestroy, and read by the worker after
     * the transfer returns, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Source and timestamp of the download in progress, written by the worker in onHandleIntent
     * and compared in onStartCommand against cancel requests.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Listener of the current download, kept here so a cancel arriving on the main thread can also
     * raise the listener's own flag while the transfer is still running.
     */
    volatile BroadcastProgressListener progressListener;
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled, since every broadcast helper sends through it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel request older than the running download does not apply to it.
                boolean matchesTimestamp = !((timestamp != 0) && (this.timestamp != 0) && (timestamp < this.timestamp));
                // A cancel with no source stops whatever is running, whatever its timestamp.
                // Otherwise the source must be non-empty, equal the running one and not be older.
                // Example: with a running timestamp of 200, a cancel stamped 100 is ignored, while
                // one stamped 0 or 300 applies.
                if (fromUri == null ||
                        ((fromUri.length() > 0) && fromUri.equals(this.fromUri)) && matchesTimestamp) {
                    cancelled = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;
                    // Reports the running download's source, but copies the extras of the cancel
                    // intent.
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }
        // A cancel is passed on to the superclass too, so it is queued and later skipped in
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; queued behind a download, it is not one.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        this.timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // A missing overwrite extra means the target is replaced.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if ((fromUri != null) && (toPath != null)) {
            File downloadedFile = downloadFile(fromUri, toPath,
                    acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // The cancel flag is checked first, so a transfer stopped partway is reported as
            // cancelled even though downloadFile returned a file.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (downloadedFile != null) {
                broadcastDownloaded(fromUri, downloadedFile.getAbsolutePath(), intent);
            }
        } else {
            // A missing source or target path yields an error broadcast, with a null source when
            // the URI was absent.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes,
                              boolean overwrite, Intent intent) {
        if ((fromUri == null) || (toPath == null)) {
            return null;
        }

        File file = new File(toPath);
        // When the target is a directory, the file name is guessed from the URL and placed inside
        // it; an IllegalArgumentException is thrown if no name results.
        if (file.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            file = new File(file, filename);
        }

        // With overwrite off, an existing file is returned untouched and no request is made, so
        // the caller reports it as downloaded.
        if (!overwrite && file.exists())
            return file;

        WifiManager mgr = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiManager.WifiLock lock = mgr.createWifiLock(WifiManager.WIFI_MODE_FULL,
                "Andromo-FileDownloader");
        try {
            if (lock != null) {
                // Not reference counted, so the single release in the finally block frees it
                // however often it was acquired.
                lock.setReferenceCounted(false);
                // Acquiring the lock may be unsupported on some devices.
                try {
                    lock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            // The downloading broadcast goes out before the transfer starts, with the resolved
            // absolute path.
            broadcastDownloading(fromUri, file.getAbsolutePath(), intent);
            // Stored in the field before the transfer so a cancel can reach it; it keeps its own
            // copy of the request intent for the extras of its progress broadcasts.
            progressListener = new BroadcastProgressListener(fromUri, new Intent(intent));
            HttpDownloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            // The exception message becomes the error text. Only IOException is caught here; other
            // failures pass through, with the lock still released in finally.
            broadcastError(fromUri, e.getMessage(), intent);
            return null;
        } finally {
            // isHeld covers the case where acquire was unsupported and the lock was never taken.
            if ((lock != null) && lock.isHeld()) {
                lock.release();
            }
        }
    }

    private final class BroadcastProgressListener implements HttpDownloader.ProgressListener {
        private String fromUri;
        volatile boolean cancelled;
        private long totalBytes;
        private Intent originalIntent;

        BroadcastProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize() {
            // Five percent of the total size, but never below 2097152. Example: a total of
            // 104857600 gives 5242880, while 10000000 (5% is 500000) or 0 (total not yet set)
            // gives 2097152.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean onProgress(long bytesCopied) {
            // After a cancel no more progress is broadcast, and the flag itself is returned to
            // HttpDownloader as the result.
            if (!cancelled)
                FileDownloader.this.broadcastProgress(fromUri, bytesCopied, totalBytes, originalIntent);
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The original extras are copied first, so the source key written after them overrides any
        // earlier value.
        if (originalIntent != null && originalIntent.getExtras() != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes,
                                   Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null && originalIntent.getExtras() != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Actions of the local broadcasts. Each broadcast also carries the default category.
     */
    public static final String BROADCAST_ERROR = "com.dravabex.diamondplatnumzsongs.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_PROGRESS = "com.dravabex.diamondplatnumzsongs.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_CANCELLED = "com.dravabex.diamondplatnumzsongs.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADED = "com.dravabex.diamondplatnumzsongs.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.dravabex.diamondplatnumzsongs.FileDownloader.broadcast.DOWNLOADING";
    /**
     * Intent action that onStartCommand handles immediately as a cancel request.
     */
    public static final String ACTION_CANCEL = "com.dravabex.diamondplatnumzsongs.FileDownloader.action.CANCEL";
    /**
     * Extra keys shared by requests and broadcasts. A TIMESTAMP of 0 or an absent one disables the
     * age check on cancels.
     */
    public static final String EXTRA_FROM_URI = "com.dravabex.diamondplatnumzsongs.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.dravabex.diamondplatnumzsongs.extra.TO_PATH";
    public static final String EXTRA_TIMESTAMP = "com.dravabex.diamondplatnumzsongs.extra.TIMESTAMP";
    public static final String EXTRA_ERROR_MESSAGE = "com.dravabex.diamondplatnumzsongs.extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES = "com.dravabex.diamondplatnumzsongs.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.dravabex.diamondplatnumzsongs.extra.TOTAL_BYTES";
    public static final String EXTRA_ACCEPT_HEADER = "com.dravabex.diamondplatnumzsongs.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.dravabex.diamondplatnumzsongs.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.dravabex.diamondplatnumzsongs.extra.OVERWRITE";

}
