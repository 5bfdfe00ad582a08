/*
 * Exercises Audio555641's row menu and options menu against local HTTP servers: sharing a row and
 * the playing track, track info for a live stream with its status, for a host whose status page
 * fails and for a remote file's tags, and downloading, playing the copy, cancelling and deleting
 * through AudioCacheService. Class setup writes a 20000-byte song.wav and starts badHost, which
 * answers 404 to every path and counts requests. Before each test StandInServer starts on the
 * temporary folder and a four-row list is saved for the screen to load; after it the Host closes
 * and the server stops.
 */
package com.Lorvaza.sansinternet;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** Audio555641's jobs, through the screen as the launcher starts it, with remote rows on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class Audio555641Test {
    /**
     * A class rule, so song.wav stays on disk for every test in the class.
     */
    @ClassRule public static final TemporaryFolder FOLDER = new TemporaryFolder();
    /**
     * Static and never reset, so it counts every request badHost gets across all tests in the
     * class.
     */
    private static final AtomicInteger badHostAsked = new AtomicInteger();
    private static HttpServer badHost;
    private static String server;
    private static String elsewhere;
    private Host host;
    private Audio555641 screen;

    @BeforeClass
    public static void startServers() throws Exception {
        // Its contents are never read; only its length, 20000, is later checked against the cached
        // copy.
        Files.write(FOLDER.newFile("song.wav").toPath(), new byte[20000]);
        // A stream host whose /7.html is not a status page.
        badHost = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        badHost.createContext("/", exchange -> {
            badHostAsked.incrementAndGet();
            // A length of -1 sends no body, so every request gets an empty 404.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        badHost.start();
        elsewhere = "http://127.0.0.1:" + badHost.getAddress().getPort() + "/live";
    }

    @AfterClass
    public static void stopServers() {
        badHost.stop(0);
    }

    /**
     * Starts the stand-in server afresh, so its listener counts start at 0, saves the list LOAD reads
     * (a remote song, a live stream, an endless remote file, a stream on the bad host), then starts the screen.
     */
    @Before
    public void launch() throws Exception {
        // The port returned by start builds the base URL all remote rows use.
        server = "http://127.0.0.1:" + StandInServer.start(0, FOLDER.getRoot()) + "/";
        host = new Host();
        // This expander is set up through its fields rather than the two-argument constructor
        // other tests use.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
        expander.path = "Audio555641/playlist_998159_503402_555641";
        expander.ownerClassName = Audio555641.class.getName();
        // Rows 1 and 2 share the live URL: row 1 as a stream, row 2 as a url, which gives the
        // download that the last test sees stay DOWNLOADING until it is cancelled.
        expander.expand(new String[] {server + "song.wav", server + "live", server + "live", elsewhere},
                new String[] {"Song", "Radio", "Endless", "Elsewhere"}, new String[] {"A remote song.", "A live stream.", "", ""},
                new String[] {"url", "stream", "url", "stream"});
        new Playlist.PlaylistFileHandler(expander.build()).save(host.app, "Audio555641_playlist.json");
        screen = host.launch(Audio555641.class).get();
        host.await(() -> screen.recyclerView.getAdapter() != null && screen.recyclerView.getAdapter().getItemCount() == 4);
        host.idle();
    }

    @After
    public void stop() {
        host.close();
        StandInServer.stop();
    }

    private View row(int position) {
        // Looks the row up by adapter position; the holder is null for a row that is not laid out.
        return screen.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Opens a row's context menu as a long press does and picks the entry with that title. */
    private void pick(int position, String title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                screen.onContextItemSelected(menu.getItem(i));
                host.idle();
                return;
            }
        }
        // Reached only when no entry has that title, naming the title and row in the failure.
        fail("no " + title + " in the menu of row " + position);
    }

    private String shared() {
        // Takes the next activity the screen started, which must be a plain-text ACTION_SEND whose
        // text is returned.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Asks for a row's track info; gives the info dialog once it shows. */
    private AlertDialog trackInfo(int position) {
        pick(position, "Track info");
        // showingTrackInfo is a screen field polled until the lookup has finished and the dialog
        // shows.
        host.await(() -> screen.showingTrackInfo);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Closes it with its button. Robolectric prepares a managed dialog only when it makes it, so
     * the dialog is dropped too: the next showDialog prepares it again, as Android's does.
     */
    private void dismiss(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        screen.removeDialog(2);
    }

    private static String text(AlertDialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden section reads as null, so tests can assert that it is absent.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void sharesARowAndWhatIsPlaying() {
        pick(1, "Share");
        // The shared text is "Listening to ", the title, a space and the row's uri.
        assertEquals("Listening to Radio " + server + "live", shared());

        row(0).performClick();
        // The options menu share is read only once the service plays row 0.
        host.await(() -> host.service(AudioService.class).isPlaying());
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Song " + server + "song.wav", shared());
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusAndABadHostIsNotAskedAgain() throws Exception {
        // Holding a connection open to the live URL gives the status one listener; the server
        // restarts before each test so this count starts from 0.
        try (InputStream listener = new URL(server + "live").openStream()) {
            AlertDialog dialog = trackInfo(1);
            // The title section adds the status line's song title, song.wav, after a blank line.
            assertEquals("Radio\n\nsong.wav", text(dialog, R.id.title_text));
            // Each status field has its own line: online flag, current and unique listeners, peak,
            // maximum and bitrate.
            assertEquals("Online\n1 listening now (1 unique)\nPeak: 1 listeners\nMaximum: 32 listeners\nBitrate: 128 kbit/s",
                    text(dialog, R.id.shoutcast_text));
            dismiss(dialog);
        }

        // Asked twice: the 404 makes the screen record elsewhere as lastBadStreamUri, and the
        // second request for the same row does not reach badHost, so it counts one request.
        for (int i = 0; i < 2; i++) {
            AlertDialog dialog = trackInfo(3);
            assertEquals("Elsewhere", text(dialog, R.id.title_text));
            // No status section is shown when the status page fails.
            assertNull(text(dialog, R.id.shoutcast_text));
            dismiss(dialog);
        }
        assertEquals(elsewhere, screen.lastBadStreamUri);
        assertEquals(1, badHostAsked.get());
    }

    @Test
    public void trackInfoOfARemoteFileShowsItsTags() {
        String song = server + "song.wav";
        // Tags are registered with Robolectric's metadata retriever under the song's URL, so the
        // screen's lookup finds them.
        ShadowMediaMetadataRetriever.addMetadata(song, METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(song, METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(song, METADATA_KEY_YEAR, "2001");

        AlertDialog dialog = trackInfo(0);
        assertEquals("Song", text(dialog, R.id.title_text));
        assertEquals("A remote song.", text(dialog, R.id.description_text));
        // The three tag fields are joined into one string so a single assert compares all of them.
        assertEquals("Artist Album 2001", text(dialog, R.id.artist_text) + " " + text(dialog, R.id.album_text) + " " + text(dialog, R.id.year_text));
        // A remote file that is not a stream shows no status section.
        assertNull(text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void downloadsPlaysTheCachedCopyCancelsAndDeletesADownload() {
        AudioCacheService cache = host.service(AudioCacheService.class);
        String song = server + "song.wav";
        pick(0, "Download");
        // The download is done once the cache reports the item cached; the copy must hold the
        // whole 20000 bytes.
        host.await(() -> cache.isItemCached(song));
        File copy = new File(cache.getCachedPath(song));
        assertEquals(20000, copy.length());

        pick(0, "Download and play");
        AudioService player = host.service(AudioService.class);
        host.await(player::isPlaying);
        assertEquals("Song", player.getCurrentItem().title);
        // isStreaming false shows playback reads the cached file, not the server.
        assertFalse("plays the cached copy", player.isStreaming());

        String endless = server + "live";
        pick(2, "Download");
        // The live URL never ends, so this download stays DOWNLOADING until it is cancelled, then
        // becomes CANCELLED and is not cached.
        host.await(() -> cache.getCacheItem(endless).state == CacheItem.CacheState.DOWNLOADING);
        pick(2, "Cancel download");
        host.await(() -> cache.getCacheItem(endless).state == CacheItem.CacheState.CANCELLED);
        assertFalse(cache.isItemCached(endless));

        // Deleting the download removes the cache entry and the file on disk.
        pick(0, "Delete download");
        host.await(() -> !cache.isItemCached(song));
        assertFalse(copy.exists());
    }
}
