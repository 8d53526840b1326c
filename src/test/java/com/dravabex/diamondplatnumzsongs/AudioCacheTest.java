/*
 * Robolectric tests of the offline audio cache against a real HTTP server on localhost, with
 * intents run through AppHost. Each test checks some of the downloaded file, the item's state, the
 * broadcasts received and the cache file in app storage. The server answers /page.mp3 with HTML,
 * /slow.mp3 with a body that stalls after 3 MiB until the release latch opens, and any other path
 * with SONG. AsyncTasks run inline, external storage reports mounted, and audio_cache.dat's
 * registered map is reset before and after each test.
 */
package com.dravabex.diamondplatnumzsongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The offline cache: AudioCacheService with FileDownloader and the cache file services. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of every action and extra name; the receiver strips it, so seen holds names such as
     * AudioCache.broadcast.ERROR.
     */
    private static final String P = "com.dravabex.diamondplatnumzsongs.";
    /**
     * 5000 bytes, filled with 7 in setUp; a downloaded file must equal them byte for byte.
     */
    private static final byte[] SONG = new byte[5000];
    /**
     * 8 << 20 is 8388608 bytes (8 MiB); the server sends the first 3 << 20 (3 MiB) at once and the
     * remaining 5 MiB only after release.
     */
    private static final int SLOW = 8 << 20;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Actions received, in arrival order; tests clear it to look only at what follows.
     */
    private final List<String> seen = new ArrayList<>();
    /**
     * Holds the slow response open; tearDown counts it down too, so a server thread never waits
     * out the full 20 seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        AppHost.prepare();
        // AsyncTasks run on the calling thread, so their work is done when the call that started
        // them returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Leaves no map in memory for audio_cache.dat, so nothing registered by an earlier test
        // carries over.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        Arrays.fill(SONG, (byte) 7);
        // Port 0 lets the system choose a free port; base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // A thread pool lets the stalled slow response and other requests be served at the same
        // time.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean html = path.equals("/page.mp3"), slow = path.equals("/slow.mp3");
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            byte[] body = html ? "<html>sign in</html>".getBytes() : slow ? new byte[SLOW] : SONG;
            // The full length is announced up front even for the slow body, so the client sees an
            // unfinished download while the server waits.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, slow ? 3 << 20 : body.length);
                if (slow) {
                    release.await(20, TimeUnit.SECONDS);
                    out.write(body, 3 << 20, SLOW - (3 << 20));
                }
            } catch (IOException | InterruptedException stopped) {
                // the client went away
            }
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.DOWNLOADED",
                "AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR", "FileDownloader.broadcast.CANCELLED"}) {
            filter.addAction(P + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent.getAction().substring(P.length()));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Opens the latch before stopping the server, so a handler blocked on a slow response can
        // finish.
        release.countDown();
        server.stop(0);
        // Restores the AsyncTask executor replaced in setUp.
        ShadowPausedAsyncTask.reset();
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    /** The player screen starts and binds the cache service, which takes audio_cache.dat. */
    private void startScreen() throws Exception {
        // Building the player screen binds the cache service; runServices then delivers the
        // intents started along the way.
        Robolectric.buildActivity(Audio520588.class).setup();
        AppHost.runServices();
        cache = AppHost.service(AudioCacheService.class);
        // Confirms the service is on the shared cache file before the test relies on it.
        assertEquals("audio_cache.dat", cache.currentFilename);
        // Broadcasts from the screen's start are dropped, so assertions see only the test's own
        // actions.
        seen.clear();
    }

    private void send(String action, String url) throws Exception {
        // For example "DOWNLOAD" gives the action
        // com.dravabex.diamondplatnumzsongs.AudioCache.action.DOWNLOAD.
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", url);
        app.startService(intent);
        // runServices handles the intent and idles the main looper, so its broadcasts are in seen
        // when send returns.
        AppHost.runServices();
    }

    @Test
    public void downloadIsCachedSavedAndLoadedByNewService() throws Exception {
        startScreen();
        String url = base + "/song.mp3";
        send("DOWNLOAD", url);

        // The local copy must sit directly in the map's directory.
        File local = new File(cache.getPath(url));
        assertEquals(new File(cache.cacheMap.getDirectory()), local.getParentFile());
        assertArrayEquals(SONG, Files.readAllBytes(local.toPath()));
        assertTrue(cache.getItem(url).cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(url).state);
        assertTrue(seen.contains("AudioCache.broadcast.DOWNLOADED"));
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

        // a new process: no map in memory, a new service reads the file
        cache.onDestroy();
        // With no map in memory, the new service can learn the URL only from audio_cache.dat on
        // disk.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        AudioCacheService next = Robolectric.buildService(AudioCacheService.class).create().get();
        next.setCurrentFile("audio_cache.dat", false);
        // Runs whatever service intents setCurrentFile started before the new service is queried.
        AppHost.runServices();
        assertTrue(next.getItem(url).cached);
        // The stored path survives the round trip, so the earlier copy is found without
        // downloading again.
        assertEquals(local.getPath(), next.getPath(url));
    }

    @Test
    public void secondDownloadOfCachedUrlIsAlreadyInCache() throws Exception {
        startScreen();
        String url = base + "/song.mp3";
        send("DOWNLOAD", url);
        seen.clear();
        send("DOWNLOAD", url);
        // The list must be exactly this one broadcast: no second DOWNLOADED and no ERROR.
        assertEquals(Arrays.asList("AudioCache.broadcast.ALREADY_IN_CACHE"), seen);
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());
        // isForegroundStopped is true once the service has called stopForeground.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesLocalCopy() throws Exception {
        startScreen();
        String url = base + "/song.mp3";
        send("DOWNLOAD", url);
        File local = new File(cache.getPath(url));
        send("DELETE", url);
        // Delivers anything still posted to the main thread before the file and the state are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(local.exists());
        assertFalse(cache.getItem(url).cached);
        assertTrue(seen.contains("AudioCache.broadcast.DELETED"));
    }

    @Test
    public void htmlAnswerIsRefusedWithError() throws Exception {
        startScreen();
        String url = base + "/page.mp3";
        send("DOWNLOAD", url);
        // The text/html answer ends in ERROR, never DOWNLOADED, and nothing is left at the local
        // path.
        assertTrue(seen.contains("AudioCache.broadcast.ERROR"));
        assertFalse(seen.contains("AudioCache.broadcast.DOWNLOADED"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(url).state);
        assertFalse(new File(cache.getPath(url)).exists());
    }

    /** The cancel the screen's "cancel download" builds; stale ones and other URLs are ignored. */
    @Test
    public void cancelStopsRunningDownload() throws Exception {
        startScreen();
        String url = base + "/slow.mp3";
        // download starts FileDownloader without running it; the intent is taken by hand below, so
        // the transfer runs on a real worker thread while the test goes on.
        cache.download(url);
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        downloader.onStartCommand(download, 0, 1); // runs on the service's worker thread
        File part = new File(cache.getPath(url) + ".part");
        // Polls every 50 ms for at most 10 s (200 × 50 ms) until the .part file passes 2 MiB,
        // under the 3 MiB sent before the stall, so the transfer is under way and still
        // unfinished.
        for (int i = 0; i < 200 && part.length() < (2 << 20); i++) {
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The DOWNLOADING state reaches the map through main-thread messages, hence the idle
        // first.
        assertEquals(CacheItem.CacheState.DOWNLOADING, cache.cacheMap.getState(url));

        // The download intent's timestamp; a cancel for the same URL takes effect only when its
        // own timestamp is later.
        long started = download.getLongExtra(P + "extra.TIMESTAMP", 0);
        // Three cancels in turn: older than the download, for another URL, and matching with a
        // later timestamp.
        for (Object[] cancel : new Object[][]{{url, started - 1}, {base + "/other.mp3", started + 1}, {url, started + 1}}) {
            Intent intent = new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class);
            intent.putExtra(P + "extra.FROM_URI", (String) cancel[0]);
            intent.putExtra(P + "extra.TIMESTAMP", (long) cancel[1]);
            intent.putExtra(P + "extra.AUDIO_CACHE_FILENAME", cache.currentFilename);
            downloader.onStartCommand(intent, 0, 2);
            shadowOf(Looper.getMainLooper()).idle();
            // Expected true only for the last case; the first two must leave the downloader
            // running.
            assertEquals(cancel[1].equals(started + 1) && cancel[0].equals(url), shadowOf(downloader).isStoppedBySelf());
        }
        downloader.onDestroy(); // Android destroys a service that stopped itself
        // Lets the server send the rest, so a read blocked on the stalled response returns.
        release.countDown();
        // Waits up to 10 s for the worker to remove the partial file.
        for (int i = 0; i < 200 && part.exists(); i++) {
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(part.exists());
        assertFalse(new File(cache.getPath(url)).exists());
        // The cancelled download ends as CANCELLED, with neither the part file nor the final file
        // on disk.
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(url).state);
        assertFalse(seen.contains("AudioCache.broadcast.DOWNLOADED"));
    }

    /** The same cancel, sent while its download still waits, is not taken for a download later. */
    @Test
    public void cancelQueuedBehindItsDownloadLeavesItDownloaded() throws Exception {
        startScreen();
        String url = base + "/song.mp3";
        cache.download(url);
        Intent intent = new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class);
        intent.putExtra(P + "extra.FROM_URI", url);
        intent.putExtra(P + "extra.AUDIO_CACHE_FILENAME", cache.currentFilename);
        // This cancel has no TIMESTAMP and is queued after the download intent, so runServices
        // handles it only once the download has finished.
        app.startService(intent);
        AppHost.runServices();
        // The finished download stands; the late cancel neither undoes it nor raises ERROR.
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(url).state);
        assertFalse(seen.contains("AudioCache.broadcast.ERROR"));
    }

    /** A change made after the saver wrote the file, before its SAVED arrives, is saved later. */
    @Test
    public void changeDuringSaveIsSavedLater() throws Exception {
        startScreen();
        cache.saveCache("audio_cache.dat");
        // The saver's intent is run by hand, so the test can change the map between the write and
        // the SAVED reply.
        AppHost.service(AudioCacheSaver.class).onHandleIntent(shadowOf(app).getNextStartedService());
        // Gives the clock time to move on, so the change below comes clearly after the write.
        Thread.sleep(5);
        cache.setStatus("http://h/new.mp3", CacheItem.CacheState.QUEUED);
        shadowOf(Looper.getMainLooper()).idle(); // SAVED
        // runServices runs any save that onDestroy started; the file must then hold the QUEUED
        // record.
        cache.onDestroy();
        AppHost.runServices();
        File file = app.getFileStreamPath("audio_cache.dat");
        assertEquals(CacheItem.CacheState.QUEUED, AudioCacheMap.read(file).getState("http://h/new.mp3"));
    }

    /** The sync task run on binding demotes a cached record whose file is gone, and keeps the other. */
    @Test
    public void screenSyncDemotesRecordWhoseFileIsGone() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        // Only kept.wav is created, so the record for gone.wav points at a file that does not
        // exist.
        new File(map.getDirectory()).mkdirs();
        new File(map.getDirectory(), "kept.wav").createNewFile();
        // The two records are keyed by the first two of the screen's track files.
        String[] tracks = app.getResources().getStringArray(R.array.Audio520588_track_files);
        map.setPath(tracks[0], map.getDirectory() + "/kept.wav");
        map.setPath(tracks[1], map.getDirectory() + "/gone.wav");
        map.setCached(tracks[0], true);
        map.setCached(tracks[1], true);
        // Registering the map puts it in memory, so the screen's binding uses it rather than
        // reading a file.
        AudioCacheService.registerCacheMap("audio_cache.dat", map);
        startScreen();
        assertTrue(cache.getItem(tracks[0]).cached);
        // Only the record whose file is missing loses cached.
        assertFalse(cache.getItem(tracks[1]).cached);
    }

    /** The screen's binding merges the old per-screen cache file into the current map and deletes it. */
    @Test
    public void loaderMergesAndDeletesOldCacheFile() throws Exception {
        AudioCacheMap old = new AudioCacheMap(null);
        // createPath gives the path this map uses for the URL inside its directory.
        old.setPath("http://old/a.mp3", old.createPath("http://old/a.mp3"));
        old.setCached("http://old/a.mp3", true);
        // Written under the per-screen name Audio520588_cache.dat, for the binding to find and
        // merge.
        old.write(app.getFileStreamPath("Audio520588_cache.dat"));
        AudioCacheMap current = new AudioCacheMap(null);
        current.setStatus("http://new/b.mp3", CacheItem.CacheState.QUEUED);
        AudioCacheService.registerCacheMap("audio_cache.dat", current);
        startScreen();
        assertTrue(cache.getItem("http://old/a.mp3").cached);
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem("http://new/b.mp3").state);
        assertFalse(app.getFileStreamPath("Audio520588_cache.dat").exists());
        assertTrue(AudioCacheService.isNotFound(app, "Audio520588_cache.dat"));
        // Identity, not equality: the service works on the registered map instance itself.
        assertTrue(AudioCacheService.getCacheMap("audio_cache.dat") == cache.cacheMap);
    }

    @Test
    public void mapMergeAndPaths() {
        AudioCacheMap map = new AudioCacheMap(null);
        String path = map.createPath("http://h/x/song.mp3?a=1");
        // Two calls with the same URL, query included, give one path, and another directory part
        // gives another.
        assertEquals(path, map.createPath("http://h/x/song.mp3?a=1"));
        assertFalse(path.equals(map.createPath("http://h/y/song.mp3")));
        assertTrue(path.startsWith(map.getDirectory() + "/") && path.endsWith(".mp3"));
        map.setPath("k", path);
        map.setCached("k", true);
        assertEquals(path, map.getPath("k"));
        // getPath accepts the item's stored filename as well as its key, and both give the same
        // path.
        assertEquals(path, map.getPath(map.getItem("k").filename));
        // An unknown key gives an empty string, not null.
        assertEquals("", map.getPath("http://unknown/z.mp3"));

        // the newer map's record wins, but keeps the local copy when it has none
        AudioCacheMap newer = new AudioCacheMap(null);
        // newer holds only states for k and m, with no path and no cached flag.
        newer.setStatus("k", CacheItem.CacheState.PLAYING);
        newer.setStatus("m", CacheItem.CacheState.QUEUED);
        map.mergeFrom(newer);
        assertEquals(CacheItem.CacheState.PLAYING, map.getState("k"));
        assertTrue(map.getItem("k").cached);
        assertEquals(path, map.getPath("k"));
        assertEquals(CacheItem.CacheState.QUEUED, map.getState("m"));
    }
}
