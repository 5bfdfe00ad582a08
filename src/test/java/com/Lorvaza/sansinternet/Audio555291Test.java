/*
 * Drives Audio555291 under Robolectric and checks it against the AudioService that host.service
 * returns: the manager broadcasts sent while the list loads, the three rows and idle controls,
 * playback started from a row or the buttons, seeking, moving between tracks, stopping from the
 * options menu, and the row menu entry that seeks back to the start. launch() runs before each
 * test, registering for broadcasts before the screen starts and waiting for a three-item adapter,
 * and close() releases the Host after each test.
 */
package com.Lorvaza.sansinternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The screen Audio555291 as the launcher starts it: its list, a row tap and the playback controls. */
@RunWith(RobolectricTestRunner.class)
public class Audio555291Test {
    private static final String MANAGER = "com.Lorvaza.sansinternet.Audio555291.PlaylistManager.broadcast.";
    private final Host host = new Host();
    private List<Intent> managerBroadcasts;
    private Audio555291 screen;
    private RecyclerView rows;
    private AudioService player;

    @Before
    public void launch() {
        // Registered before the screen starts so that broadcasts sent during its launch are
        // caught; every action shares the MANAGER prefix, which the first test strips off.
        managerBroadcasts = host.receive(MANAGER + "PLAYLIST_LOADED", MANAGER + "PLAYLIST_NOT_LOADED", MANAGER + "PLAYLIST_EXPANDED");
        screen = host.launch(Audio555291.class).get();
        rows = screen.findViewById(R.id.recycler);
        // The adapter may not exist yet when launch returns, so the test waits until it is set and
        // holds three items before touching rows.
        host.await(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 3);
        player = host.service(AudioService.class);
    }

    @After
    public void close() {
        host.close();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
        // Idling after the click lets the screen's response settle before the caller asserts.
        host.idle();
    }

    @Test
    public void opensWithItsListAndControls() {
        List<String> actions = new ArrayList<>();
        for (Intent broadcast : managerBroadcasts)
            actions.add(broadcast.getAction().substring(MANAGER.length()));
        // Exactly these two actions in this order: PLAYLIST_LOADED must not be among them.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"), actions);
        List<String> titles = new ArrayList<>();
        // Only rows laid out as children are read, so all three are expected to be on screen.
        for (int i = 0; i < rows.getChildCount(); i++)
            titles.add(((TextView) rows.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        assertEquals(Arrays.asList("Tone A", "Tone B", "Tone C"), titles);

        // Before anything plays the title shows the no_track string and both times read 0:00.
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        // Only that a listener is attached is checked here; prev and next are exercised in
        // controlsPlayPauseSeekMoveAndStop.
        for (int id : new int[] {R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat})
            assertTrue(screen.findViewById(id).hasOnClickListeners());
    }

    @Test
    public void tappingARowPlaysIt() {
        // Child 1 is the second row, Tone B.
        rows.getChildAt(1).performClick();
        host.idle();
        assertTrue(player.isPlaying());
        assertEquals("Tone B", player.getCurrentItem().title);
        assertEquals("Tone B", text(R.id.track_title));
    }

    @Test
    public void controlsPlayPauseSeekMoveAndStop() {
        tap(R.id.play);
        assertTrue(player.isPlaying());
        assertEquals("Tone A", text(R.id.track_title));
        // Once Tone A plays its total length is expected to read 0:10.
        assertEquals("0:10", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        tap(R.id.pause);
        assertTrue(player.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would, at 4000 ms; the
        // current time then reads 0:04, since 4000 / 1000 = 4 seconds.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        host.idle();
        assertEquals(4000, player.getPosition());
        assertEquals("0:04", text(R.id.time_current));

        tap(R.id.next);
        assertEquals("Tone B", text(R.id.track_title));
        // prev from the second track goes back to Tone A, and both the service and the title agree
        // on it.
        tap(R.id.prev);
        assertEquals("Tone A", player.getCurrentItem().title);
        assertEquals("Tone A", text(R.id.track_title));

        // Stop comes from the options menu; afterwards the seek bar and current time return to
        // zero, play shows again and the title is empty rather than the no_track string.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.idle();
        assertTrue(player.isStopped());
        assertEquals(0, seekBar.getProgress());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void backToTheBeginningKeepsAPlayingOrPausedTrackAsItIs() {
        tap(R.id.play);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        for (boolean paused : new boolean[] {false, true}) {
            if (paused)
                tap(R.id.pause);
            shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
            host.idle();
            // The menu is filled as a long press would fill it, and the entry is found by its
            // title.
            ContextMenuBuilder menu = new ContextMenuBuilder(screen);
            rows.getChildAt(0).createContextMenu(menu);
            MenuItem entry = null;
            for (int i = 0; i < menu.size(); i++)
                if (menu.getItem(i).getTitle().toString().equals("Back to the beginning"))
                    entry = menu.getItem(i);
            screen.onContextItemSelected(entry);
            host.idle();
            assertEquals(0, player.getPosition());
            assertEquals(paused, player.isPaused());
            assertEquals(!paused, player.isPlaying());
        }
    }
}
