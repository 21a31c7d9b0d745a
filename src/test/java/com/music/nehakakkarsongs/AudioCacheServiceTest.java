/*
 * Exercises AudioCacheService, its bound AudioCacheControl view and AudioCacheLoader under
 * Robolectric, with a local HTTP server that answers every path with the same body. setUp records
 * each local broadcast the cache sends and grabs the download notification when the first
 * DOWNLOADED broadcast arrives; tests then assert on that record through received. Work the
 * service passes on is driven by run, which idles the main looper and runs each started
 * IntentService to completion until none is pending, while waitFor polls for results that finish
 * on other threads. writeCacheFile and readCacheFile go through AudioCacheMap so a test can seed a
 * cache file or inspect one the service saved.
 */
package com.music.nehakakkarsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the extras that have no public constant here; tests append ONLY_IF_CHANGED,
     * AUTOPLAY, AUTOPLAY_INTENT, FILE and MERGE_AND_DELETE to it.
     */
    private static final String EXTRA = "com.music.nehakakkarsongs.extra.";
    /**
     * Body served for every request and written into local files; only its length matters, as the
     * download test compares saved file sizes and notification progress against 20000.
     */
    private static final byte[] AUDIO = new byte[20000];

    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private BroadcastReceiver receiver;
    private HttpServer server;
    /**
     * Every broadcast received so far, in arrival order; received searches it from the front, and
     * tests clear it to look at later replies only.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Download notification as it stood when the first DOWNLOADED broadcast arrived; later
     * downloads could replace it before the test looks.
     */
    private Notification progressNotification;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // IntentFilter actions match exactly, so each reply the tests look for must be listed with
        // its full prefix.
        for (String action : new String[] {"STATUS_CHANGE", "SAVED", "LOADED", "DOWNLOADING",
                "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR"}) {
            filter.addAction("com.music.nehakakkarsongs.AudioCache.broadcast." + action);
        }
        // An intent matches only if all its categories are in the filter, so this lets through
        // broadcasts that carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
                if (intent.getAction().endsWith("DOWNLOADED") && (progressNotification == null)) {
                    progressNotification = shadowOf((NotificationManager) app.getSystemService(
                            Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
                }
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Only created, not started: tests call onStartCommand or the service's methods
        // themselves, and tearDown destroys it.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // Port 0 lets the system pick a free port; url reads the real one back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Paths ending in .html are answered as text/html so htmlAnswerIsRefused gets a page
            // instead of audio; all others claim audio/mpeg.
            boolean page = exchange.getRequestURI().getPath().endsWith(".html");
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html" : "audio/mpeg");
            // Declares exactly AUDIO.length bytes, which the body written below must fill.
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
            }
        });
        server.start();
    }

    /** LocalBroadcastManager is one for the process, so what a test registers leaves with it. */
    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** The host's part: delivers broadcasts and runs each service that was started, until none is left. */
    private void run() throws Exception {
        // Idling first delivers pending broadcasts and main-thread work, which may start further
        // services; each started intent is taken off the queue once and run in a fresh instance of
        // its class, and the loop ends when the queue is empty after an idle.
        for (Intent next; ; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if ((next = shadowOf(app).getNextStartedService()) == null) {
                return;
            }
            // asSubclass throws if a started component is not an IntentService, so only those may
            // be started during these tests.
            Class<? extends IntentService> cls =
                    Class.forName(next.getComponent().getClassName()).asSubclass(IntentService.class);
            Robolectric.buildIntentService(cls, next).create().handleIntent();
        }
    }

    /** Waits for an AsyncTask's result to reach the main thread. */
    private void waitFor(BooleanSupplier done) throws Exception {
        // At most 500 rounds of 10 ms, about five seconds, idling the main looper each round so
        // results posted from background threads get handled; the assertion after the loop fails
        // on timeout.
        for (int i = 0; (i < 500) && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Returns the first broadcast with this action whose source URI or FILE extra equals url, or
     * any with the action when url is null; null if none arrived.
     */
    private Intent received(String action, String url) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals("com.music.nehakakkarsongs.AudioCache.broadcast." + action) &&
                    ((url == null) || url.equals(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI)) ||
                            url.equals(intent.getStringExtra(EXTRA + "FILE")))) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Writes AUDIO to a real file in the app's files directory, for tests that need the service to
     * find or delete something on disk.
     */
    private File audioFile(String name) throws Exception {
        File file = new File(app.getFilesDir(), name);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(AUDIO);
        }
        return file;
    }

    /**
     * Seeds a cache file with one DOWNLOADED item at the given path, serialized by
     * AudioCacheMap.write into the app's private storage.
     */
    private void writeCacheFile(String filename, String url, String path) throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setFilePath(url, path);
        map.setStatus(url, CacheItem.CacheStatus.DOWNLOADED);
        try (OutputStream out = app.openFileOutput(filename, 0)) {
            map.write(out);
        }
    }

    /**
     * Parses a cache file from private storage into a new map so a test can inspect what the
     * service wrote.
     */
    private AudioCacheMap readCacheFile(String filename) throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        try (InputStream in = app.openFileInput(filename)) {
            map.read(in);
        }
        return map;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientActsOnCurrentCache() throws Exception {
        // onBind hands back a ServiceBinder, and the cast makes the calls below go through the
        // AudioCacheControl interface rather than the service class.
        AudioCacheControl control =
                ((ServiceBinder<AudioCacheControl>) service.onBind(new Intent())).getService();
        control.setStatus("u1", CacheItem.CacheStatus.QUEUED);
        control.setPinned("u1", true);
        // Delivers the STATUS_CHANGE broadcast that setStatus queued.
        run();

        assertEquals("QUEUED", received("STATUS_CHANGE", "u1").getStringExtra(AudioCacheService.EXTRA_STATUS));
        assertTrue(control.isQueued("u1"));
        assertTrue(control.getItem("u1").pinned);
        assertFalse(control.isCached("u1"));
        // An unknown URL still yields an item, with an empty url, rather than null.
        assertEquals("", control.getItem("u2").url);
    }

    @Test
    public void mapEvictsLeastRecentlyUsedUnpinnedItem() throws Exception {
        File kept = audioFile("kept.mp3");
        File evicted = audioFile("evicted.mp3");
        // Worked count: with default size N, the map gets pinned, old and u0 to u(N-2), N+1 items
        // in all; pinned is the least recently used but exempt, so old is the one evicted and its
        // file deleted.
        service.cache.setFilePath("pinned", kept.getPath());
        service.setPinned("pinned", true);
        service.cache.setFilePath("old", evicted.getPath());
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize() - 1; i++) {
            service.setStatus("u" + i, CacheItem.CacheStatus.READY);
        }
        run();

        assertTrue(kept.exists());
        assertFalse(evicted.exists());
        assertEquals(evicted.getPath(),
                received("DELETED", "old").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertEquals("", service.getFilePath("old"));
        assertEquals(kept.getPath(), service.getFilePath("pinned"));
    }

    @Test
    public void saveCacheWritesFileOnlyIfChanged() throws Exception {
        service.setStatus("u1", CacheItem.CacheStatus.READY);
        // A save with no ONLY_IF_CHANGED extra writes unconditionally and names the file in its
        // SAVED reply.
        Intent save = new Intent(AudioCacheService.ACTION_SAVE_CACHE)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "saved.json");
        service.onStartCommand(save, 0, 1);
        run();
        assertEquals("saved.json", received("SAVED", null).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertEquals("u1", readCacheFile("saved.json").getItem("u1").url);

        broadcasts.clear();
        // putExtra changes save itself, so from here save carries ONLY_IF_CHANGED true; nothing
        // changed since the first save, so no SAVED arrives.
        service.onStartCommand(save.putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 2);
        run();
        assertNull(received("SAVED", null));

        // A change made while a save is in flight is still unsaved after that save's reply.
        service.onStartCommand(new Intent(save).putExtra(EXTRA + "ONLY_IF_CHANGED", false), 0, 3);
        Thread.sleep(10);
        service.setStatus("u2", CacheItem.CacheStatus.READY);
        Thread.sleep(10);
        run();
        broadcasts.clear();
        // Because save still carries ONLY_IF_CHANGED true, a SAVED reply here shows u2's change
        // was not marked saved by the earlier save.
        service.onStartCommand(save, 0, 4);
        run();
        assertNotNull(received("SAVED", null));
    }

    @Test
    public void switchCacheLoadsFileAndMergesEarlierChanges() throws Exception {
        writeCacheFile("switch.json", "u1", "/music/u1.mp3");
        // u2 is set before run lets the load finish, so the loaded file has to be merged with it
        // rather than replace it.
        service.switchCache("switch.json", false);
        service.setStatus("u2", CacheItem.CacheStatus.QUEUED);
        run();

        assertEquals("switch.json", received("LOADED", null).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(service.isCached("u1"));
        // getFileName gives the path's last segment, /music/u1.mp3 becoming u1.mp3.
        assertEquals("u1.mp3", service.getFileName("u1"));
        assertTrue(service.isQueued("u2"));
    }

    @Test
    public void loadCacheReloadsCurrentFileAndMissingFileIsAnError() throws Exception {
        // No reload.json exists yet, so the switch ends in an ERROR broadcast and no LOADED.
        service.switchCache("reload.json", false);
        run();
        assertNotNull(received("ERROR", ""));
        assertNull(received("LOADED", null));

        writeCacheFile("reload.json", "u3", "/music/u3.mp3");
        // ACTION_LOAD_CACHE names no file and reloads the current one, reload.json, now written.
        service.onStartCommand(new Intent(AudioCacheService.ACTION_LOAD_CACHE), 0, 1);
        run();
        assertNotNull(received("LOADED", null));
        assertTrue(service.isCached("u3"));
    }

    @Test
    public void mergeAndDeleteFoldsAnotherFileIntoCurrentCache() throws Exception {
        writeCacheFile("old.json", "u4", "/music/u4.mp3");
        // AudioCacheLoader is started directly, and run executes it since it is an IntentService.
        app.startService(new Intent(app, AudioCacheLoader.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "old.json")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        run();
        // The old file is not yet gone when run returns, so its removal is polled for.
        waitFor(() -> !app.getFileStreamPath("old.json").exists());

        assertNotNull(received("LOADED", null));
        assertTrue(service.isCached("u4"));
        // Afterwards the deleted file counts as not found and has no cache map registered under
        // its name.
        assertTrue(AudioCacheService.isNotFound(app, "old.json"));
        assertNull(AudioCacheService.getCacheMap("old.json"));
    }

    @Test
    public void downloadFetchesFilesPinsThemAndSavesCache() throws Exception {
        service.switchCache("downloads.json", false);
        run();
        // Only the first download asks to autoplay, handing this intent for the service to send.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        service.onStartCommand(new Intent(AudioCacheService.ACTION_DOWNLOAD)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url("a.mp3"))
                .putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", play), 0, 1);
        service.onStartCommand(new Intent(AudioCacheService.ACTION_DOWNLOAD)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url("b.mp3")), 0, 2);
        run();

        for (String name : new String[] {"a.mp3", "b.mp3"}) {
            assertNotNull(received("DOWNLOADING", url(name)));
            String path = received("DOWNLOADED", url(name)).getStringExtra(AudioCacheService.EXTRA_TO_PATH);
            assertEquals(AUDIO.length, new File(path).length());
            assertTrue(service.getItem(url(name)).pinned);
            assertTrue(service.isCached(url(name)));
        }
        // Captured at the first DOWNLOADED broadcast, the notification already shows all 20000
        // bytes as progress.
        assertEquals(AUDIO.length, progressNotification.extras.getInt(Notification.EXTRA_PROGRESS));
        // The PendingIntent's broadcast goes through the context, not LocalBroadcastManager, so
        // the shadow's list of sent broadcasts holds it.
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertNotNull(received("SAVED", null));
        // The saved file includes b.mp3, so the save came after the second download finished.
        assertTrue(readCacheFile("downloads.json").isCached(url("b.mp3")));
    }

    @Test
    public void downloadOfCachedFileIsAlreadyInCache() throws Exception {
        File file = audioFile("cached.mp3");
        service.cache.setFilePath("u5", file.getPath());
        service.setStatus("u5", CacheItem.CacheStatus.DOWNLOADED);
        // download reports true even when nothing has to be fetched.
        assertTrue(service.download("u5"));
        run();

        assertEquals(file.getPath(), received("ALREADY_IN_CACHE", "u5").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // A cached file is handed out directly: its status moves on to READY and the service
        // leaves the foreground.
        assertEquals(CacheItem.CacheStatus.READY, service.getItem("u5").status);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlAnswerIsRefused() throws Exception {
        assertTrue(service.download(url("page.html")));
        run();

        Intent error = received("ERROR", url("page.html"));
        // The refusal names the content type the server sent, and nothing is left at the item's
        // file path.
        assertTrue(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertFalse(new File(service.getFilePath(url("page.html"))).exists());
        assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(url("page.html")).status);
    }

    @Test
    public void downloadEndingAfterSwitchIsRecordedInItsFile() throws Exception {
        service.switchCache("first.json", false);
        run();
        // The switch to second.json is queued before run, so this download completes after its
        // cache was replaced.
        service.download(url("c.mp3"));
        service.switchCache("second.json", false);
        run();

        assertNotNull(received("DOWNLOADED", url("c.mp3")));
        AudioCacheMap first = readCacheFile("first.json");
        // The result is written into first.json, pinned, while the now current second.json knows
        // nothing of it.
        assertTrue(first.isCached(url("c.mp3")));
        assertTrue(first.getItem(url("c.mp3")).pinned);
        assertFalse(service.isCached(url("c.mp3")));
    }

    @Test
    public void deleteRemovesFile() throws Exception {
        File file = audioFile("delete.mp3");
        service.cache.setFilePath("u6", file.getPath());
        service.setPinned("u6", true);
        service.setStatus("u6", CacheItem.CacheStatus.DOWNLOADED);
        service.onStartCommand(new Intent(AudioCacheService.ACTION_DELETE)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, "u6"), 0, 1);
        // Polls for the DELETED reply, idling the main looper until it is delivered, instead of
        // calling run.
        waitFor(() -> received("DELETED", "u6") != null);

        assertFalse(file.exists());
        // Deleting also clears the pin that was set before it.
        assertFalse(service.getItem("u6").pinned);
    }
}
