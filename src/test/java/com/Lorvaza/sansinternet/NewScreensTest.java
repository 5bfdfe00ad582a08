/*
 * Drives the playlist screens through Host. Each test launches a screen as the launcher would,
 * waits until its RecyclerView adapter holds the expected rows, and asks for track info as a row's
 * context menu does. The info dialog's visible texts are joined with " | " and compared. The cases
 * cover a live stream served by StandInServer, a host that always answers 404, bundled files whose
 * tags come from the metadata retriever shadow, and a missing file. Every bundled file descriptor
 * maps to one data source key, so a single registered artist answers for all of them.
 */
package com.Lorvaza.sansinternet;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** What the screens do their own way: the managers of Audio555287 and Audio555628, and each screen's track-info helpers. */
@RunWith(RobolectricTestRunner.class)
public class NewScreensTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * JUnit builds a new instance for each test, so each test gets its own Host, and close has to
     * run after each one to destroy its screens, services and receivers.
     */
    private final Host host = new Host();
    private HttpServer badHost;

    @After
    public void close() {
        host.close();
        // badHost is set only by the track-info helper, so only those tests have servers to stop.
        if (badHost != null) {
            StandInServer.stop();
            badHost.stop(0);
        }
        // Clears the descriptor mapping, so bundled files in later tests get their own sources.
        DataSource.reset();
    }

    @Test
    public void eachOpensWithItsListThroughItsOwnManager() {
        for (Class<? extends AudioPlaylistScreen> type : Arrays.asList(Audio555287.class, Audio555628.class)) {
            // The manager's actions and broadcasts carry the screen's name, and its class is the
            // screen's name plus "_PlaylistManager", as the match below expects.
            String manager = "com.Lorvaza.sansinternet." + type.getSimpleName() + ".PlaylistManager.";
            // Registered before launch so that no reply is missed; each screen gets its own list
            // and its own prefix.
            List<Intent> replies = host.receive(manager + "broadcast.PLAYLIST_NOT_LOADED", manager + "broadcast.PLAYLIST_EXPANDED");
            RecyclerView rows = host.launch(type).get().findViewById(R.id.recycler);
            host.await(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 3);

            // Started requests to this screen's manager come first, in start order, then its
            // broadcasts: with no saved list the load fails, and an expand from the bundled arrays
            // follows.
            List<String> actions = new ArrayList<>();
            for (Intent intent : host.started)
                if (intent.getComponent().getClassName().equals(type.getName() + "_PlaylistManager"))
                    actions.add(intent.getAction());
            for (Intent reply : replies)
                actions.add(reply.getAction());
            assertEquals(Arrays.asList(manager + "action.LOAD", manager + "action.EXPAND",
                manager + "broadcast.PLAYLIST_NOT_LOADED", manager + "broadcast.PLAYLIST_EXPANDED"), actions);
            PlaylistAdapter adapter = (PlaylistAdapter) rows.getAdapter();
            assertEquals("Tone A, Tone B, Tone C", adapter.getItem(0).title + ", " + adapter.getItem(1).title + ", " + adapter.getItem(2).title);
        }
    }

    @Test
    public void audio555287ShowsTrackInfoThroughItsHelpers() throws Exception {
        showsTrackInfoThroughItsHelpers(Audio555287.class, true);
    }

    @Test
    public void audio555628ShowsTrackInfoThroughItsHelpers() throws Exception {
        showsTrackInfoThroughItsHelpers(Audio555628.class, true);
    }

    @Test
    public void audio555291ShowsTrackInfoThroughItsHelpers() throws Exception {
        showsTrackInfoThroughItsHelpers(Audio555291.class, true);
    }

    /** Its bundled-file helpers are Audio555306Test's. */
    @Test
    public void audio555306ShowsLiveStreamInfoThroughItsHelper() throws Exception {
        showsTrackInfoThroughItsHelpers(Audio555306.class, false);
    }

    @Test
    public void audio555657ShowsTrackInfoThroughItsHelpers() throws Exception {
        showsTrackInfoThroughItsHelpers(Audio555657.class, true);
    }

    /**
     * A live stream's status (the live listener), asked again once its server is back, a stream
     * whose host answers badly and so is asked once, and when bundled: a file's tags (the tag
     * callback), a missing file (the failure runnable) and no pending item (the last runnable).
     */
    private void showsTrackInfoThroughItsHelpers(Class<? extends Activity> type, boolean bundled) throws Exception {
        File served = folder.newFolder();
        Files.write(new File(served, "live.wav").toPath(), new byte[1000]);
        // Started on a free port and stopped at once, so the first ask finds nothing listening
        // there; it is restarted on the same port before the second ask.
        int port = StandInServer.start(0, served);
        StandInServer.stop();
        String live = "http://127.0.0.1:" + port + "/live";
        AtomicInteger badAnswers = new AtomicInteger();
        badHost = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        badHost.createContext("/", exchange -> {
            badAnswers.incrementAndGet();
            // Length -1 sends no body, and the counter records how many times the screen asked
            // this host.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        badHost.start();
        String bad = "http://127.0.0.1:" + badHost.getAddress().getPort() + "/live";
        // Every descriptor-based source becomes the key "bundled", so the artist registered for
        // that key answers for any bundled file.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "bundled");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("bundled"), METADATA_KEY_ARTIST, "Artist");

        String name = type.getSimpleName();
        // A four-row list is saved under the screen's own file name before launch, so the screen
        // loads it instead of its bundled arrays. substring(5) drops "Audio", so Audio555287's
        // path ends in _555287. The rows are a live stream, a bundled tone, a missing bundled
        // file, and the bad host with an empty description.
        Playlist saved = new Playlist.PlaylistExpander(type.getName(), name + "/playlist_998159_503402_" + name.substring(5))
            .expand(new String[] {live, "tone1.wav", "missing.wav", bad}, new String[] {"Radio", "Tone A", "Gone", "Bad"},
                new String[] {"On air.", "A tone.", "Not there.", ""}, new String[] {"stream", "asset", "asset", "stream"})
            .build();
        new Playlist.PlaylistFileHandler(saved).save(host.app, name + "_playlist.json");
        Activity screen = host.launch(type).get();
        RecyclerView rows = screen.findViewById(R.id.recycler);
        host.await(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 4);

        assertEquals("Radio | On air.", trackInfo(screen, 0));
        StandInServer.start(port, served);
        assertEquals("Radio\n\nlive.wav | Online\n0 listening now (0 unique)\nPeak: 0 listeners\nMaximum: 32 listeners\n"
            + "Bitrate: 128 kbit/s | On air.", trackInfo(screen, 0));
        // The empty description is hidden. The second ask must not reach the host again, as the
        // count of one checks.
        assertEquals("Bad", trackInfo(screen, 3));
        assertEquals("Bad", trackInfo(screen, 3));
        assertEquals(1, badAnswers.get());
        if (!bundled)
            return;
        // The tag callback adds the artist from the retriever shadow; the missing file fails, and
        // its dialog shows only what the list holds.
        assertEquals("Tone A | Artist | A tone.", trackInfo(screen, 1));
        assertEquals("Gone | Not there.", trackInfo(screen, 2));

        // Showing dialog 3 with no request pending is expected to end in the
        // unable_to_get_track_info toast.
        screen.showDialog(3);
        host.idle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Recreated while it reads a bundled file's tags, with its list loading again, a screen reads
     * them when Android restores the progress dialog.
     */
    @Test
    public void aScreenRecreatedWhileReadingTagsReadsThemAgain() {
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "bundled");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("bundled"), METADATA_KEY_ARTIST, "Artist");
        for (Class<? extends Activity> type : Arrays.asList(Audio555291.class, Audio555641.class, Audio555657.class)) {
            ActivityController<? extends Activity> controller = host.launch(type);
            RecyclerView rows = controller.get().findViewById(R.id.recycler);
            host.await(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 3);
            // Starts reading row 0's tags, then recreates the screen before the result is shown.
            // The new instance is shown dialog 3, as Android does when it restores the progress
            // dialog, and it must read the tags again.
            askTrackInfo(controller.get(), 0);
            Activity screen = controller.recreate().get();
            screen.showDialog(3);
            assertEquals(type.getSimpleName(), "Tone A | Artist | A one-second tone.", shownTrackInfo(screen));
        }
    }

    private static void askTrackInfo(Activity screen, int row) {
        // The item's id carries the row, and group 6 is what the screen's context-menu handler
        // takes as a track-info request.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
    }

    /** Asks for the row's track info as its menu does; gives the info dialog's shown texts and closes it. */
    private String trackInfo(Activity screen, int row) {
        askTrackInfo(screen, row);
        return shownTrackInfo(screen);
    }

    private String shownTrackInfo(Activity screen) {
        // Waits for a showing dialog that has the info layout's title view, so a progress dialog
        // still on screen is not read.
        host.await(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<String> texts = new ArrayList<>();
        // Only visible views are taken, in this order, so hidden fields drop out of the joined
        // string.
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView text = dialog.findViewById(id);
            if (text.getVisibility() == View.VISIBLE)
                texts.add(text.getText().toString());
        }
        dialog.cancel();
        // Robolectric prepares a managed dialog only when it creates it.
        screen.removeDialog(2);
        // Lets the cancel and anything the screen posts settle before the next ask.
        host.idle();
        return String.join(" | ", texts);
    }
}
