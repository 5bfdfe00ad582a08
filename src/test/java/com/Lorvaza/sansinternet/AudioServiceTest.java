/*
 * Tests AudioService playback under Robolectric, using ShadowMediaPlayer hooks to record every
 * player and give every source a one-second duration. Each test builds, creates and binds the
 * service, then registers a local receiver that logs the service's state changes and error
 * messages in order. Commands go straight to onStartCommand, and the main looper is idled
 * afterwards so the work the service posted runs before the assertions. Track ends and player
 * errors are forced through the shadow's listeners. Playlists come from the Audio555291 resource
 * arrays through PlaylistExpander; later tests cover remote URLs, the static cache map registry
 * and playlists that a PlaylistManager service delivers after a Play.
 */
package com.Lorvaza.sansinternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Owner class name given to every expander here; the foreground notification's content intent
     * must open this component.
     */
    private static final String OWNER = "com.Lorvaza.sansinternet.Audio555291";
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the create listener in creation order, so the last element is the player in use
     * and the size counts how many players were made.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /** The service's broadcasts: each STATE_CHANGED as its state, each ERROR as its message. */
    private final List<String> broadcasts = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() {
        // Robolectric's player plays nothing: every source "lasts" a second and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        service = Robolectric.buildService(AudioService.class).create().get();
        // The service is bound with a START intent before any command is sent, the way a screen
        // binds it.
        service.onBind(new Intent("com.Lorvaza.sansinternet.audio.action.START"));
        IntentFilter filter = new IntentFilter("com.Lorvaza.sansinternet.broadcast.STATE_CHANGED");
        filter.addAction("com.Lorvaza.sansinternet.broadcast.ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String state = intent.getStringExtra("com.Lorvaza.sansinternet.extra.STATE");
                // An ERROR intent carries no STATE extra, so the null check logs its message in
                // its place.
                broadcasts.add(state != null ? state : intent.getStringExtra("com.Lorvaza.sansinternet.extra.ERROR_MESSAGE"));
            }
        }, filter);
    }

    /** The screen's list: Tone A, Tone B and, from the bundled .m3u, Tone C. */
    private Playlist bundledList() {
        // Path and owner name the list; withResources then reads four parallel arrays of files,
        // titles, descriptions and types.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.path = "Audio555291/playlist_998159_503402_555291";
        expander.ownerClassName = OWNER;
        return expander.withResources(context, R.array.Audio555291_track_files, R.array.Audio555291_track_titles,
                R.array.Audio555291_track_descriptions, R.array.Audio555291_track_types).build();
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action).putExtra("com.Lorvaza.sansinternet.extra.TRACK_INDEX", trackIndex);
        // Flags 0 and start id 1 are reused for every command; idling the main looper runs
        // whatever the command posted.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String action) {
        service.onStartCommand(new Intent(action), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void completeTrack() {
        // Completes the newest player, since a retry or a new track makes a fresh one.
        shadowOf(players.get(players.size() - 1)).invokeCompletionListener();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsPausesResumesSeeksAndStopsATrack() {
        Playlist playlist = bundledList();
        service.setPlaylist(playlist);
        // Track index 1 is the second entry, Tone B.
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertEquals("Tone B", service.getNowPlayingText());
        assertEquals(1000, service.getDuration());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertFalse(service.isStreaming());

        // The notification opens the list's owner screen.
        PendingIntent content = shadowOf(service).getLastForegroundNotification().contentIntent;
        Intent open = shadowOf(content).getSavedIntent();
        assertEquals(OWNER, open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        send(service.getPauseAction());
        assertTrue(service.isPaused());
        service.seekTo(400);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(400, service.getPosition());
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        // Resuming reuses the paused player, so the create listener has still fired only once.
        assertEquals("Play after Pause resumes the same player", 1, players.size());

        send(service.getStopAction());
        assertTrue(service.isStopped());
        // A stopped service reports position -1 and has no current item.
        assertEquals(-1, service.getPosition());
        assertNull(service.getCurrentItem());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
        assertTrue(shadowOf(service).isForegroundStopped());
        // The whole log in order: a Play first broadcasts Preparing, and the resume goes straight
        // back to Playing.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), broadcasts);
    }

    @Test
    public void nextAndPreviousMoveThroughTheList() {
        Playlist playlist = bundledList();
        service.setPlaylist(playlist);
        // With index -1 the service starts at the list's first track.
        send(service.getPlayAction(), -1);
        assertEquals("Tone A", service.getCurrentItem().title);
        send(service.getNextAction());
        send(service.getNextAction());
        assertEquals("Tone C", service.getCurrentItem().title);
        send(service.getNextAction());
        // At the last track NEXT does not wrap: the index stays 2.
        assertEquals("past the last, NEXT leaves the track", 2, playlist.getCurrentIndex());
        send(service.getPreviousAction());
        assertEquals("Tone B", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        // A list handed over while a track plays moves on from that track.
        service.setPlaylist(bundledList());
        send(service.getNextAction());
        assertEquals("Tone C", service.getCurrentItem().title);
    }

    @Test
    public void trackEndFollowsTheRepeatMode() {
        Playlist playlist = bundledList();
        service.setPlaylist(playlist);
        service.setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 2);
        // ONE_TRACK replays index 2 when it ends.
        completeTrack();
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps from the last index, 2, back to 0.
        completeTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.PlaylistRepeatMode.OFF);
        // The track is started again so that OFF is tested from the last index; its end stops
        // playback and leaves the index at 2.
        send(service.getPlayAction(), 2);
        completeTrack();
        assertTrue(service.isStopped());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffledListPlaysInItsShuffleOrder() {
        Playlist playlist = bundledList();
        playlist.shuffleMode = Playlist.PlaylistShuffleMode.SHUFFLE;
        playlist.shuffle();
        // Three MANUAL advances record the shuffled order; the index is then reset to -1 so
        // playback starts at the head of that order.
        List<Integer> order = Arrays.asList(playlist.advance(Playlist.AdvanceReason.MANUAL),
                playlist.advance(Playlist.AdvanceReason.MANUAL), playlist.advance(Playlist.AdvanceReason.MANUAL));
        playlist.setCurrentIndex(-1);

        service.setPlaylist(playlist);
        send(service.getPlayAction(), -1);
        List<Integer> played = new ArrayList<>();
        // Each completion moves to the next shuffled track; the loop ends once the service stops
        // after the last one.
        while (service.isPlaying()) {
            played.add(playlist.getCurrentIndex());
            completeTrack();
        }
        assertEquals(order, played);
    }

    @Test
    public void aFailingTrackIsTriedOnceMoreThenReported() {
        service.setPlaylist(bundledList());
        send(service.getPlayAction(), 0);
        // The first error is retried with a new player, so playback carries on and a second player
        // exists.
        shadowOf(players.get(0)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertEquals(2, players.size());
        // A second error on the retry stops playback and broadcasts the playback_error message
        // naming the track.
        shadowOf(players.get(1)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isStopped());
        assertEquals(context.getString(R.string.playback_error, "Tone A"), broadcasts.get(broadcasts.size() - 1));
    }

    @Test
    public void streamsARemoteFileThenPlaysItsCachedCopy() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.path = "Audio555291/playlist_998159_503402_555291";
        expander.ownerClassName = OWNER;
        // One remote entry of type "url" with an empty description.
        Playlist playlist = expander.expand(new String[] {"http://127.0.0.1:8000/tone.wav"}, new String[] {"Remote"},
                new String[] {""}, new String[] {"url"}).build();
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        // While streaming, the player's source is the URL itself.
        assertEquals(DataSource.toDataSource("http://127.0.0.1:8000/tone.wav"), shadowOf(players.get(0)).getDataSource());

        // Once the offline cache holds a copy, that file is played.
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setFileName("http://127.0.0.1:8000/tone.wav", "tone.wav");
        cache.setCached("http://127.0.0.1:8000/tone.wav", true);
        File copy = new File(cache.getPath("http://127.0.0.1:8000/tone.wav"));
        copy.getParentFile().mkdirs();
        // An empty file is enough, since the player shadow gives every source one second.
        copy.createNewFile();
        // Registered under audio_cache.dat only for the Play, then cleared so other tests never
        // see this map.
        AudioCacheService.registerCacheMap("audio_cache.dat", cache);
        send(service.getPlayAction(), 0);
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        // The second Play makes a second player, whose source is the local file instead of the
        // URL.
        assertEquals(DataSource.toDataSource(copy.getAbsolutePath()), shadowOf(players.get(1)).getDataSource());
    }

    @Test
    public void downloadAndPlayLoadsTheListThenPlaysTheTrack() throws InterruptedException {
        // The manager is named by class name, and the Play carries it as the PendingIntent the
        // service fires to load its list.
        Intent load = new Intent("com.Lorvaza.sansinternet.Audio555291.PlaylistManager.action.LOAD")
                .setClassName(context, "com.Lorvaza.sansinternet.Audio555291_PlaylistManager");
        Intent play = new Intent(service.getPlayAction())
                .putExtra("com.Lorvaza.sansinternet.extra.TRACK_INDEX", 2)
                .putExtra("com.Lorvaza.sansinternet.extra.PLAYLIST_ID", OWNER)
                .putExtra("com.Lorvaza.sansinternet.extra.TITLE", "Tone C")
                .putExtra("com.Lorvaza.sansinternet.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(context, 0, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(play, 0, 1);
        // With no list yet, the Play starts the load intent and waits in Preparing, showing the
        // TITLE extra.
        assertEquals(load.getAction(), shadowOf(context).getNextStartedService().getAction());
        assertEquals(AudioService.PlaybackState.Preparing, service.getPlaybackState());
        assertEquals("Tone C", service.getNowPlayingText());

        // The manager calls the hook on its worker thread.
        Playlist loaded = bundledList();
        // The hook is called from a separate thread, as the manager's worker calls it; idling the
        // main looper then runs the work it handed over.
        Thread manager = new Thread(() -> AudioService.onPlaylistLoaded(loaded));
        manager.start();
        manager.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(loaded, service.getPlaylist());
        // The waiting TRACK_INDEX, 2, is applied to the list that arrived.
        assertEquals(2, loaded.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aWaitingPlayPlaysTheListItsManagerExpanded() {
        // Insertion order keeps the three managers in a fixed order; each has its own static
        // setter for the stored list.
        Map<Class<? extends IntentService>, Consumer<Playlist>> managers = new LinkedHashMap<>();
        managers.put(Audio555306_PlaylistManager.class, Audio555306_PlaylistManager::setLoadedPlaylist);
        managers.put(Audio555628_PlaylistManager.class, Audio555628_PlaylistManager::setSharedPlaylist);
        managers.put(Audio555641_PlaylistManager.class, Audio555641_PlaylistManager::setCurrentPlaylist);
        for (Class<? extends IntentService> manager : managers.keySet()) {
            // The six characters after "Audio" in the class name, e.g.
            // "Audio555306_PlaylistManager" gives "555306".
            String screen = manager.getSimpleName().substring(5, 11);
            String owner = "com.Lorvaza.sansinternet.Audio" + screen;
            service.onStartCommand(new Intent(service.getPlayAction())
                    .putExtra("com.Lorvaza.sansinternet.extra.TRACK_INDEX", 2)
                    .putExtra("com.Lorvaza.sansinternet.extra.PLAYLIST_ID", owner)
                    .putExtra("com.Lorvaza.sansinternet.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(context, 0, new Intent(context, manager), PendingIntent.FLAG_IMMUTABLE)), 0, 1);
            // No saved list was fresh: the screen has its manager expand the bundled one.
            Playlist.PlaylistExpander source = new Playlist.PlaylistExpander(context);
            source.path = "Audio" + screen + "/playlist_998159_503402_" + screen;
            source.ownerClassName = owner;
            // Hands the manager a list built from path and owner only, with no tracks, which its
            // EXPAND handling is then given the resource arrays to fill.
            managers.get(manager).accept(source.build());
            String extra = "com.Lorvaza.sansinternet.PlaylistManager.extra.";
            Intent expand = new Intent("com.Lorvaza.sansinternet.Audio" + screen + ".PlaylistManager.action.EXPAND");
            for (String array : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"})
                expand.putExtra(extra + array + "_RES_ID", context.getResources().getIdentifier(
                        "Audio" + screen + "_track_" + array.replace("TRACK_", "").toLowerCase(Locale.ROOT), "array", context.getPackageName()));
            // handleIntent runs the EXPAND at once on this thread, so the waiting Play should be
            // fed before the looper is idled.
            Robolectric.buildIntentService(manager, expand).create().handleIntent();
            shadowOf(Looper.getMainLooper()).idle();
            // Each screen number serves as the failure message, naming which manager broke.
            assertEquals(screen, owner, service.getPlaylist().id);
            assertEquals(screen, "Tone C", service.getCurrentItem().title);
            assertTrue(screen, service.isPlaying());
        }
    }
}
