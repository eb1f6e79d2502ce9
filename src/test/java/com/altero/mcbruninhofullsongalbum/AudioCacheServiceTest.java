/*
 * Drives AudioCacheService through its intents and its bound calls under Robolectric. ServiceHost
 * delivers start intents and runs queued worker jobs when runAll is called. Results are checked
 * through local broadcasts, files on disk and the service's queries. Each test resets ServiceHost
 * and clears the cache maps by name, since those are static and outlive a single service. A
 * loopback HttpServer serves the same AUDIO bytes on every path, labelled as HTML for .html paths
 * and as audio otherwise. It can also hold a /slow response half sent until the test releases it.
 */
package com.altero.mcbruninhofullsongalbum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * AudioCacheService started and bound as Android runs it, its workers run by ServiceHost, the
 * audio served by a loopback HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by the service's actions, broadcasts and extras, each built as P plus a
     * suffix.
     */
    private static final String P = "com.altero.mcbruninhofullsongalbum.";
    /**
     * 20000 bytes, so the /slow response can stop at 10000 with data still to come.
     */
    private static final byte[] AUDIO = new byte[20000];
    /**
     * Every matching broadcast in arrival order. Tests search from the end so the latest one wins,
     * and compare indexes to check order.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Counts HTTP requests, so a test can show a cached track was not fetched again.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Opened once /slow has sent its first half, so the test knows the download is mid-transfer.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Opened by the test, or by tearDown, to let the /slow handler send the rest.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Accept header of the latest request, volatile because the handler runs on a server thread.
     */
    private volatile String accept;
    private Application app;
    private HttpServer server;

    static {
        // A pattern rather than zeros, so a stored file with lost or misplaced bytes fails
        // assertArrayEquals.
        for (int i = 0; i < AUDIO.length; i++)
            AUDIO[i] = (byte) (i * 31);
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ServiceHost.reset();
        // Names used by the tests below are cleared so maps left by another test do not leak in.
        for (String name : new String[] {"saved", "other", "main", "first", "second"})
            AudioCacheService.putCacheMap(name, null);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED"})
            filter.addAction(P + "AudioCache.broadcast." + action);
        // With the default category in the filter, broadcasts that carry it still match;
        // broadcasts without categories match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);

        // Port 0 picks a free loopback port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached thread pool lets other requests be served while a /slow handler is blocked on
        // release.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            String path = exchange.getRequestURI().getPath();
            // The type follows the path, so .html URLs look like a web page and exercise the
            // service's content-type check.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The full length is declared up front, so the half-sent /slow body stays incomplete
            // until release.
            exchange.sendResponseHeaders(200, AUDIO.length);
            OutputStream out = exchange.getResponseBody();
            int sent = 0;
            if (path.startsWith("/slow")) {
                // Half now, the rest once the test has delivered the cancel.
                sent = AUDIO.length / 2;
                out.write(AUDIO, 0, sent);
                out.flush();
                requested.countDown();
                try {
                    // Waits at most 10 seconds, so a test that never releases cannot hold the
                    // handler forever.
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            out.write(AUDIO, sent, AUDIO.length - sent);
            out.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Frees any /slow handler still waiting before the server stops.
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent intent(String action, String extra, String value) {
        // Explicit intent for AudioCacheService with one string extra; callers add more with
        // putExtra.
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(P + "extra." + extra, value);
    }

    // The last broadcast of the service with this action and FROM_URI (or FILENAME), or null.
    private Intent received(String action, String key) {
        Intent found = null;
        // A match on either extra counts, so one helper serves download broadcasts keyed by URL
        // and cache-file broadcasts keyed by name.
        for (Intent intent : received)
            if (intent.getAction().equals(P + "AudioCache.broadcast." + action)
                && (key.equals(intent.getStringExtra(P + "extra.FROM_URI")) || key.equals(intent.getStringExtra(P + "extra.FILENAME"))))
                found = intent;
        return found;
    }

    @Test
    public void downloadStoresTheServedAudioAndLeavesTheForeground() throws Exception {
        String song = url("/song.mp3");
        AudioCacheService service = ServiceHost.start(intent("DOWNLOAD", "FROM_URI", song));
        // Checked before runAll: starting a download puts the service in the foreground before any
        // worker runs.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        ServiceHost.runAll();

        Intent downloaded = received("DOWNLOADED", song);
        // TO_PATH of DOWNLOADED is where the bytes landed; the service's own queries must then
        // report the same path and DOWNLOADED status.
        String path = downloaded.getStringExtra(P + "extra.TO_PATH");
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals("audio/*", accept);
        assertTrue(service.isCached(song));
        assertEquals(path, service.getItemSourcePath(song));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getCacheItem(song).status);
        // Once its only download has finished, the service has left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cachedAudioIsReusedWebPagesAreRefusedAndRunningDownloadsCancelled() throws Exception {
        String song = url("/song.mp3");
        AudioCacheService service = ServiceHost.bindable(AudioCacheService.class);
        service.queueDownload(song);
        ServiceHost.runAll();
        ServiceHost.start(intent("DOWNLOAD", "FROM_URI", song));
        // The DOWNLOAD intent for an already cached track queued no further service start.
        assertNull(shadowOf(app).peekNextStartedService());
        ServiceHost.runAll();
        assertEquals(service.getCachedFilePath(song), received("ALREADY_IN_CACHE", song).getStringExtra(P + "extra.TO_PATH"));
        // Still one request: the cached file was reused, and ALREADY_IN_CACHE carries its path.
        assertEquals(1, requests.get());
        assertTrue(shadowOf(service).isForegroundStopped());
        // OVERWRITE fetches a cached track again.
        ServiceHost.start(intent("DOWNLOAD", "FROM_URI", song).putExtra(P + "extra.OVERWRITE", true));
        ServiceHost.runAll();
        // OVERWRITE makes a second request, and the service leaves the foreground again
        // afterwards.
        assertEquals(2, requests.get());
        assertTrue(shadowOf(service).isForegroundStopped());

        String page = url("/page.html");
        service.queueDownload(page);
        ServiceHost.runAll();
        // The server answered 200 with text/html, which the service treats as an error. Status
        // becomes ERROR, an ERROR broadcast names the URL in FILE with the content type in its
        // message, and no file is kept.
        assertEquals(CacheItem.CacheStatus.ERROR, service.getCacheItem(page).status);
        Intent error = received.get(received.size() - 1);
        assertEquals(P + "AudioCache.broadcast.ERROR", error.getAction());
        assertEquals(page, error.getStringExtra(P + "extra.FILE"));
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertFalse(new File(service.getCachedFilePath(page)).exists());
        assertFalse(service.isCached(page));

        String slow = url("/slow.mp3");
        service.queueDownload(slow);
        // queueDownload left a start intent pending; delivering it starts the download on a worker
        // that then blocks mid-body.
        ServiceHost.start(shadowOf(app).getNextStartedService());
        // Waits until half the body is sent, so the cancel arrives during the transfer.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        // cancelDownload also leaves a start intent pending, which is delivered next.
        service.cancelDownload(slow);
        // The host delivers the cancel on the main thread while the download runs.
        ServiceHost.start(shadowOf(app).getNextStartedService());
        // Only now does the server send the rest. The worker must still end CANCELLED, with
        // neither the target nor its .part file on disk.
        release.countDown();
        ServiceHost.runAll();
        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getCacheItem(slow).status);
        assertFalse(new File(service.getCachedFilePath(slow)).exists());
        assertFalse(new File(service.getCachedFilePath(slow) + ".part").exists());
    }

    @Test
    public void deleteAndTheItemPastTheCapacityRemoveTheFile() throws Exception {
        String first = url("/first.mp3");
        String second = url("/second.mp3");
        AudioCacheService service = ServiceHost.bindable(AudioCacheService.class);
        service.queueDownload(first);
        service.queueDownload(second);
        ServiceHost.runAll();
        File firstFile = new File(service.getCachedFilePath(first));
        File secondFile = new File(service.getCachedFilePath(second));
        assertTrue(firstFile.exists() && secondFile.exists());

        ServiceHost.start(intent("DELETE", "FROM_URI", first));
        ServiceHost.runAll();
        assertFalse(firstFile.exists());
        // DELETED carries the removed file's path, and the item is no longer cached.
        assertEquals(firstFile.getPath(), received("DELETED", first).getStringExtra(P + "extra.TO_PATH"));
        assertFalse(service.isCached(first));

        // Both are the oldest items once 1024 newer ones are added.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++)
            service.setItemStatus("key" + i, CacheItem.CacheStatus.READY);
        ServiceHost.runAll();
        // Eviction runs during runAll: second, the oldest item left, loses both its file and its
        // cache item, and DELETED reports the path.
        assertFalse(secondFile.exists());
        assertEquals(secondFile.getPath(), received("DELETED", second).getStringExtra(P + "extra.TO_PATH"));
        assertFalse(service.hasCacheItem(second));
    }

    @Test
    public void savedItemsLoadInANewServiceAndALoadWaitsForTheSave() {
        AudioCacheService service = ServiceHost.bindable(AudioCacheService.class);
        service.switchToCache("saved");
        ServiceHost.runAll();
        // SET_ITEM takes the status as the name of a CacheStatus value.
        ServiceHost.start(intent("SET_ITEM", "FROM_URI", "k1").putExtra(P + "extra.STATUS", "DOWNLOADED"));
        Intent onlyIfChanged = intent("SAVE_CACHE", "FILENAME", "").putExtra(P + "extra.ONLY_IF_CHANGED", true);
        // With ONLY_IF_CHANGED, this first save writes because SET_ITEM changed the map, and SAVED
        // names the file.
        ServiceHost.start(onlyIfChanged);
        ServiceHost.runAll();
        assertNotNull(received("SAVED", "saved"));
        // Repeating it with nothing changed queues no save.
        ServiceHost.start(onlyIfChanged);
        assertNull(shadowOf(app).peekNextStartedService());

        service.setItemValue("k2", 1000);
        ServiceHost.start(intent("SAVE_CACHE", "FILENAME", "saved"));
        // SAVE_CACHE then LOAD_CACHE of the same file queues only the AudioCacheSaver start; the
        // load is held until the save finishes, so LOADED follows SAVED.
        ServiceHost.start(intent("LOAD_CACHE", "FILENAME", "saved"));
        Intent saver = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
        assertNull(shadowOf(app).peekNextStartedService());
        ServiceHost.start(saver);
        ServiceHost.runAll();
        assertTrue(received.indexOf(received("SAVED", "saved")) < received.indexOf(received("LOADED", "saved")));

        // Destroying the service, resetting the host and clearing the static map leave only the
        // file, so the fresh service must read k1 and k2 from disk.
        service.onDestroy();
        ServiceHost.runAll();
        ServiceHost.reset();
        AudioCacheService.putCacheMap("saved", null);
        AudioCacheService fresh = ServiceHost.bindable(AudioCacheService.class);
        assertNotSame(service, fresh);
        ServiceHost.start(intent("LOAD_CACHE", "FILENAME", "saved"));
        ServiceHost.runAll();
        fresh.switchToCache("saved");
        // Switching to the file just loaded queues no further start.
        assertNull(shadowOf(app).peekNextStartedService());
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, fresh.getCacheItem("k1").status);
        assertEquals(1000, fresh.getCacheItem("k2").value);
    }

    @Test
    public void mergeAndDeleteCacheTakesTheOtherFileOnce() {
        AudioCacheService service = ServiceHost.bindable(AudioCacheService.class);
        service.switchToCache("other");
        ServiceHost.runAll();
        service.setItemStatus("k1", CacheItem.CacheStatus.DOWNLOADED);
        service.switchToCache("main");
        ServiceHost.runAll();
        service.setItemStatus("k2", CacheItem.CacheStatus.READY);
        File otherFile = app.getFileStreamPath("other");
        // Leaving other for main wrote other's file.
        assertTrue(otherFile.exists());

        // The merge loads other (LOADED broadcast), adds k1 with its status next to k2, deletes
        // the file and drops other's map. A second merge then queues no start.
        service.mergeAndDeleteCache("other");
        ServiceHost.runAll();
        assertNotNull(received("LOADED", "other"));
        assertTrue(service.hasCacheItem("k1") && service.hasCacheItem("k2"));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getCacheItem("k1").status);
        assertFalse(otherFile.exists());
        assertNull(AudioCacheService.getCacheMap("other"));
        service.mergeAndDeleteCache("other");
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() {
        String song = url("/song.mp3");
        AudioCacheService service = ServiceHost.bindable(AudioCacheService.class);
        // The first file chosen takes over the items gathered before it.
        service.setItemStatus("gathered", CacheItem.CacheStatus.READY);
        service.switchToCache("first");
        ServiceHost.runAll();
        assertTrue(service.hasCacheItem("gathered"));
        // Queued while first is current but run after the switch to second, the download is
        // recorded in first, so second does not report it as cached.
        service.queueDownload(song);
        service.switchToCache("second");
        ServiceHost.runAll();
        String path = received("DOWNLOADED", song).getStringExtra(P + "extra.TO_PATH");
        assertTrue(new File(path).exists());
        assertFalse(service.isCached(song));
        assertTrue(shadowOf(service).isForegroundStopped());

        // Read back from the file alone.
        AudioCacheService.putCacheMap("first", null);
        service.switchToCache("first");
        ServiceHost.runAll();
        assertTrue(service.isCached(song));
        // The path stored in first matches the one the DOWNLOADED broadcast gave.
        assertEquals(path, service.getCachedFilePath(song));
    }
}
