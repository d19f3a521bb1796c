/*
 * Runs FileDownloader and AudioCacheService end to end under Robolectric against an HTTP server on
 * a free loopback port. setUp serves three paths and registers one local receiver for every
 * downloader and cache broadcast, so each test can read back the actions in the order they
 * arrived. Services the app starts are never run on their own: each test takes the next started
 * intent from the shadow application and runs it through runNext or run, so the order of steps is
 * chosen by the test. The /slow.mp3 path stops halfway on the halfSent and resume latches, which
 * lets startSlow and finishSlow hand a cancel to a download that is still running on a worker
 * thread.
 */
package com.mivorio.dev614087.app991869;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * FileDownloader and AudioCacheService started the way the screens start them, against a small
 * HTTP server on 127.0.0.1. The test stands in for the system: it runs the services that the app
 * starts and hands them their intents.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of every action and extra name; actions() strips it and last() matches against it.
     */
    private static final String P = "com.mivorio.dev614087.app991869.";
    private static final int MIB = 1024 * 1024;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver when the main looper delivers local broadcasts, so actions() and
     * last() idle the looper before they read it.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    /**
     * Every service built by cacheService(), so tearDown can destroy each one.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    /** /slow sends half of its body, counts this down and waits for resume before the rest. */
    private final CountDownLatch halfSent = new CountDownLatch(1);
    /**
     * Counted down once, by finishSlow or by tearDown; a /slow handler waits at most 20 seconds on
     * it.
     */
    private final CountDownLatch resume = new CountDownLatch(1);
    private HttpServer server;
    private String tmpdir;
    private Thread worker;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, and url() reads the real one back; backlog 0
        // takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> send(exchange, "audio/mpeg", 5 * MIB, null));
        server.createContext("/page", exchange -> send(exchange, "text/html", 1000, null));
        // 6 MiB sent as two 3 MiB halves: the first half is flushed before the handler blocks, so
        // the download is partway through when halfSent opens.
        server.createContext("/slow.mp3", exchange -> send(exchange, "audio/mpeg", 6 * MIB, halfSent));
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(P + "FileDownloader.broadcast." + action);
        }
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR",
                "LOADED", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // With CATEGORY_DEFAULT in the filter, broadcasts that carry that category also match;
        // broadcasts with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Android points java.io.tmpdir at the app's cache directory when it starts the process.
        tmpdir = System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
    }

    @After
    public void tearDown() {
        // Lets go of a /slow handler that is still blocked before stop(0) shuts the server down
        // without waiting, so that handler doesn't sit out its 20 second wait.
        resume.countDown();
        server.stop(0);
        for (ServiceController<AudioCacheService> service : services) {
            service.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // setProperty returned the previous value in setUp; putting it back keeps the cache
        // directory out of later tests.
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    /**
     * Declares a fixed Content-Length and writes the body in two halves of length / 2 bytes each.
     * Every length used here is even, so the halves add up to the declared length, e.g. 5 MiB = 2
     * × 2.5 MiB. When half is given, the handler counts it down after the first flush and waits
     * for resume before it writes the rest.
     */
    private void send(HttpExchange exchange, String type, int length, CountDownLatch half) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, length);
        try (OutputStream out = exchange.getResponseBody()) {
            byte[] bytes = new byte[length / 2];
            out.write(bytes);
            out.flush();
            if (half != null) {
                half.countDown();
                resume.await(20, TimeUnit.SECONDS);
            }
            out.write(bytes);
        } catch (IOException | InterruptedException e) {
            // The client went away: a cancelled download.
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Returns the action suffixes in arrival order: with prefix "FileDownloader.broadcast.", P +
     * "FileDownloader.broadcast.PROGRESS" becomes "PROGRESS". Actions outside the prefix are
     * skipped.
     */
    private List<String> actions(String prefix) {
        ShadowLooper.idleMainLooper();
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getAction().startsWith(P + prefix)) {
                actions.add(intent.getAction().substring((P + prefix).length()));
            }
        }
        return actions;
    }

    /**
     * Searches from the end, so the newest intent with exactly this action is returned; null if
     * none has arrived.
     */
    private Intent last(String action) {
        ShadowLooper.idleMainLooper();
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).getAction().equals(P + action)) {
                return received.get(i);
            }
        }
        return null;
    }

    private Intent download(String url, File target) {
        return new Intent(app, FileDownloader.class).putExtra(FileDownloader.EXTRA_FROM_URI, url)
                .putExtra(FileDownloader.EXTRA_TO_PATH, target.getPath());
    }

    /** Runs the next service the app started, as the system would, and checks its class. */
    private void runNext(Class<? extends IntentService> type) {
        // getNextStartedService removes the earliest start that hasn't been taken yet, so the
        // assertion also checks the order in which the app started its services.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        run(type, intent);
    }

    private static void run(Class<? extends IntentService> type, Intent intent) {
        // create, onHandleIntent for this one intent and destroy all run on the calling thread;
        // idling afterwards delivers the broadcasts the service posted.
        Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Runs a download of /slow.mp3 on a worker thread, as the service's own thread would, while the
     * test (the main thread) can hand the service a cancel once half of it was sent.
     */
    private FileDownloader startSlow(Intent request) throws InterruptedException {
        // Only create() runs here. The intent is handled on the worker, which leaves the main
        // thread free to call onStartCommand with a cancel.
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
        worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        // Fails the test unless the server has flushed the first half within 10 seconds.
        assertTrue(halfSent.await(10, TimeUnit.SECONDS));
        return downloader;
    }

    private void finishSlow() throws InterruptedException {
        resume.countDown();
        // A bounded join: if the downloader hangs, the test goes on and its own assertions fail.
        worker.join(10000);
    }

    /** Waits for a FileDeleteTask: its work runs on a background thread, its result on the main one. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 1000 times with 10 ms sleeps, about 10 seconds, idling the main looper each
        // time so a posted result can run. It never fails by itself, so callers assert afterwards.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    private ServiceController<AudioCacheService> cacheService() {
        // Only create() runs; each test delivers start commands itself through withIntent and
        // startCommand.
        ServiceController<AudioCacheService> service = Robolectric.buildService(AudioCacheService.class,
                new Intent(app, AudioCacheService.class)).create();
        services.add(service);
        return service;
    }

    private Intent cacheIntent(String action, String uri) {
        // The data URI is null; the FROM_URI extra is null too for SAVE_CACHE and LOAD_CACHE.
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(P + "extra.FROM_URI", uri);
    }

    /** A service that has downloaded /track.mp3. */
    private ServiceController<AudioCacheService> cachedTrack() {
        ServiceController<AudioCacheService> service = cacheService();
        // Flags 0, start id 1. The cache service starts a FileDownloader, and runNext runs it to
        // the end on this thread, so the file is complete when this method returns.
        service.withIntent(cacheIntent("DOWNLOAD", url("/track.mp3"))).startCommand(0, 1);
        runNext(FileDownloader.class);
        return service;
    }

    /** The service as a screen gets it: through the binder. */
    @SuppressWarnings("unchecked")
    private static AudioCacheService bound(ServiceController<AudioCacheService> service) {
        // The binder's service field gives the running instance; tests call its methods directly,
        // as a screen would.
        return ((ServiceBinder<AudioCacheService>) service.get().onBind(service.getIntent())).service.get();
    }

    private boolean downloadNotificationShows() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A null lookup under the download notification id means no download notification is
        // showing.
        return shadowOf(manager).getNotification(R.id.audio_download_notification) != null;
    }

    @Test
    public void fileDownloaderWritesTheFileAndReportsProgress() {
        File target = new File(app.getFilesDir(), "track.mp3");
        Intent request = download(url("/track.mp3"), target).putExtra(P + "extra.AUTOPLAY", true);
        // The AUTOPLAY extra has to come back on the DOWNLOADED broadcast.
        run(FileDownloader.class, request);

        assertEquals(5 * MIB, target.length());
        // Exactly two PROGRESS reports for this 5 MiB body; the last one must have reached at
        // least 4 MiB of the 5.
        assertEquals(Arrays.asList("DOWNLOADING", "PROGRESS", "PROGRESS", "DOWNLOADED"), actions("FileDownloader.broadcast."));
        Intent progress = last("FileDownloader.broadcast.PROGRESS");
        assertEquals(5 * MIB, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        assertTrue(progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0) >= 4 * MIB);
        Intent done = last("FileDownloader.broadcast.DOWNLOADED");
        assertEquals(url("/track.mp3"), done.getStringExtra(FileDownloader.EXTRA_FROM_URI));
        assertEquals(target.getPath(), done.getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertTrue(done.getBooleanExtra(P + "extra.AUTOPLAY", false));
    }

    @Test
    public void fileDownloaderStopsOnAMatchingCancel() throws Exception {
        File target = new File(app.getFilesDir(), "slow.mp3");
        Intent request = download(url("/slow.mp3"), target).putExtra(FileDownloader.EXTRA_TIMESTAMP, 200L);
        // The cancel names the same URI with a later timestamp, 300 against the request's 200, and
        // it arrives on the main thread while the worker is blocked halfway.
        startSlow(request).onStartCommand(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, url("/slow.mp3")).putExtra(FileDownloader.EXTRA_TIMESTAMP, 300L), 0, 2);
        finishSlow();

        List<String> actions = actions("FileDownloader.broadcast.");
        // How many PROGRESS reports arrive depends on timing, so they are removed before the order
        // is compared.
        actions.removeAll(Arrays.asList("PROGRESS"));
        assertEquals(Arrays.asList("DOWNLOADING", "CANCELLED"), actions);
        assertFalse(target.exists());
    }

    @Test
    public void fileDownloaderReportsAnUnreachableUrlOrARefusedTypeAsError() throws IOException {
        int closedPort;
        // The socket is bound and closed at once, leaving a port nothing listens on, so the first
        // request is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        File target = new File(app.getFilesDir(), "x.mp3");
        run(FileDownloader.class, download("http://127.0.0.1:" + closedPort + "/x.mp3", target));
        // /page answers text/html, which this request lists as unacceptable; the error message
        // must name that type.
        run(FileDownloader.class, download(url("/page"), target)
                .putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Arrays.asList("text/html"))));

        assertEquals(Arrays.asList("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR"), actions("FileDownloader.broadcast."));
        // Neither failure may leave a file at the target path.
        assertTrue(last("FileDownloader.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertFalse(target.exists());
    }

    @Test
    public void downloadCachesTheTrackAndPlaysIt() {
        String uri = url("/track.mp3");
        // The cache starts this PLAY intent once the file is ready; the shadow application records
        // that start as a started service.
        PendingIntent play = PendingIntent.getService(app, 1, new Intent(P + "action.PLAY", null, app, AudioCacheService.class), 0);
        Intent request = cacheIntent("DOWNLOAD", uri).putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play);
        ServiceController<AudioCacheService> service = cacheService();
        AudioCacheService cache = bound(service);
        service.withIntent(request).startCommand(0, 1);
        // The notification shows as soon as the download is queued, before the downloader runs.
        assertTrue(downloadNotificationShows());
        runNext(FileDownloader.class);

        assertEquals(P + "action.PLAY", shadowOf(app).getNextStartedService().getAction());
        assertFalse(downloadNotificationShows());
        List<String> states = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getAction().equals(P + "AudioCache.broadcast.STATUS_CHANGE")) {
                states.add(intent.getStringExtra(P + "extra.STATUS"));
            }
        }
        // The STATUS extras of STATUS_CHANGE broadcasts, in arrival order, trace each state the
        // item passes through.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states);
        assertTrue(cache.isCached(uri));
        assertEquals(5 * MIB, new File(cache.getFilePath(uri)).length());
        assertEquals(cache.getFilePath(uri), last("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));

        // Download and play again: the cached file plays at once.
        service.withIntent(request).startCommand(0, 2);
        // The second request finds the file cached: it reports ALREADY_IN_CACHE with the same path
        // and starts PLAY, but no new FileDownloader.
        assertEquals(cache.getFilePath(uri), last("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertEquals(P + "action.PLAY", shadowOf(app).getNextStartedService().getAction());
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(downloadNotificationShows());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws InterruptedException {
        ServiceController<AudioCacheService> service = cachedTrack();
        AudioCacheService cache = bound(service);
        File file = new File(cache.getFilePath(url("/track.mp3")));
        service.withIntent(cacheIntent("DELETE", url("/track.mp3"))).startCommand(0, 2);

        // The delete works on a background thread and reports on the main one, so the test polls
        // for the DELETED broadcast.
        await(() -> last("AudioCache.broadcast.DELETED") != null);
        assertEquals(file.getPath(), last("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(cache.isCached(url("/track.mp3")));
    }

    @Test
    public void cancelDownloadStopsTheDownload() throws InterruptedException {
        String uri = url("/slow.mp3");
        ServiceController<AudioCacheService> service = cacheService();
        AudioCacheService cache = bound(service);
        service.withIntent(cacheIntent("DOWNLOAD", uri)).startCommand(0, 1);
        // The FileDownloader start that the cache made is taken and run on a worker by startSlow.
        FileDownloader downloader = startSlow(shadowOf(app).getNextStartedService());
        // Checked before the main looper has been idled again, while the worker is held halfway
        // through the body.
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(uri).state);
        cache.cancelDownload(uri);
        // cancelDownload starts a cancel for FileDownloader; it is handed to the downloader that
        // is still running, as the system would deliver it to a live service.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        finishSlow();

        // Delivers the broadcasts the worker posted, including the one that marks the item
        // CANCELLED.
        ShadowLooper.idleMainLooper();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(uri).state);
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertFalse(downloadNotificationShows());
    }

    @Test
    public void saveCacheAndLoadCacheWriteAndReadBackTheMap() {
        String uri = url("/a.mp3");
        ServiceController<AudioCacheService> service = cacheService();
        AudioCacheService cache = bound(service);
        cache.setCurrentFile("saved.dat");
        // Setting the first file starts an AudioCacheLoader, which runs before anything else is
        // started.
        runNext(AudioCacheLoader.class);
        cache.setItemDownloaded(uri, true);
        service.withIntent(cacheIntent("SAVE_CACHE", null)).startCommand(0, 1);
        runNext(AudioCacheSaver.class);
        assertEquals("saved.dat", last("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));

        service.withIntent(cacheIntent("LOAD_CACHE", null)).startCommand(0, 2);
        // Run by hand, so that the map the loader registers is seen before the service takes it in.
        Intent load = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
        // getCache returns the map the loader registered under the file name; it is a new map
        // until the LOADED broadcast reaches the service.
        AudioCacheMap loaded = AudioCacheService.getCache("saved.dat");
        assertNotSame(cache.audioCache, loaded);
        assertTrue(loaded.isCached(uri));
        // last() idles the main looper and so delivers LOADED; only after that does the service
        // hold the loaded map itself.
        assertEquals("saved.dat", last("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
        assertSame(loaded, cache.audioCache);
    }

    @Test
    public void setCurrentFileSavesTheOldMapAndLoadAndMergeTakesItInOnce() throws InterruptedException {
        String uri = url("/a.mp3");
        AudioCacheService cache = bound(cacheService());
        // Known before the first file is set: the first file adopts it.
        cache.setItemDownloaded(uri, true);
        cache.setCurrentFile("old.dat");
        runNext(AudioCacheLoader.class);
        // Switching files first saves the old map and then loads the new one, so the saver and the
        // loader are run in the order they were started.
        cache.setCurrentFile("new.dat");
        runNext(AudioCacheSaver.class);
        runNext(AudioCacheLoader.class);
        assertEquals("old.dat", last("AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
        // The map for new.dat doesn't track the URI that old.dat holds.
        assertFalse(cache.isTracked(uri));

        // A later run of the app: the old file is no longer in memory.
        AudioCacheService.registerCache("old.dat", null);
        // With the in-memory registration cleared, loadAndMerge has to start a loader that reads
        // old.dat from storage.
        cache.loadAndMerge("old.dat");
        runNext(AudioCacheLoader.class);
        assertEquals("old.dat", last("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(cache.isCached(uri));
        // old.dat is still on disk when the loader returns, so the test polls until the file is
        // gone.
        await(() -> !app.getFileStreamPath("old.dat").exists());
        assertFalse(app.getFileStreamPath("old.dat").exists());
        // A second merge of the same name starts no service at all, so its entries are taken in
        // only once.
        cache.loadAndMerge("old.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aDownloadEndingAfterASwitchIsRecordedInTheFileItWasStartedFor() {
        String uri = url("/track.mp3");
        ServiceController<AudioCacheService> service = cacheService();
        AudioCacheService cache = bound(service);
        cache.setCurrentFile("first.dat");
        runNext(AudioCacheLoader.class);
        service.withIntent(cacheIntent("DOWNLOAD", uri)).startCommand(0, 1);
        // The download intent is taken now but run only after the switch to second.dat, so it
        // finishes while a different file is current.
        Intent download = shadowOf(app).getNextStartedService();
        cache.setCurrentFile("second.dat");
        runNext(AudioCacheSaver.class);
        runNext(AudioCacheLoader.class);
        run(FileDownloader.class, download);
        // The finished download is recorded through an AudioCacheUpdater, which is run here.
        runNext(AudioCacheUpdater.class);

        assertNotNull(last("AudioCache.broadcast.DOWNLOADED"));
        assertFalse(downloadNotificationShows());
        assertFalse(cache.isTracked(uri));
        // Clears the registration so the check below reads first.dat back from storage and not
        // from memory.
        AudioCacheService.registerCache("first.dat", null);
        run(AudioCacheLoader.class, new Intent(app, AudioCacheLoader.class).putExtra(P + "extra.FILENAME", "first.dat"));
        assertTrue(AudioCacheService.getCache("first.dat").isCached(uri));
    }

    @Test
    public void connectionPolicyRefusesDownloadsAndDeletes() {
        AudioCacheService cache = bound(cachedTrack());
        // A static flag that every test shares; the finally puts it back so a failing assertion
        // can't leave downloads refused for later tests.
        ConnectionPolicy.downloadsAllowed = false;
        try {
            assertFalse(cache.deleteItem(url("/track.mp3")));
            assertFalse(cache.downloadFile(url("/other.mp3")));
        } finally {
            ConnectionPolicy.downloadsAllowed = true;
        }
        // The refused delete leaves the file, and the refused download is neither tracked nor
        // started, nor does it show a notification.
        assertTrue(new File(cache.getFilePath(url("/track.mp3"))).exists());
        assertFalse(cache.isTracked(url("/other.mp3")));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(downloadNotificationShows());
    }
}
