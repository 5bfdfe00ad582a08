/*
 * Checks three background tasks that fetch track information: ItemLookupTask reads a live stream's
 * status page from a local HTTP server, while AssetInfoFetcher and MetadataStreamTask read tags
 * through Robolectric's metadata retriever shadow. Both callbacks append to one list, heard, in
 * arrival order. Each test removes what it expects and then asserts the list is empty, so an extra
 * or missing callback fails it. Every task goes through finish, because the callbacks reach the
 * list only when the main looper runs.
 */
package com.Lorvaza.sansinternet;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class InfoTaskTest
{
    /**
     * Servers made by host are kept here and stopped after each test, so their threads and ports
     * do not outlive it.
     */
    private final List<HttpServer> servers = new ArrayList<>();
    /**
     * Tags arrive as TrackInfo or null, lookups as StreamMetadata, and lookup errors as a "status
     * body" string, all in one ordered list.
     */
    private final List<Object> heard = new ArrayList<>();
    private final InfoCallback tags = heard::add;
    private final ItemLookupTask.DownloadListener lookup = new ItemLookupTask.DownloadListener()
    {
        @Override
        public void onDownloadComplete(StreamMetadata metadata)
        {
            heard.add(metadata);
        }

        @Override
        public void onDownloadError(String data, int status)
        {
            heard.add(status + " " + data);
        }
    };

    @After
    public void stopServers()
    {
        for (HttpServer server : servers)
            server.stop(0);
    }

    /** A host whose /7.html answers a browser with the given body; gives a stream uri on it. */
    private String host(String body) throws Exception
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            // Only a User-Agent beginning with "Mozilla" gets 200 and any other gets 403, so a
            // lookup succeeds only if the task presents itself as a browser.
            boolean browser = exchange.getRequestHeaders().getFirst("User-Agent").startsWith("Mozilla");
            exchange.sendResponseHeaders(browser ? 200 : 403, bytes.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(bytes);
            }
        });
        server.start();
        servers.add(server);
        // Port 0 let the system choose a free port, read back here. The server answers nothing but
        // /7.html, so a lookup that succeeds on this /live?x=1 uri shows the task asked for
        // /7.html on the same host and port.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live?x=1";
    }

    /** Waits for the background work, then runs the main thread's part. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception
    {
        // get blocks up to ten seconds for the background half and throws on timeout or failure;
        // the result callback is posted to the main looper, which idle then runs.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void liveStreamStatusIsReadFrom7Html() throws Exception
    {
        ItemLookupTask task = new ItemLookupTask(lookup);
        // The asserts below fix the field order: 3 current, 1 status, 7 peak, 100 maximum, 5
        // unique, 128 bitrate, and everything after the sixth comma, comma included, as the title.
        task.execute(host("<html><body>3,1,7,100,5,128,Artist - Song, live</body></html>"));
        finish(task);
        StreamMetadata metadata = (StreamMetadata) heard.remove(0);
        assertEquals(1, metadata.status);
        assertEquals(3, metadata.currentListeners);
        assertEquals(5, metadata.uniqueListeners);
        assertEquals(7, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Artist - Song, live", metadata.getSongTitle());
        assertTrue(heard.isEmpty());

        // A host that answers with another page: the error with its body, then no status.
        task = new ItemLookupTask(lookup);
        task.execute(host("<html><body>Not here</body></html>"));
        finish(task);
        // The error carries -1 and the whole page, and the second callback is the very instance
        // StreamMetadata.empty() returns, as assertSame checks.
        assertEquals("-1 <html><body>Not here</body></html>", heard.get(0));
        assertSame(StreamMetadata.empty(), heard.get(1));
    }

    @Test
    public void tagsOfABundledOrRemoteFileReachTheCallback() throws Exception
    {
        // The asset covers the first four bytes of an empty temp file. The DataSource is built
        // from the same descriptor, offset and length, so the tags registered on it are the ones
        // the fetcher's retriever finds.
        File file = File.createTempFile("track", ".wav");
        AssetFileDescriptor asset = new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 4);
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 0, 4);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2001");
        AssetInfoFetcher fetcher = new AssetInfoFetcher(tags);
        fetcher.execute(asset);
        finish(fetcher);
        TrackInfo info = (TrackInfo) heard.remove(0);
        assertEquals("Artist Album 2001", info.artist + " " + info.album + " " + info.year);

        // Nothing listens on port 1; the shadow answers by uri, so no connection is made.
        String remote = "http://127.0.0.1:1/remote.mp3";
        ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_ARTIST, "Remote");
        MetadataStreamTask task = new MetadataStreamTask(tags);
        task.execute(remote);
        finish(task);
        assertEquals("Remote", ((TrackInfo) heard.remove(0)).artist);

        // A file that cannot be read gives no tags.
        String broken = "http://127.0.0.1:1/broken.mp3";
        // The shadow throws on this source, and the task is expected to hand null to the callback.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());
        task = new MetadataStreamTask(tags);
        task.execute(broken);
        finish(task);
        assertNull(heard.remove(0));
        assertTrue(heard.isEmpty());
    }

    @Test
    public void aCancelledTaskCallsBackNothing() throws Exception
    {
        ItemLookupTask task = new ItemLookupTask(lookup);
        task.execute(host("<html><body>1,1,1,1,1,1,</body></html>"));
        // Waiting on get lets the background half finish first, so cancel lands between it and the
        // main-thread delivery. AsyncTask then calls onCancelled instead of onPostExecute, and
        // neither listener method may run.
        task.get(10, TimeUnit.SECONDS);
        task.cancel(true);
        shadowOf(getMainLooper()).idle();
        assertTrue(heard.isEmpty());
    }
}
