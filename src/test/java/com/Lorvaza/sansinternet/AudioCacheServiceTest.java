/*
 * Tests the offline audio cache end to end under Robolectric. A class-wide HTTP server
 * (StandInServer) serves a temporary folder holding tone.wav and an HTML page. Each test drives
 * AudioCacheService through direct calls or through start intents delivered by Host, then waits on
 * broadcasts or on a cache item's state. Before each test a new Host brings the service up on
 * audio_cache.dat and waits until its loader reports either LOADED or FILE_NOT_FOUND. After each
 * test the Host is closed and the static registration of the second cache file is cleared.
 * Assertions cover the map's cached flag, the file on disk and whether the download notification
 * is still posted.
 */
package com.Lorvaza.sansinternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The offline cache's jobs, driven through AudioCacheService as a screen drives it; remote files come from the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix joined with FROM_URI, AUTOPLAY or AUTOPLAY_INTENT to build the extra keys the service
     * reads from its start intents.
     */
    private static final String EXTRA = "com.Lorvaza.sansinternet.extra.";
    private static final String CACHE = "audio_cache.dat";
    /**
     * Second cache file, used only when a download must outlive a cache switch; stopServices
     * clears its registration after every test.
     */
    private static final String OTHER_CACHE = "Audio555291_cache.dat";
    /**
     * A class rule, so the folder and its two files are made once, outlive every test and stay the
     * server's root until the class ends.
     */
    @ClassRule public static final TemporaryFolder FOLDER = new TemporaryFolder();
    /** The bytes of the remote track the server offers as tone.wav. */
    private static final byte[] TONE = new byte[40000];
    /**
     * Base URL ending in a slash, so that server + "tone.wav" is a complete file URL.
     */
    private static String server;

    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    private AudioCacheService service;

    @BeforeClass
    public static void startServer() throws Exception {
        // Only the length of these bytes is ever asserted: against the progress maximum and
        // against the size of the cached file.
        Files.write(FOLDER.newFile("tone.wav").toPath(), TONE);
        // An HTML body served by the same server;
        // anErrorStatusOrAnHtmlAnswerEndsInErrorWithNothingCached expects a download of it to end
        // in ERROR.
        Files.write(FOLDER.newFile("page.html").toPath(), "<html><body>Moved</body></html>".getBytes());
        // The URL is built from the port that start returns, not from the 0 passed in.
        int port = StandInServer.start(0, FOLDER.getRoot());
        server = "http://127.0.0.1:" + port + "/";
    }

    @AfterClass
    public static void stopServer() throws Exception {
        StandInServer.stop();
    }

    @Before
    public void startService() {
        // A new Host per test, so receivers, recorded starts and services from one test never
        // reach the next.
        host = new Host();
        startCacheService();
    }

    @After
    public void stopServices() {
        host.close();
        // The cache map registry is static, so a map registered for OTHER_CACHE would otherwise
        // still be there when the next test starts.
        AudioCacheService.registerCacheMap(OTHER_CACHE, null);
    }

    private void startCacheService() {
        service = host.service(AudioCacheService.class);
        service.switchCache(CACHE);
        // Either broadcast counts as ready: LOADED when the cache file exists, FILE_NOT_FOUND on a
        // first run with an empty map.
        List<Intent> loaded = host.receive("com.Lorvaza.sansinternet.AudioCacheLoader.broadcast.LOADED", "com.Lorvaza.sansinternet.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        host.await(() -> !loaded.isEmpty());
    }

    /** Starts the cache service with the intent, as a screen does. */
    private void start(Intent intent) {
        // setClass makes the action intent explicit; deliverStarts then hands the queued start to
        // the service, as the system would.
        app.startService(intent.setClass(app, AudioCacheService.class));
        host.deliverStarts();
    }

    /**
     * Host records every service start; only those addressed to AudioService are the play intents
     * fired after a download.
     */
    private List<Intent> playerStarts() {
        List<Intent> plays = new ArrayList<>();
        for (Intent intent : host.started)
            if (intent.getComponent().getClassName().equals(AudioService.class.getName()))
                plays.add(intent);
        return plays;
    }

    private Notification downloadNotification() {
        // Returns null once the service has cancelled the download notification or never posted
        // it.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
    }

    private String download(String name) throws Exception {
        String uri = server + name;
        // enqueueDownload returns true when the download is accepted; the wait then polls the item
        // until it reaches DOWNLOADED.
        assertTrue(service.enqueueDownload(uri));
        host.await(() -> service.getCacheItem(uri).state == CacheItem.CacheState.DOWNLOADED);
        return uri;
    }

    @Test
    public void downloadsARemoteTrackIntoTheCache() throws Exception {
        // The service has handled the progress when this receiver, registered after it, hears of it.
        List<Notification> progress = new ArrayList<>();
        // The notification is read while the progress broadcast is being delivered, so the
        // assertion sees it as it stood during the download.
        host.receive(intent -> progress.add(downloadNotification()), "com.Lorvaza.sansinternet.FileDownloader.broadcast.PROGRESS");
        List<Intent> downloaded = host.receive("com.Lorvaza.sansinternet.AudioCache.broadcast.DOWNLOADED");

        String uri = download("tone.wav");

        // The progress maximum equals the 40000 bytes of tone.wav, so the notification takes its
        // total from the file's length.
        assertEquals(TONE.length, progress.get(0).extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(uri, downloaded.get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(service.getCacheItem(uri).cached);
        assertEquals(TONE.length, new File(service.getCachedPath(uri)).length());
        assertNull(downloadNotification());
    }

    @Test
    public void downloadAndPlaySendsThePlayIntentWhenDoneAndWhenAlreadyCached() throws Exception {
        String uri = server + "tone.wav";
        // The play intent is immutable, so the service can only send it as it was built.
        PendingIntent play = PendingIntent.getService(app, 0,
                new Intent("com.Lorvaza.sansinternet.audio.action.PLAY", null, app, AudioService.class), PendingIntent.FLAG_IMMUTABLE);
        Intent downloadAndPlay = new Intent("com.Lorvaza.sansinternet.AudioCache.action.DOWNLOAD")
                .putExtra(EXTRA + "FROM_URI", uri).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play);

        start(downloadAndPlay);
        // The first start has to download, so the test waits for the PendingIntent to reach
        // AudioService.
        host.await(() -> !playerStarts().isEmpty());
        assertTrue(service.isItemCached(uri));

        // Already cached: it plays at once, with no download and no notification left up.
        start(downloadAndPlay);
        // No wait here: with the track already cached, the play intent must be sent while the
        // start itself is handled.
        assertEquals(2, playerStarts().size());
        assertEquals("com.Lorvaza.sansinternet.audio.action.PLAY", playerStarts().get(1).getAction());
        assertNull(downloadNotification());
    }

    @Test
    public void aDownloadStartedBeforeACacheFileIsChosenIsKeptInThatFile() throws Exception {
        host.stop(AudioCacheService.class);
        // Dropping the static map means the new service has no cache chosen when the download
        // starts.
        AudioCacheService.registerCacheMap(CACHE, null);
        service = host.service(AudioCacheService.class);
        String uri = server + "tone.wav";
        List<Intent> downloaded = host.receive("com.Lorvaza.sansinternet.FileDownloader.broadcast.DOWNLOADED");
        start(new Intent("com.Lorvaza.sansinternet.AudioCache.action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
        // The cache file is chosen only after the download has been queued.
        service.switchCache(CACHE);

        host.await(() -> !downloaded.isEmpty());
        assertTrue(service.isItemCached(uri));
        assertEquals(TONE.length, new File(service.getCachedPath(uri)).length());
        assertNull(downloadNotification());
    }

    @Test
    public void cancelsARunningDownload() throws Exception {
        String uri = server + "live";
        service.enqueueDownload(uri);
        // Waiting for bytes on disk means the cancel hits a download that is running, not one
        // still in the queue.
        host.await(() -> new File(service.getCachedPath(uri)).length() > 0);

        service.cancelDownload(uri);
        host.await(() -> service.getCacheItem(uri).state == CacheItem.CacheState.CANCELLED);
        assertFalse(service.isItemCached(uri));
        // Cancelling also removes the partly written file.
        assertFalse(new File(service.getCachedPath(uri)).exists());
        assertNull(downloadNotification());
    }

    @Test
    public void deletesACachedFile() throws Exception {
        String uri = download("tone.wav");
        String path = service.getCachedPath(uri);

        start(new Intent("com.Lorvaza.sansinternet.AudioCache.action.DELETE").putExtra(EXTRA + "FROM_URI", uri));
        host.await(() -> !service.isItemCached(uri));
        assertFalse(new File(path).exists());
        // A deleted item goes back to READY rather than leaving the map.
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(uri).state);

        // A delete that ends after the service has stopped clears the flag in the service's map.
        download("tone.wav");
        // The map is taken before the service stops, because the test reads the flag from this
        // object once the service is gone.
        AudioCacheMap map = AudioCacheService.getCacheMap(CACHE);
        start(new Intent("com.Lorvaza.sansinternet.AudioCache.action.DELETE").putExtra(EXTRA + "FROM_URI", uri));
        host.stop(AudioCacheService.class);
        // Polls the map directly; the delete's result must land in it even though no service is
        // running.
        host.await(() -> !map.isCached(uri));
        assertFalse(new File(path).exists());
    }

    @Test
    public void resetsAStoredPositionAndKeepsTheCachedCopy() throws Exception {
        String uri = download("tone.wav");
        service.setItemProgress(uri, 42);

        // Setting the position back to 0 must not touch the cached flag or the DOWNLOADED state.
        service.setItemProgress(uri, 0);
        CacheItem item = service.getCacheItem(uri);
        assertEquals(0, item.progress);
        assertTrue(item.cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
    }

    @Test
    public void theCacheSurvivesARestartOfTheService() throws Exception {
        List<Intent> saved = host.receive("com.Lorvaza.sansinternet.AudioCache.broadcast.SAVED");
        String uri = download("tone.wav");
        // SAVED means the map has been written to disk; restarting before that would reload a file
        // without the new entry.
        host.await(() -> !saved.isEmpty());

        host.stop(AudioCacheService.class);
        // Without the registered map, the new service must read audio_cache.dat from disk.
        AudioCacheService.registerCacheMap(CACHE, null);
        startCacheService();
        assertTrue(service.isItemCached(uri));
        assertEquals(TONE.length, new File(service.getCachedPath(uri)).length());
    }

    @Test
    public void theUpdaterRecordsADownloadInTheCacheFileItWasStartedFor() throws Exception {
        String uri = server + "tone.wav";
        List<Intent> updated = host.receive("com.Lorvaza.sansinternet.AudioCacheUpdater.broadcast.SAVED");
        service.enqueueDownload(uri);
        // The switch comes right after the enqueue, while the download is still running.
        service.switchCache(OTHER_CACHE);
        host.await(() -> !updated.isEmpty());

        // Reads the cache file from disk, bypassing the service, to check what the updater wrote
        // into it.
        AudioCacheMap recorded = AudioCacheMap.read(app.getFileStreamPath(CACHE));
        assertTrue(recorded.isCached(uri));
        assertEquals(TONE.length, new File(recorded.getPath(uri)).length());
        // The service now reads OTHER_CACHE, which never recorded this URI.
        assertFalse(service.isItemCached(uri));
        assertNull(downloadNotification());
    }

    @Test
    public void anErrorStatusOrAnHtmlAnswerEndsInErrorWithNothingCached() throws Exception {
        String missing = server + "missing.wav";
        String html = server + "page.html";
        service.enqueueDownload(missing);
        service.enqueueDownload(html);
        // Both downloads are queued together, so the wait ends only once each has reached ERROR.
        host.await(() -> service.getCacheItem(missing).state == CacheItem.CacheState.ERROR
                && service.getCacheItem(html).state == CacheItem.CacheState.ERROR);
        for (String uri : new String[] {missing, html}) {
            assertFalse(service.isItemCached(uri));
            assertFalse(new File(service.getCachedPath(uri)).exists());
        }
        assertNull(downloadNotification());
    }
}
