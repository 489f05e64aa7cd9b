/*
 * Tests AudioCacheService end to end through a fresh AppHost per test and a local HttpServer that
 * answers every path with 2 * SIZE bytes. The server writes half the body and counts down
 * requested; for a path containing "slow" it then waits on release before writing the rest, which
 * lets a test cancel mid-download. A local receiver stores the last segment of each cache action
 * in sent. Tests check that list, the cache service's items, the files in its cache folder and
 * whether a notification is left (inForeground).
 */
package com.valterio.alanwalker.offlinelengkap;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static com.valterio.alanwalker.offlinelengkap.AudioCacheService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** AudioCacheService's intents, served by a test HTTP server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Half of each response body; Content-Length is 2 * SIZE, so a complete download is 40000
     * bytes.
     */
    private static final int SIZE = 20000;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> sent = new ArrayList<>();
    /**
     * requested opens once the first half has been sent; release lets a slow response finish and
     * is also counted down in tearDown so a parked server thread ends.
     */
    private final CountDownLatch requested = new CountDownLatch(1), release = new CountDownLatch(1);
    private AppHost host;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Passing null for both names clears process-wide cache maps that an earlier test may have
        // left behind.
        for (String name : new String[]{"a.dat", "b.dat"}) AudioCacheService.putCacheMap(name, null);
        host = new AppHost();
        // Port 0 picks any free port; url() reads the real one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths ending in .html are served as a page so the refusal test has one; everything
            // else is served as audio.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, 2 * SIZE);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[SIZE]);
                out.flush();
                requested.countDown();
                if (path.contains("slow")) release.await(30, TimeUnit.SECONDS);
                out.write(new byte[SIZE]);
            } catch (Exception e) { // the client went away
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{BROADCAST_DOWNLOADED, BROADCAST_ALREADY_IN_CACHE, BROADCAST_DELETED, BROADCAST_ERROR, BROADCAST_SAVED, BROADCAST_LOADED}) {
            filter.addAction(b);
        }
        // Lets broadcasts carrying CATEGORY_DEFAULT match as well; intents without categories
        // match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the text after the last dot, so an action ending in ".DOWNLOADED" is
                // recorded as "DOWNLOADED".
                sent.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Counted down again so a handler still waiting in release.await returns before the server
        // stops.
        release.countDown();
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private Intent cacheIntent(String action, String extra, String value) {
        return new Intent(action, null, app, AudioCacheService.class).putExtra(extra, value);
    }

    /** As the screens' fallbacks send it: Download (autoplay == null) or Download and play. */
    private void startDownload(String uri, PendingIntent autoplay) throws Exception {
        Intent download = cacheIntent(ACTION_DOWNLOAD, EXTRA_FROM_URI, uri);
        // Plain Download sends false and no pending intent. host.run handles only this intent, so
        // the worker it starts stays queued for next() or runStartedServices.
        download.putExtra(EXTRA_AUTOPLAY, autoplay != null);
        if (autoplay != null) download.putExtra(EXTRA_AUTOPLAY_INTENT, autoplay);
        host.run(download);
    }

    private void loadCache(String filename) throws Exception {
        host.run(cacheIntent(ACTION_LOAD_CACHE, EXTRA_FILENAME, filename));
        host.runStartedServices();
    }

    /**
     * Takes the next queued start intent; null means nothing more was started, which several tests
     * assert.
     */
    private Intent next() {
        return shadowOf(app).getNextStartedService();
    }

    private AudioCacheService cacheService() {
        return host.service(AudioCacheService.class);
    }

    /**
     * Runs the whole download and returns the intended path, even when the download was refused,
     * so callers can check the file is absent.
     */
    private String downloaded(String uri) throws Exception {
        startDownload(uri, null);
        host.runStartedServices();
        return cacheService().getPath(uri);
    }

    private void disconnect() {
        // Makes the active network a disconnected Wi-Fi network.
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
    }

    private boolean inForeground() {
        // A posted notification is taken as the foreground mark, so a count of zero means the
        // service has left the foreground.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size() > 0;
    }

    /** Waits for work on other threads (downloader, AsyncTask) to report on the main looper. */
    private void await(Callable<Boolean> done) throws Exception {
        // Polls every 10 ms for up to 30 s and idles the main looper each round so results posted
        // from other threads get delivered; the final assert checks the condition once more.
        for (long end = System.currentTimeMillis() + 30000; !done.call() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            AppHost.idle();
        }
        assertTrue(done.call());
    }

    @Test
    public void downloadSavesTheFileIntoTheCacheAndSendsTheAutoplayIntent() throws Exception {
        String uri = url("song.mp3");
        Intent play = new Intent("com.sampledev.alanwalker.offlinelengkap.audio.action.PLAY", null, app, AudioService.class);
        startDownload(uri, PendingIntent.getService(app, RequestCodeGenerator.next(), play, 0));
        // Runs the one intent the download started, the worker, so the download finishes before
        // the checks.
        host.run(next());

        // The autoplay PendingIntent shows up as the next started service; filterEquals compares
        // action, component and data, not extras.
        assertTrue(play.filterEquals(next()));
        File file = new File(cacheService().getCacheDirectory(), "song.mp3");
        // 2 * SIZE bytes prove both halves arrived.
        assertEquals(2 * SIZE, file.length());
        CacheItem item = cacheService().getItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.cached);
        assertEquals(file.getPath(), item.path);
        assertTrue(sent.contains("DOWNLOADED"));
        assertFalse(inForeground());
    }

    @Test
    public void cancellingARunningDownloadEndsItCancelled() throws Exception {
        String uri = url("slow.mp3");
        startDownload(uri, null);
        Intent worker = next();
        // The system runs the downloader on its worker thread and hands it the cancel meanwhile.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, worker).create();
        // Start ids 1 and 2 mark the two commands this one downloader instance receives.
        downloader.get().onStartCommand(worker, 0, 1);
        // Waiting for the first half makes the cancel arrive while the transfer is under way
        // rather than before it.
        assertTrue(requested.await(30, TimeUnit.SECONDS));
        cacheService().cancelDownload(uri);
        // The next queued start is the cancel intent the cache service sent to the downloader.
        downloader.get().onStartCommand(next(), 0, 2);
        // Releasing the server lets the transfer end, after which the cancelled state is posted
        // and awaited.
        release.countDown();
        await(() -> cacheService().getItem(uri).state == CacheItem.CacheState.CANCELLED);
        downloader.destroy();

        assertFalse(cacheService().isCached(uri));
        // getPath still names the intended location; the test checks no file is left there.
        assertFalse(new File(cacheService().getPath(uri)).exists());
        assertFalse(inForeground());
    }

    @Test
    public void deleteRemovesTheFileAndSendsDeleted() throws Exception {
        String uri = url("song.mp3");
        String path = downloaded(uri);
        assertTrue(new File(path).exists());
        disconnect(); // deleting needs no network
        host.run(cacheIntent(ACTION_DELETE, EXTRA_FROM_URI, uri));
        await(() -> sent.contains("DELETED"));
        assertFalse(new File(path).exists());
        assertFalse(cacheService().isCached(uri));
    }

    @Test
    public void saveCacheThenLoadCacheInANewServiceBringsTheItemsBack() throws Exception {
        String uri = url("song.mp3");
        String path = downloaded(uri);
        host.run(cacheIntent(ACTION_SAVE_CACHE, EXTRA_FILENAME, "audio_cache.dat"));
        host.runStartedServices();
        assertTrue(sent.contains("SAVED"));

        AudioCacheService.putCacheMap("audio_cache.dat", null); // a new process holds no cache maps
        // The new AppHost stands for a restarted app: a new AudioService and no cache service
        // instance yet.
        host = new AppHost();
        loadCache("audio_cache.dat");

        assertTrue(sent.contains("LOADED"));
        CacheItem item = cacheService().getItem(uri);
        assertTrue(item.cached);
        assertEquals(path, item.path);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
    }

    @Test
    public void anHtmlAnswerIsRefusedWithError() throws Exception {
        String uri = url("page.html");
        // The returned path is used only to check that nothing was written there.
        String path = downloaded(uri);

        assertTrue(sent.contains("ERROR"));
        assertEquals(CacheItem.CacheState.ERROR, cacheService().getItem(uri).state);
        assertFalse(cacheService().isCached(uri));
        assertFalse(new File(path).exists());
        assertFalse(inForeground());
    }

    @Test
    public void noConnectionStartsNoDownload() throws Exception {
        disconnect();
        // A null next() proves no worker was started.
        startDownload(url("song.mp3"), null);

        assertNull(next());
        assertFalse(inForeground());
    }

    @Test
    public void aSecondDownloadOfACachedFileAnswersAlreadyInCache() throws Exception {
        String uri = url("song.mp3");
        downloaded(uri);
        startDownload(uri, null);

        // Answering from the cache starts no worker.
        assertNull(next());
        assertTrue(sent.contains("ALREADY_IN_CACHE"));
        assertTrue(cacheService().isCached(uri));
        assertFalse(inForeground());
    }

    @Test
    public void aDownloadForACacheNoLongerCurrentIsRecordedInItsFileByTheUpdater() throws Exception {
        String uri = url("song.mp3");
        // a.dat becomes the current cache map, and the download is queued but not yet run.
        loadCache("a.dat");
        startDownload(uri, null);
        // The loadCache call runs the queued download only after b.dat has replaced a.dat as the
        // current map.
        loadCache("b.dat"); // before the download runs

        assertTrue(sent.contains("DOWNLOADED"));
        // a.dat is read from disk, so the entry is there even though the current map (b.dat) lacks
        // it.
        assertTrue(AudioCacheLoader.read(app, "a.dat").isCached(uri));
        assertFalse(cacheService().contains(uri));
        assertFalse(inForeground());
    }
}
