/*
 * Checks how Audio555657 sets a track as ringtone, notification sound or alarm: the write-settings
 * and storage permission steps, the intent SetRingtoneService receives, the files copied into the
 * public folders and the defaults set, and the refusals for live streams, missing storage and a
 * device without telephony. It also checks the go-to-current-track toast and the playback
 * notification's intent. Each test gets a new Host in setUp, some save a playlist before launch so
 * the screen loads it, and tearDown closes the Host.
 */
package com.Lorvaza.sansinternet;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio555657Test {
    /**
     * Prefix of the extra names and the RINGTONE_SET action used with SetRingtoneService.
     */
    private static final String PREFIX = "com.Lorvaza.sansinternet.SetRingtoneService.";
    /**
     * Indexed by kind - 1, so kind 1 is ringtone, 2 notification sound and 3 alarm, in the same
     * order as the types and folders arrays in the first test.
     */
    private static final int[] ENTRIES = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
        R.string.audio_context_menu_alarm_sound};
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private Host host;
    private Audio555657 screen;

    @Before
    public void setUp() {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** Starts the screen as the launcher does and waits for its tracks. */
    private void launch(int tracks) {
        screen = host.launch(Audio555657.class).get();
        host.await(() -> screen.recyclerView.getAdapter() != null && screen.recyclerView.getAdapter().getItemCount() == tracks);
        host.idle();
    }

    /** The entry with that title in a row's menu, opened as a long press does; null when absent. */
    private MenuItem entry(int row, int title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.recyclerView.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(title)))
                return menu.getItem(i);
        return null;
    }

    /** Chooses the set-as entry of that kind (1 ringtone, 2 notification sound, 3 alarm) in a row's menu. */
    private void choose(int kind, int row) {
        screen.onContextItemSelected(entry(row, ENTRIES[kind - 1]));
    }

    private void confirmDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
    }

    private void allowWriteSettings(boolean allowed) {
        // Sets the WRITE_SETTINGS app op for this app's uid and package: MODE_ALLOWED when
        // allowed, MODE_ERRORED otherwise.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The media store as an app of target SDK 28 finds it: it takes the file's path, which Robolectric's refuses. */
    private static final class LegacyMediaStore extends ContentProvider {
        private int rows;

        @Override public boolean onCreate() { return true; }
        /**
         * Each insert takes the next number, 1, 2, 3 and so on, appended to the uri as its id.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return ContentUris.withAppendedId(uri, ++rows); }
        /**
         * Only insert gives a result; the other operations return null or 0.
         */
        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void setsRingtoneNotificationAndAlarmAfterAskingForBothPermissions() throws Exception {
        // A bundled tone and a remote file on the stand-in server that was never downloaded.
        byte[] song = "served bytes".getBytes("UTF-8");
        // These bytes are compared with the copy in the notifications folder at the end.
        Files.write(folder.newFile("song.wav").toPath(), song);
        String server = "http://127.0.0.1:" + StandInServer.start(0, folder.getRoot()) + "/";
        new Playlist.PlaylistFileHandler(new Playlist.PlaylistExpander(Audio555657.class.getName(), "Audio555657/playlist_998159_503402_555657")
            .expand(new String[] {"tone1.wav", server + "song.wav"}, new String[] {"Tone A", "Song"}, new String[] {"", ""},
                new String[] {"asset", "url"}).build()).save(host.app, "Audio555657_playlist.json");
        // Storage is marked mounted and LegacyMediaStore is registered under the media store
        // authority before the screen starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new LegacyMediaStore());
        // Each completed set sends RINGTONE_SET, collected here; each pass waits until the count
        // equals its kind number.
        List<Intent> done = host.receive(PREFIX + "RINGTONE_SET");
        launch(2);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        for (int code = 1; code <= 3; code++) {
            // Every pass starts with write settings refused and storage denied, so both permission
            // steps run for each kind.
            allowWriteSettings(false);
            shadowOf(host.app).denyPermissions(WRITE_EXTERNAL_STORAGE);
            // The rationale comes first for the alarm only; the others are asked for at once.
            shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, code == 3);
            choose(code, 0);
            // Confirming the first dialog opens the write settings screen with request code 50.
            confirmDialog();
            ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
            assertEquals(50, settings.requestCode);
            allowWriteSettings(true);
            // The result is CANCELED, but the op was allowed just before, so the flow is expected
            // to go on to the storage request.
            shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
            if (code == 3)
                confirmDialog();
            ShadowActivity.IntentForResult ask = shadowOf(screen).getNextStartedActivityForResult();
            // The storage request uses the kind, 1, 2 or 3, as its request code.
            assertEquals(code, ask.requestCode);
            shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
            // The grant is delivered as the request's result, with the permission names and
            // results extras.
            shadowOf(screen).receiveResult(ask.intent, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {WRITE_EXTERNAL_STORAGE})
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_GRANTED}));

            Intent start = shadowOf(host.app).peekNextStartedService();
            assertEquals(SetRingtoneService.class.getName(), start.getComponent().getClassName());
            // The service gets the bundled tone's item, the folder name Audio555657 and the
            // RingtoneManager type of that kind.
            assertEquals("tone1.wav", ((AudioItem) start.getParcelableExtra(PREFIX + "AUDIO_ITEM")).uri);
            assertEquals("Audio555657", start.getStringExtra(PREFIX + "AUDIO_FOLDER"));
            assertEquals(types[code - 1], start.getIntExtra(PREFIX + "RINGTONE_TYPE", 0));
            // Copied into an effectively final local for use in the lambda.
            int sets = code;
            host.idle();
            host.await(() -> done.size() == sets);
            // The tone is copied into the public folder for that kind under its own file name, and
            // the default sound of that type is set.
            assertTrue(new File(Environment.getExternalStoragePublicDirectory(folders[code - 1]), "tone1.wav").exists());
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, types[code - 1]));
        }

        // Row 1's remote file was never downloaded; with permissions already granted no dialog is
        // confirmed, and this fourth set writes the served bytes into the notifications folder.
        choose(2, 1);
        host.idle();
        host.await(() -> done.size() == 4);
        // The server is stopped before the file is read, so the compare sees only what was saved.
        StandInServer.stop();
        assertArrayEquals(song, Files.readAllBytes(new File(Environment.getExternalStoragePublicDirectory(folders[1]), "song.wav").toPath()));
    }

    @Test
    public void refusesLiveStreamsWithoutStorageAndRingtonesWithoutTelephony() throws Exception {
        // The saved list holds a bundled tone and a live stream.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(host.app);
        expander.path = "Audio555657/playlist_998159_503402_555657";
        expander.ownerClassName = Audio555657.class.getName();
        expander.expand(new String[] {"tone1.wav", "http://127.0.0.1:8000/live"}, new String[] {"Tone A", "Live"},
                new String[] {"", ""}, new String[] {"asset", "stream"});
        new Playlist.PlaylistFileHandler(expander.build()).save(host.app, "Audio555657_playlist.json");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(true);
        // Both permissions are granted up front, so each refusal below comes from the item or the
        // storage state, not from a permission step.
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        launch(2);

        choose(1, 1);
        // The live stream is refused with a toast naming the kind, here ringtone.
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.ringtone)), ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With storage unmounted even the bundled tone is refused, naming the notification sound.
        choose(2, 0);
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Without telephony the menu offers no ringtone, and one chosen before it went is refused.
        MenuItem ringtone = entry(0, R.string.audio_context_menu_ringtone);
        // With the phone type set to none the device has no telephony.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(entry(0, R.string.audio_context_menu_ringtone));
        // The entry taken before the change is still handled and refused with the
        // unable_to_set_ringtone_on_wifi toast.
        screen.onContextItemSelected(ringtone);
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        host.idle();
        // The notification sound stays allowed without telephony and reaches SetRingtoneService.
        choose(2, 0);
        assertEquals(SetRingtoneService.class.getName(), shadowOf(host.app).peekNextStartedService().getComponent().getClassName());
    }

    @Test
    public void goToCurrentTrackSaysNothingPlays() {
        // No list is saved in this test, so the screen loads its three tracks.
        launch(3);
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playbackNotificationOpensTheScreen() throws Exception {
        launch(3);
        // Tapping the first row starts playback, after which the service holds a foreground
        // notification.
        screen.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        AudioService service = host.service(AudioService.class);
        host.await(service::isPlaying);
        // Sending the notification's content intent must open Audio555657 with the
        // fromNotification extra set true.
        shadowOf(service).getLastForegroundNotification().contentIntent.send();
        Intent open = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Audio555657.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }
}
