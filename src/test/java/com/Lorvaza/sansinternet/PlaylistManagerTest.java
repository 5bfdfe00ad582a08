/*
 * Runs the per-screen playlist managers, which are IntentServices, on the test thread with the
 * intents a screen would send, and reads their answers as local broadcasts. request builds an
 * action intent, and handle runs one job through onHandleIntent, then idles the main looper so
 * LocalBroadcastManager delivers what the job sent. The receiver registered in listen collects
 * every manager's broadcasts into one list. Playlists pass through each manager's static current
 * or shared playlist, which is set before a job and read after it. The saved files live in the
 * app's private storage.
 */
package com.Lorvaza.sansinternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

/** The managers driven with the intents a screen sends, one job each, spread over the six. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys share one prefix with no screen number, while actions and broadcasts carry the
     * screen's class name.
     */
    private static final String EXTRA = "com.Lorvaza.sansinternet.PlaylistManager.extra.";
    private final Application context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // One filter covers all six screens and all five broadcast names, so a test can drive any
        // manager without registering again.
        for (String screen : new String[] {"555287", "555291", "555306", "555628", "555641", "555657"})
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
                filter.addAction("com.Lorvaza.sansinternet.Audio" + screen + ".PlaylistManager.broadcast." + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private static Intent request(String screen, String action, String fileName) {
        // For "555306" and "LOAD" this gives
        // com.Lorvaza.sansinternet.Audio555306.PlaylistManager.action.LOAD.
        Intent intent = new Intent("com.Lorvaza.sansinternet.Audio" + screen + ".PlaylistManager.action." + action);
        // A null name leaves the extra out, which the error tests rely on.
        if (fileName != null)
            intent.putExtra(EXTRA + "FILENAME", fileName);
        return intent;
    }

    /** Runs one intent through the manager as its worker thread would, then delivers its broadcasts. */
    private Intent handle(Class<? extends IntentService> manager, Intent intent) {
        // Cleared first, so the returned broadcast (the last one, or null) belongs to this job
        // only.
        broadcasts.clear();
        // handleIntent runs onHandleIntent here rather than on a worker thread.
        // LocalBroadcastManager posts delivery to the main looper, which the next line drains.
        Robolectric.buildIntentService(manager, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts.isEmpty() ? null : broadcasts.get(broadcasts.size() - 1);
    }

    private static String action(Intent broadcast) {
        // For example, "...broadcast.PLAYLIST_LOADED" gives "PLAYLIST_LOADED"; status extras such
        // as CANCELLED_LOADING are read separately.
        return broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1);
    }

    /**
     * A playlist with only its path and owner class set, and no resources expanded into it.
     */
    private Playlist seed(String screen) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.path = "Audio" + screen + "/playlist_998159_503402_" + screen;
        expander.ownerClassName = "com.Lorvaza.sansinternet.Audio" + screen;
        return expander.build();
    }

    @Test
    public void expandBuildsTheListFromTheArraysAndSavesIt() {
        // EXPAND works on the manager's current playlist, so that is set first; the four array ids
        // name the files, titles, descriptions and types.
        Audio555657_PlaylistManager.setCurrentPlaylist(seed("555657"));
        Intent expand = request("555657", "EXPAND", "Audio555657_playlist.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio555657_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio555657_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio555657_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio555657_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        handle(Audio555657_PlaylistManager.class, expand);

        assertEquals("PLAYLIST_EXPANDED", action(broadcasts.get(0)));
        // The broadcast names the playlist by its owner class.
        assertEquals("com.Lorvaza.sansinternet.Audio555657", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = Audio555657_PlaylistManager.getCurrentPlaylist();
        // Two tracks, then the bundled .m3u replaced by its one entry.
        assertEquals(3, expanded.size());
        // Index 2 is the entry that replaced the bundled .m3u.
        assertEquals("tone3.wav", expanded.urlAt(2));
        assertEquals("Tone C", expanded.getItem(2).title);
        assertEquals("Audio555657", expanded.folder);
        // SAVE_AFTER_EXPANDING makes the same job save, so the status reaches SAVED and the file
        // exists.
        assertEquals(PlaylistStatus.SAVED, Audio555657_PlaylistManager.getStatus(context));
        assertTrue(context.getFileStreamPath("Audio555657_playlist.json").exists());
    }

    @Test
    public void aSavedListLoadsBackWithItsItemsModesAndCurrentIndex() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.path = "Audio555291/playlist_998159_503402_555291";
        expander.ownerClassName = "com.Lorvaza.sansinternet.Audio555291";
        expander.repeatMode = Playlist.PlaylistRepeatMode.ALL_TRACKS;
        Playlist playlist = expander.withResources(context, R.array.Audio555291_track_files, R.array.Audio555291_track_titles,
                R.array.Audio555291_track_descriptions, R.array.Audio555291_track_types).build();
        // A non-zero index, so loading the list back also shows the current index was saved.
        playlist.setCurrentIndex(1);
        Audio555291_PlaylistManager.setCurrentPlaylist(playlist);
        assertEquals("PLAYLIST_SAVED", action(handle(Audio555291_PlaylistManager.class, request("555291", "SAVE", "Audio555291_playlist.json"))));

        // Cleared so that the playlist read afterwards can only come from the file.
        Audio555291_PlaylistManager.setCurrentPlaylist(null);
        // 86400000 ms is one day; the file was just written and is younger than that, so the
        // status becomes FRESH.
        Intent load = request("555291", "LOAD", "Audio555291_playlist.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        Intent loaded = handle(Audio555291_PlaylistManager.class, load);

        assertEquals("PLAYLIST_LOADED", action(loaded));
        Playlist read = Audio555291_PlaylistManager.getCurrentPlaylist();
        assertTrue(read.isIdenticalTo(playlist));
        assertEquals(Playlist.PlaylistRepeatMode.ALL_TRACKS, read.repeatMode);
        // The folder is expected to be the part of the path before the slash.
        assertEquals("Audio555291", read.folder);
        assertEquals(PlaylistStatus.FRESH, Audio555291_PlaylistManager.getStatus(context));
    }

    @Test
    public void aFreshFileLoadsAndSetsTheCurrentPlaylist() throws Exception {
        Playlist saved = seed("555628");
        // This manager keeps its playlist through setSharedPlaylist and builds its load request
        // with createLoadIntent.
        Audio555628_PlaylistManager.setSharedPlaylist(saved);
        handle(Audio555628_PlaylistManager.class, request("555628", "SAVE", "Audio555628_playlist.json"));
        Audio555628_PlaylistManager.setSharedPlaylist(null);

        Intent loaded = handle(Audio555628_PlaylistManager.class, Audio555628_PlaylistManager.createLoadIntent(context, "Audio555628_playlist.json"));

        assertEquals("PLAYLIST_LOADED", action(loaded));
        assertTrue(saved.isSameAs(Audio555628_PlaylistManager.getSharedPlaylist()));
    }

    @Test
    public void aStaleMissingOrUnreadableFileIsNotLoaded() throws Exception {
        // One load intent is tried against three states of the same file: absent, unparseable, and
        // with a timestamp of 1000, which the test expects to count as older than the one-day
        // limit. These give NOT_FOUND, ERROR_LOADING and STALE.
        Intent load = request("555306", "LOAD", "Audio555306_playlist.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        Intent missing = handle(Audio555306_PlaylistManager.class, load);
        assertEquals("PLAYLIST_NOT_LOADED", action(missing));
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        try (FileOutputStream out = context.openFileOutput("Audio555306_playlist.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        assertEquals("ERROR_LOADING", handle(Audio555306_PlaylistManager.class, load).getStringExtra(EXTRA + "STATUS"));

        try (FileOutputStream out = context.openFileOutput("Audio555306_playlist.json", Context.MODE_PRIVATE)) {
            out.write("{\"timestamp\": 1000}".getBytes("UTF-8"));
        }
        assertEquals("STALE", handle(Audio555306_PlaylistManager.class, load).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelStopsTheLoadAndTheExpand() {
        Intent load = request("555641", "LOAD", "Audio555641_playlist.json");
        // The manager is built with a queued LOAD, and CANCEL goes straight to onStartCommand
        // before that load runs, as a cancel reaching the running service would.
        IntentServiceController<Audio555641_PlaylistManager> manager = Robolectric.buildIntentService(Audio555641_PlaylistManager.class, load).create();
        manager.get().onStartCommand(request("555641", "CANCEL", null), 0, 1);
        broadcasts.clear();
        manager.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        // The queued load sees the cancel and reports CANCELLED_LOADING.
        assertEquals("CANCELLED_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));

        Audio555641_PlaylistManager.setCurrentPlaylist(seed("555641"));
        // Same instance, and the list is not cleared, so the expand's answer is the second
        // broadcast; the earlier cancel still stops it.
        manager.get().onHandleIntent(request("555641", "EXPAND", null));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));

        // A cancel that comes before a queued expand ends it with one error.
        Audio555291_PlaylistManager.setCurrentPlaylist(seed("555291"));
        IntentServiceController<Audio555291_PlaylistManager> queued =
                Robolectric.buildIntentService(Audio555291_PlaylistManager.class, request("555291", "EXPAND", null)).create();
        queued.get().onStartCommand(request("555291", "CANCEL", null), 0, 1);
        broadcasts.clear();
        // Here the queued job is an EXPAND; it must end with exactly one broadcast, and the
        // manager's stored status must agree with it.
        queued.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, broadcasts.size());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio555291_PlaylistManager.getStatus(context));
    }

    @Test
    public void aRequestWithoutFileNameOrPlaylistReportsItsError() {
        // Each action fails on what it lacks: LOAD has no file name, and EXPAND and SAVE have no
        // current playlist.
        assertEquals("ERROR_LOADING", handle(Audio555287_PlaylistManager.class, request("555287", "LOAD", null)).getStringExtra(EXTRA + "STATUS"));
        Audio555287_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("ERROR_EXPANDING", handle(Audio555287_PlaylistManager.class, request("555287", "EXPAND", "x.json")).getStringExtra(EXTRA + "STATUS"));
        assertEquals("ERROR_SAVING", handle(Audio555287_PlaylistManager.class, request("555287", "SAVE", "x.json")).getStringExtra(EXTRA + "STATUS"));
    }
}
