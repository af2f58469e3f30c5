/*
 * Tests a bound AudioCacheService under Robolectric against a local HTTP server that serves fixed
 * 100-byte responses. Each test binds a fresh service in setUp, calls it as a client would, and
 * uses AndroidHost to run the services it starts, FileDownloader included. The receiver records
 * every local broadcast in got as the action without its prefix, plus the STATUS extra when one is
 * sent, and the tests assert on that list, on the service's items and on the files on disk.
 */
package com.mellavia.adexeandnaumusic;

import static com.mellavia.adexeandnaumusic.CacheItem.CacheStatus.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * X matches FileDownloader's extra prefix, so a URI extra built here reads as FROM_URI on both
     * sides; B is stripped from each received action before it is recorded.
     */
    static final String P = "com.mellavia.adexeandnaumusic.", X = P + "extra.", B = P + "AudioCache.broadcast.";
    final Application app = RuntimeEnvironment.getApplication();
    final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    final List<String> got = new ArrayList<>();
    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent i) {
            String status = i.getStringExtra(X + "STATUS");
            // A status change to QUEUED is recorded as "STATUS_CHANGE QUEUED"; a broadcast without
            // STATUS is just its name, e.g. "DOWNLOADED".
            got.add(i.getAction().substring(B.length()) + (status == null ? "" : " " + status));
        }
    };
    /**
     * Released once the /slow handler has flushed its first byte, so a test can tell that a
     * download is mid-copy.
     */
    final CountDownLatch requested = new CountDownLatch(1);
    /**
     * A pool rather than a single thread lets the server answer other requests while a /slow
     * response is still being written.
     */
    final ExecutorService executor = Executors.newCachedThreadPool();
    HttpServer server;
    String url;
    ServiceController<AudioCacheService> sc;
    AudioCacheService svc;

    @Before
    public void setUp() throws Exception {
        IntentFilter filter = new IntentFilter();
        for (String a : "STATUS_CHANGE DOWNLOADING DOWNLOADED ALREADY_IN_CACHE DELETED ERROR LOADED SAVED".split(" ")) {
            filter.addAction(B + a);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // AsyncTask background work runs directly on the calling thread, so the file deletes it
        // does finish within the call that starts them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // 100 bytes of audio; /page is html, /missing a 404, /slow sends a byte each 50 ms
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(executor);
        server.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            x.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html" : "audio/mpeg");
            // The body is 100 bytes whatever the status, so a 404 still sends data; the failure
            // has to come from the status code, not an empty body.
            x.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, 100);
            try (OutputStream out = x.getResponseBody()) {
                for (int i = 0; i < 100; i++) {
                    out.write(i);
                    if (path.startsWith("/slow")) {
                        out.flush();
                        requested.countDown();
                        // At 50 ms a byte, a whole /slow response takes about 5 s, which leaves
                        // room to cancel it while it runs.
                        Thread.sleep(50);
                    }
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
        // Port 0 lets the system pick a free port, which is read back here.
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        bind();
    }

    @After
    public void tearDown() {
        sc.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
        executor.shutdownNow();
    }

    @SuppressWarnings("unchecked")
    void bind() {
        sc = Robolectric.buildService(AudioCacheService.class).create();
        // Later starts of AudioCacheService made through AndroidHost then reach this instance
        // rather than a new one.
        AndroidHost.adopt(sc);
        // The binder hands back the service object, so the tests call its methods directly.
        svc = ((ServiceBinder<AudioCacheService>) sc.get().onBind(new Intent())).getService();
    }

    static void idle() {
        // Local broadcasts are posted to the main looper, so got only fills after this runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadsIntoCacheDirectory() {
        String u = url + "a.mp3";
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        assertTrue(svc.startDownload(u, false, true, play));
        AndroidHost.runStartedServices();
        String path = svc.getItemPath(u);
        assertTrue(path, path.startsWith(svc.getCacheDirectory()) && path.endsWith(".mp3"));
        assertEquals(100, new File(path).length());
        assertTrue(svc.isCached(u));
        assertEquals(DOWNLOADED, svc.getItem(u).status);
        assertTrue(got.toString(), got.containsAll(asList("DOWNLOADING", "DOWNLOADED")));
        // The PendingIntent passed to startDownload is sent once the download is done.
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(svc.queueDownload(u));
        // A URI that is already cached is answered with ALREADY_IN_CACHE, and no new
        // FileDownloader start is recorded.
        idle();
        assertTrue(got.contains("ALREADY_IN_CACHE"));
        assertTrue(shadowOf(svc).isForegroundStopped());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void refusesWhatItCannotDownload() {
        assertFalse(svc.startDownload("", false, false, null));
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, queueDownload refuses and the service posts no foreground
        // notification.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(svc.queueDownload(url + "a.mp3"));
        assertNull(shadowOf(svc).getLastForegroundNotification());
        shadowOf(cm).setActiveNetworkInfo(network);
        // page.mp3 comes back as text/html and missing.mp3 as a 404; each ends as ERROR with
        // exactly one ERROR broadcast.
        assertTrue(svc.queueDownload(url + "page.mp3") && svc.queueDownload(url + "missing.mp3"));
        AndroidHost.runStartedServices();
        assertEquals(ERROR, svc.getItem(url + "page.mp3").status);
        assertEquals(ERROR, svc.getItem(url + "missing.mp3").status);
        assertEquals(2, Collections.frequency(got, "ERROR"));
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void cancelStopsRunningAndQueuedDownloads() throws Exception {
        String u = url + "slow.mp3", q = url + "q.mp3";
        assertTrue(svc.queueDownload(u) && svc.queueDownload(q));
        // The test builds the downloader itself and adopts it, so the downloads and the cancels
        // all reach one instance and share its set of cancelled URIs.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
        AndroidHost.adopt(downloader);
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // This wait makes sure u's copy is already under way before any cancel is sent.
        assertTrue(requested.await(5, TimeUnit.SECONDS));
        svc.cancelDownload(q);
        // The third start is q's cancel. onStartCommand marks q at once while the worker is still
        // busy with u, so q's queued request is cancelled when the worker reaches it.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
        svc.cancelDownload(u);
        AndroidHost.runStartedServices();
        assertEquals(CANCELLED, svc.getItem(u).status);
        assertEquals(CANCELLED, svc.getItem(q).status);
        // Neither URI leaves a file: u's partial file is removed and q's was never written.
        assertFalse(new File(svc.getItemPath(u)).exists() || new File(svc.getItemPath(q)).exists());
    }

    @Test
    public void deletesWithAndWithoutNetwork() {
        String a = url + "a.mp3", b = url + "b.mp3";
        svc.queueDownload(a);
        svc.queueDownload(b);
        AndroidHost.runStartedServices();
        File fa = new File(svc.getItemPath(a)), fb = new File(svc.getItemPath(b));
        assertTrue(svc.deleteItem(a));
        shadowOf(cm).setActiveNetworkInfo(null);
        // A DELETE intent delivered with no network still removes b's file, so deleting does not
        // need the network.
        AndroidHost.deliver(new Intent(P + "AudioCache.action.DELETE").setClass(app, AudioCacheService.class).putExtra(X + "FROM_URI", b));
        assertFalse(fa.exists() || fb.exists());
        assertEquals(2, Collections.frequency(got, "DELETED"));
        assertFalse(svc.isCached(a) || svc.isCached(b));
        // Once deleted, b is no longer cached and is read back as READY.
        assertEquals(READY, svc.getItem(b).status);
    }

    @Test
    public void savesAndLoadsInNewService() throws Exception {
        svc.setCurrentFile("s.cache");
        svc.setItemStatus("u", DOWNLOADED);
        svc.setItemSaved("u", true);
        AndroidHost.deliver(new Intent(P + "AudioCache.action.SAVE_CACHE").setClass(app, AudioCacheService.class));
        AndroidHost.runStartedServices();
        assertTrue(got.toString(), got.containsAll(asList("ERROR", "SAVED")));
        // r.cache is only on disk, as after a restart of the app
        Files.copy(app.getFileStreamPath("s.cache").toPath(), app.getFileStreamPath("r.cache").toPath());
        sc.destroy();
        bind();
        // an item collected before any file was chosen is kept in the loaded map
        svc.setItemStatus("c", READY);
        svc.setCurrentFile("r.cache");
        AndroidHost.runStartedServices();
        assertTrue(got.contains("LOADED"));
        assertTrue(svc.isCached("u") && svc.hasItem("c"));
        assertEquals(DOWNLOADED, svc.getItem("u").status);
    }

    @Test
    public void mergesAndDeletesOtherFile() {
        svc.setCurrentFile("m1.cache");
        svc.setItemStatus("u1", READY);
        svc.setCurrentFile("m2.cache");
        svc.setItemStatus("u2", READY);
        // Merging adds m1's items to the current map and deletes m1's file.
        svc.requestMergeAndDelete("m1.cache");
        AndroidHost.runStartedServices();
        assertTrue(got.contains("LOADED"));
        assertTrue(svc.hasItem("u1") && svc.hasItem("u2"));
        assertFalse(app.getFileStreamPath("m1.cache").exists());
        // A second request for a file that no longer exists starts no service.
        svc.requestMergeAndDelete("m1.cache");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadForOldFileLandsThroughUpdater() throws Exception {
        String u = url + "a.mp3";
        svc.setCurrentFile("u1.cache");
        svc.queueDownload(u);
        // Switching files before the download runs means the result must land in u1.cache, not in
        // the current map.
        svc.setCurrentFile("u2.cache");
        AndroidHost.runStartedServices();
        assertFalse(svc.hasItem(u));
        assertTrue(got.contains("DOWNLOADED"));
        // The old file is read back directly to check that the download was recorded there.
        AudioCacheMap old = new AudioCacheMap(9, null);
        old.read(app.openFileInput("u1.cache"));
        assertTrue(old.isCached(u));
        assertEquals(DOWNLOADED, old.getStatus(u));
        assertTrue(new File(old.getPath(u)).exists());
    }

    @Test
    public void overflowDeletesLeastRecentlyUsedFile() {
        String a = url + "a.mp3", b = url + "b.mp3";
        svc.queueDownload(a);
        svc.queueDownload(b);
        AndroidHost.runStartedServices();
        File fa = new File(svc.getItemPath(a)), fb = new File(svc.getItemPath(b));
        // b's file becomes a directory that can't be deleted
        assertTrue(fb.delete() && new File(fb, "x").mkdirs());
        // Reading a makes it more recently used than b, so b is evicted first.
        svc.getItem(a);
        // With a default size of N, a, b and these N-1 items make N+1, one too many, so b is
        // evicted; its delete fails, which is broadcast as ERROR, yet b still leaves the map.
        for (int i = 1; i < AudioCacheService.getDefaultCacheSize(); i++) {
            svc.setItemStatus("u" + i, READY);
        }
        idle();
        assertTrue(svc.hasItem(a) && fa.exists());
        assertFalse(svc.hasItem(b));
        assertTrue(got.contains("ERROR"));
        // One more item overflows again, and this time a, now the least recently used, is evicted
        // and its file deleted.
        svc.setItemStatus("u", READY);
        idle();
        assertFalse(svc.hasItem(a) || fa.exists());
        assertTrue(got.contains("DELETED"));
    }

    @Test
    public void boundSettersAreBroadcast() {
        String u = "http://host/x/song.ogg";
        svc.setItemStatus(u, QUEUED);
        svc.updateItemStatus(u, 40, DOWNLOADING);
        assertTrue(svc.hasItem(u));
        // A DOWNLOADING item that is not saved is not cached; setting it saved makes it cached.
        assertFalse(svc.isCached(u));
        svc.setItemSaved(u, true);
        assertTrue(svc.isCached(u));
        assertEquals(40, svc.getItem(u).progress);
        // The name is the last segment of the URI's path.
        assertEquals("song.ogg", svc.getItemName(u));
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath(), svc.getCacheDirectory());
        idle();
        // Only the two status changes are broadcast; setting the saved flag sends nothing.
        assertEquals(asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING"), got);
    }
}
