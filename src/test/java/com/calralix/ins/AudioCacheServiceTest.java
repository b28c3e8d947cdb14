/*
 * Drives AudioCacheService, and the helper services it starts, against a local HTTP server, then
 * checks the files, the cache state and the local broadcasts. Robolectric only records the
 * services the app starts, so each test hands the recorded intent to the real class through
 * runNextStarted. It then waits on the broadcast receiver while idling the main looper. Every
 * service that create builds is kept in a list and destroyed after the test. One test clears the
 * in-memory map of its saved file, so that a fresh service must read that file from disk.
 */
package com.calralix.ins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The extra key the service reads the source URL from; the tests put it by this literal, so it
     * has to equal the service's own key.
     */
    private static final String EXTRA_FROM_URI = "com.calralix.ins.extra.FROM_URI";
    /**
     * The body served for every found path; the tests compare the downloaded file's bytes with it,
     * so only the bytes and the Content-Type matter.
     */
    private static final byte[] SONG = "ID3 not really an mp3".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast the receiver gets, in arrival order; await searches it, and a test clears it
     * to ignore earlier broadcasts.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Services built by create, destroyed in tearDown.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private HttpServer server;
    private String url;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and the real port is read back into url.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only these three paths exist; any other, such as missing.mp3, gets a 404.
            boolean found = path.equals("/song.mp3") || path.equals("/slow.mp3") || path.equals("/page.html");
            // .html is served as text/html so that the downloader's check on the type can be
            // tested; every other path is served as audio/mpeg.
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            // The slow path holds its answer for 300 ms, so a cancel can reach the downloader
            // while it is still waiting.
            if (path.startsWith("/slow")) sleep(300);
            // A length of -1 sends no body, as a 404 needs.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? SONG.length : -1);
            if (found) exchange.getResponseBody().write(SONG);
            exchange.close();
        });
        server.start();
        url = "http://localhost:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter();
        // The six result broadcasts of the cache service, each made of the shared prefix plus its
        // name.
        for (String a : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction("com.calralix.ins.AudioCache.broadcast." + a);
        }
        // An IntentFilter rejects any intent category it doesn't list, so the default category is
        // added to match broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /** Services stay registered with the one LocalBroadcastManager of the process unless destroyed. */
    private static void sleep(long ms) {
        try {
            // The HTTP handler may throw only IOException, so an interrupt is rethrown unchecked.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    @After
    public void tearDown() {
        // stop(0) closes the server without waiting for open exchanges.
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Runs for every service built, including those started through runNextStarted.
        for (ServiceController<?> service : services) service.destroy();
    }

    private <T extends Service> ServiceController<T> create(Class<T> type, Intent intent) {
        ServiceController<T> service = Robolectric.buildService(type, intent).create();
        services.add(service);
        return service;
    }

    /** Idles the main looper while workers run, until {@code done} or 5 s. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // On time-out it returns quietly, and the caller's assertion reports the failure; each
        // round's idling delivers what the workers posted to the main looper.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    /** The service's broadcast {@code what}, once it comes. */
    private Intent await(String what) throws InterruptedException {
        String action = "com.calralix.ins.AudioCache.broadcast." + what;
        waitFor(() -> received.stream().anyMatch(intent -> action.equals(intent.getAction())));
        // The first matching broadcast, or null after the time-out, which assertNotNull then
        // catches.
        return received.stream().filter(intent -> action.equals(intent.getAction())).findFirst().orElse(null);
    }

    /** Hands the next service the app started to the real service class, as Android would. */
    @SuppressWarnings("unchecked")
    private void runNextStarted(Class<? extends Service> expected) throws Exception {
        // getNextStartedService removes the intent it returns, so each call takes the next one in
        // start order.
        Intent next = shadowOf(app).getNextStartedService();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // Flags 0 and start id 1, as for a first start.
        create((Class<Service>) expected, next).startCommand(0, 1);
    }

    private ServiceController<AudioCacheService> start(String action, String uri) {
        Intent intent = new Intent(app, AudioCacheService.class).setAction("com.calralix.ins.AudioCache.action." + action)
                .putExtra(EXTRA_FROM_URI, uri);
        // Started with start id 1; the same controller takes later intents with higher ids.
        return create(AudioCacheService.class, intent).startCommand(0, 1);
    }

    private ServiceController<AudioCacheService> downloadSong() throws Exception {
        ServiceController<AudioCacheService> service = start("DOWNLOAD", url + "song.mp3");
        // The download request only records a FileDownloader start, which runs once it is handed
        // over here.
        runNextStarted(FileDownloader.class);
        assertNotNull(await("DOWNLOADED"));
        return service;
    }

    @Test
    public void downloadStoresTheFileReportsDownloadedAndAutoplays() throws Exception {
        // An immutable broadcast that the service is expected to fire when autoplay is set; the
        // last assertion looks for its action.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        Intent intent = new Intent(app, AudioCacheService.class).setAction(AudioCacheService.ACTION_DOWNLOAD)
                .putExtra(EXTRA_FROM_URI, url + "song.mp3").putExtra("com.calralix.ins.extra.AUTOPLAY", true)
                .putExtra("com.calralix.ins.extra.AUTOPLAY_INTENT", play);
        AudioCacheService service = create(AudioCacheService.class, intent).startCommand(0, 1).get();
        runNextStarted(FileDownloader.class);
        Intent downloaded = await("DOWNLOADED");
        String path = downloaded.getStringExtra("com.calralix.ins.extra.TO_PATH");
        // The file lands under the app's cache directory, and the item's file name matches the
        // URL's last segment, song.mp3.
        assertTrue(path.startsWith(app.getCacheDir().getPath()));
        assertEquals(new String(SONG), new String(Files.readAllBytes(new File(path).toPath())));
        assertTrue(service.isCached(url + "song.mp3"));
        assertEquals("song.mp3", service.getItem(url + "song.mp3").fileName);
        // get(0) expects the autoplay intent as the first broadcast sent through the app; the
        // local broadcasts don't go through it.
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void requestForACachedFileReportsAlreadyInCache() throws Exception {
        ServiceController<AudioCacheService> service = downloadSong();
        // The same service takes a second start, with id 2, for a URL that is already cached.
        service.withIntent(new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, url + "song.mp3"))
                .startCommand(0, 2);
        assertNotNull(await("ALREADY_IN_CACHE"));
        // No downloader is started for it, and the service leaves the foreground.
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void downloadFromAMissingUrlReportsErrorWithItsMessage() throws Exception {
        AudioCacheService service = start("DOWNLOAD", url + "missing.mp3").get();
        runNextStarted(FileDownloader.class);
        Intent error = await("ERROR");
        // The error broadcast carries the server's message, which includes the status code.
        assertTrue(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("404"));
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(url + "missing.mp3").status);
    }

    @Test
    public void downloaderRefusesHtmlAndStopsOnCancel() throws Exception {
        AudioCacheService service = start("DOWNLOAD", url + "page.html").get();
        runNextStarted(FileDownloader.class);
        // page.html answers 200 but as text/html, and the error names that type.
        assertTrue(await("ERROR").getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("text/html"));

        String slow = url + "slow.mp3";
        // Both calls record a FileDownloader start: first the download, then the cancel.
        service.requestDownload(slow);
        service.cancelDownload(slow);
        // The first recorded intent, the download, builds the downloader; the second, the cancel,
        // goes to the same instance as start id 2, while the slow path still holds the download
        // back.
        create(FileDownloader.class, shadowOf(app).getNextStartedService()).startCommand(0, 1)
                .withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        waitFor(() -> service.getItem(slow).status == CacheItem.CacheState.CANCELLED);
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(slow).status);
        // A cancelled download leaves no file at its path.
        assertFalse(new File(service.getFilePath(slow)).exists());
    }

    @Test
    public void aDownloadForAFileNoLongerSelectedIsRecordedInThatFile() throws Exception {
        // A null intent builds the service without a start command, and the test calls its methods
        // directly.
        AudioCacheService service = create(AudioCacheService.class, null).get();
        service.selectFile("a.dat");
        // Selecting a file starts a loader, which is cleared here so that the next recorded start
        // is the downloader.
        shadowOf(app).clearStartedServices();
        service.requestDownload(url + "song.mp3");
        Intent download = shadowOf(app).getNextStartedService();
        // The map switches to b.dat while the download is still only queued.
        service.selectFile("b.dat");
        shadowOf(app).clearStartedServices();
        create(FileDownloader.class, download).startCommand(0, 1);
        // The finished download starts AudioCacheUpdater from a worker thread, so the test waits
        // until that start is recorded.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        runNextStarted(AudioCacheUpdater.class);
        assertNotNull(await("DOWNLOADED"));
        // The result is written to a.dat, the file selected when the download was requested, as
        // read back from disk; the map now selected has no entry for the URL.
        assertTrue(AudioCacheMap.read(app, "a.dat").isCached(url + "song.mp3"));
        assertFalse(service.isTracked(url + "song.mp3"));
    }

    @Test
    public void deleteRemovesTheFileAndReportsDeleted() throws Exception {
        ServiceController<AudioCacheService> service = downloadSong();
        String path = service.get().getFilePath(url + "song.mp3");
        service.withIntent(new Intent(AudioCacheService.ACTION_DELETE).putExtra(EXTRA_FROM_URI, url + "song.mp3"))
                .startCommand(0, 2);
        // The deleted path comes back in the broadcast and equals the path the cached file had.
        assertEquals(path, await("DELETED").getStringExtra("com.calralix.ins.extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.get().isCached(url + "song.mp3"));
    }

    @Test
    public void aSavedCacheFileLoadsIntoAFreshService() throws Exception {
        ServiceController<AudioCacheService> service = downloadSong();
        AudioCacheService first = service.get();
        first.selectFile("saved.dat");
        // The loader for saved.dat runs here, so its map is loaded before the progress is set.
        runNextStarted(AudioCacheLoader.class);
        first.setProgress(url + "song.mp3", 1234);
        // The save action starts an AudioCacheSaver for the selected file, run on the next line.
        service.withIntent(new Intent(AudioCacheService.ACTION_SAVE_CACHE)).startCommand(0, 2);
        runNextStarted(AudioCacheSaver.class);
        assertEquals("saved.dat", await("SAVED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        AudioCacheService.putCacheMap("saved.dat", null); // as in a new process

        AudioCacheService fresh = create(AudioCacheService.class, null).get();
        fresh.selectFile("saved.dat");
        // Earlier broadcasts are dropped, any LOADED included, so that await waits for the fresh
        // service's.
        received.clear();
        runNextStarted(AudioCacheLoader.class);
        assertNotNull(await("LOADED"));
        CacheItem item = fresh.getItem(url + "song.mp3");
        assertTrue(item.downloaded);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.status);
        // The progress of 1234 set before saving survives the round trip, as do the status and the
        // file path.
        assertEquals(1234, item.progress);
        assertEquals(first.getFilePath(url + "song.mp3"), fresh.getFilePath(url + "song.mp3"));
    }

    @Test
    public void selectFileMergesTheUnnamedMapFirstThenSwitchesWithoutMerging() throws Exception {
        AudioCacheService service = create(AudioCacheService.class, null).get();
        // Set before any file is selected, so it goes into the unnamed map.
        service.setStatus("k", CacheItem.CacheState.QUEUED);
        service.selectFile("one.dat");
        assertTrue(service.isTracked("k"));
        // Switching to another file doesn't carry k along; back on one.dat it is there again,
        // merged in by the first selection.
        service.selectFile("two.dat");
        assertFalse(service.isTracked("k"));
        service.selectFile("one.dat");
        assertTrue(service.isTracked("k"));
    }

    @Test
    public void mergeFromCacheMergesDeletesAndThenSkipsTheFile() throws Exception {
        // A map with no name, written to old.dat in the app's files directory.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setState("old", CacheItem.CacheState.READY);
        old.write(app, "old.dat");
        AudioCacheService service = create(AudioCacheService.class, null).get();
        service.selectFile("main.dat");
        shadowOf(app).clearStartedServices();
        service.setStatus("new", CacheItem.CacheState.READY);
        // The merge loads old.dat through an AudioCacheLoader, which broadcasts LOADED with that
        // file name.
        service.mergeFromCache("old.dat");
        runNextStarted(AudioCacheLoader.class);
        assertEquals("old.dat", await("LOADED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(service.isTracked("old"));
        assertTrue(service.isTracked("new"));
        // old.dat is deleted once merged, which may happen after LOADED arrives, so the test waits
        // for it.
        waitFor(() -> !app.getFileStreamPath("old.dat").exists());
        assertFalse(app.getFileStreamPath("old.dat").exists());
        service.mergeFromCache("old.dat");
        // A second merge of the now missing file starts no service.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
