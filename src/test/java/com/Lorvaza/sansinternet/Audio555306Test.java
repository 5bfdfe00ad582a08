/*
 * Exercises Audio555306 started through host.launch: shuffle and repeat set from the indicator
 * buttons and the options menu and read back after a restart, the refresh entry that asks the
 * manager service to expand the list again, and the track info flow that shows progress dialog id
 * 3 before info dialog id 2. launch() waits for the adapter to hold the count a test expects, and
 * tearDown closes the Host after each test.
 */
package com.Lorvaza.sansinternet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio555306Test {
    private static final String MANAGER = "com.Lorvaza.sansinternet.Audio555306.PlaylistManager.";
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.close();
    }

    /** Starts the screen and waits until its manager has handed it the list. */
    private ActivityController<Audio555306> launch(int tracks) {
        ActivityController<Audio555306> controller = host.launch(Audio555306.class);
        Audio555306 screen = controller.get();
        // The expected count differs by test: three for the list the screen builds itself, one for
        // the list saved before launch in aFailedLookupEndsTheProgressDialog.
        host.await(() -> screen.recyclerView.getAdapter() != null && screen.recyclerView.getAdapter().getItemCount() == tracks);
        return controller;
    }

    /** The options menu, as the screen's action bar holds it. */
    private static Menu menu(Audio555306 screen) {
        // The options menu is read from the support Toolbar found by the appcompat action_bar id.
        return ((Toolbar) screen.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    /** Long-presses a row and picks "Track info" from its menu. */
    private static void chooseTrackInfo(Audio555306 screen, int row) {
        screen.recyclerView.getChildAt(row).performLongClick();
        // The long press shows the row's menu as an AlertDialog list, taken as the latest dialog;
        // every entry whose title matches is clicked.
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getCount(); i++)
            if (((MenuItem) entries.getItemAtPosition(i)).getTitle().equals(screen.getString(R.string.audio_context_menu_track_info)))
                shadowOf(entries).performItemClick(i);
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreKeptAcrossARestart() {
        ActivityController<Audio555306> controller = launch(3);
        Audio555306 screen = controller.get();
        AudioService service = host.service(AudioService.class);
        screen.findViewById(R.id.indicator_shuffle).performClick();
        screen.findViewById(R.id.indicator_repeat).performClick();
        // One tap of each indicator moves shuffle to SHUFFLE and repeat to ONE_TRACK, and the
        // repeat change shows the repeating_current_song toast.
        assertEquals(Playlist.PlaylistShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.PlaylistRepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // The menu sets shuffle off, repeat all is picked, then the button turns shuffle on again,
        // so the final state is shuffle on and repeat all.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaylistShuffleMode.SEQUENTIAL, service.getShuffleMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        screen.findViewById(R.id.indicator_shuffle).performClick();
        // The first screen is fully destroyed, so the checks below are made on the menu of a new
        // instance.
        controller.pause().stop().destroy();

        Menu menu = menu(launch(3).get());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void refreshExpandsTheListAgainThroughTheManager() {
        Audio555306 screen = launch(3).get();
        MenuItem refresh = menu(screen).findItem(R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());
        // Registered before the click so the expansion broadcast the refresh causes is not missed.
        List<Intent> expanded = host.receive(MANAGER + "broadcast.PLAYLIST_EXPANDED");

        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The refresh starts the manager service with the action.EXPAND action;
        // peekNextStartedService reads that intent without taking it off the queue.
        assertEquals(MANAGER + "action.EXPAND", shadowOf(host.app).peekNextStartedService().getAction());
        // The refresh entry's action view is expanded while the manager works and is expected to
        // collapse once PLAYLIST_EXPANDED arrives.
        assertTrue(refresh.isActionViewExpanded());
        host.await(() -> !expanded.isEmpty());
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(3, screen.recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void trackInfoOfABundledFileShowsItsTitleAndDescription() {
        Audio555306 screen = launch(3).get();
        chooseTrackInfo(screen, 0);
        // Dialog id 3 is the progress dialog shown while the info is looked up.
        Dialog progress = shadowOf(screen).getDialogById(3);
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());

        host.await(() -> shadowOf(screen).getDialogById(2) != null);
        Dialog info = shadowOf(screen).getDialogById(2);
        // Once info dialog 2 exists, progress dialog 3 has been removed.
        assertNull(shadowOf(screen).getDialogById(3));
        assertTrue(info.isShowing());
        assertEquals("Tone A", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A one-second tone.", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void aFailedLookupEndsTheProgressDialog() throws Exception {
        // A saved list whose bundled file is missing, so the asset cannot be opened.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio555306.class.getName(), "Audio555306/playlist_998159_503402_555306");
        // The four arrays run in parallel, one entry each here: uri, title, description and kind.
        Playlist list = expander.expand(new String[] {"missing.wav"}, new String[] {"Missing"}, new String[] {"Not there."}, new String[] {"asset"}).build();
        // Saved under the name the screen reads at start, so launch finds one row instead of
        // three.
        new Playlist.PlaylistFileHandler(list).save(host.app, "Audio555306_playlist.json");
        Audio555306 screen = launch(1).get();

        chooseTrackInfo(screen, 0);
        assertTrue(shadowOf(screen).getDialogById(3) instanceof ProgressDialog);
        host.idle();
        // After idling the lookup has failed and the progress dialog is gone.
        assertNull(shadowOf(screen).getDialogById(3));
        // The item's own info shows instead.
        Dialog info = shadowOf(screen).getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals("Missing", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Not there.", ((TextView) info.findViewById(R.id.description_text)).getText().toString());

        // The progress dialog with no pending item, as after a recreation: it ends with a toast.
        screen.showDialog(3);
        host.idle();
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
