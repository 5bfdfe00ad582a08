package com.Lorvaza.sansinternet;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles one intent at a time on a single worker thread. Status is persisted in shared
 * preferences so other components can query it through the static methods. Results go out as local
 * broadcasts within the app's process.
 */
public class Audio555657_PlaylistManager extends IntentService {

    // Policy on the time-to-live of files before they are considered "old" and should be re-downloaded.
    private static final long PLAYLIST_MAX_AGE = 86400000L;

    // Action: Change/Load the current playlist
    private static final String ACTION_LOAD_PLAYLIST = "com.Lorvaza.sansinternet.Audio555657.PlaylistManager.action.LOAD";
    // Action: Expand a playlist from a list of filenames & track params
    private static final String ACTION_EXPAND_PLAYLIST = "com.Lorvaza.sansinternet.Audio555657.PlaylistManager.action.EXPAND";
    // Action: Save a playlist
    private static final String ACTION_SAVE_PLAYLIST = "com.Lorvaza.sansinternet.Audio555657.PlaylistManager.action.SAVE";
    // Action: Stop any running loading, writing or expanding
    private static final String ACTION_CANCEL_PLAYLIST = "com.Lorvaza.sansinternet.Audio555657.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.Lorvaza.sansinternet.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.Lorvaza.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = "com.Lorvaza.sansinternet.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.Lorvaza.sansinternet.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Lorvaza.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Lorvaza.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Lorvaza.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Package-visible so that broadcast receivers can read these extras.
     */
    static final String EXTRA_PLAYLIST_ID = "com.Lorvaza.sansinternet.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.Lorvaza.sansinternet.PlaylistManager.extra.STATUS";

    // Broadcasts
    static final String ACTION_PLAYLIST_LOADED = "com.Lorvaza.sansinternet.Audio555657.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = "com.Lorvaza.sansinternet.Audio555657.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    static final String ACTION_PLAYLIST_SAVED = "com.Lorvaza.sansinternet.Audio555657.PlaylistManager.broadcast.PLAYLIST_SAVED";

    static final String ACTION_PLAYLIST_EXPANDED = "com.Lorvaza.sansinternet.Audio555657.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_ERROR = "com.Lorvaza.sansinternet.Audio555657.PlaylistManager.broadcast.ERROR";

    // The current playlist status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread in onStartCommand and read on the worker thread.
     */
    private volatile boolean cancelled;

    // A local broadcast manager
    private LocalBroadcastManager broadcaster;

    // The expander component
    private volatile Playlist.PlaylistExpander expander;

    // The file handler
    private volatile Playlist.PlaylistFileHandler fileHandler;

    // The current playlist
    private static Playlist currentPlaylist;

    public Audio555657_PlaylistManager() {
        // The name is given to the worker thread.
        super("Audio555657_PlaylistManager");
    }

    /**
     * Creates an intent that starts this service to perform action LOAD PLAYLIST.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null,
                context, Audio555657_PlaylistManager.class);
        // The name excludes the path.
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the freshness check
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Load a playlist from a file.
     * @param filename The name of the file, excluding the path
     * @param maxAge The maximum age in milliseconds of the file at filename for it to be a valid playlist
     * @return The loaded playlist, or null if it could not be loaded. If maxAge is positive and the
     * file at filename is older than this number of milliseconds, return null.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist playlist = null;

        // Stored in the field before opening so that a cancel on the main thread can reach this
        // handler.
        fileHandler = new Playlist.PlaylistFileHandler();

        if (fileHandler != null) {
            try {
                // The time is taken before opening, so the age does not include the time spent
                // opening.
                long now = System.currentTimeMillis();

                fileHandler.load(this, filename);

                if (fileHandler.isCancelled() || (fileHandler.hasFailed())) {
                    // Cancelled or failed while opening
                } else {
                    // Not cancelled
                    long age = now - fileHandler.timestampMillis;
                    // A freshness check runs only for a positive maxAge. A modification time in
                    // the future (negative age) also counts as stale. With maxAge 86400000 and a
                    // file written 25 hours ago, age is 90000000, so the playlist is STALE and not
                    // read.
                    if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
                        // Old playlist
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = fileHandler.createPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // The audio service is told before currentPlaylist is replaced and before
                        // the loaded broadcast goes out.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch(FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException ioe) {
                ioe.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Get the persisted status from the relevant shared preferences
     * @param context The context in which to carry out the operation.
     * @return The status
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        // Get the status, by default don't know (unknown)
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        // Get the SharedPreferences file for this application
        SharedPreferences persistent = context.getSharedPreferences("com.Lorvaza.sansinternet.Audio555657.PlaylistManager", MODE_PRIVATE);
        if (persistent != null) {
            // Check if the key exists
            if (persistent.contains("STATUS")) {
                // valueOf throws if the stored name is not a current constant, so renaming
                // PlaylistStatus constants breaks previously persisted values.
                playlistStatus = PlaylistStatus.valueOf(persistent.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return playlistStatus;
    }

    /**
     * The prefix of the action names broadcast by this object
     * @return the prefix of the action names broadcast by this object
     */
    public static String getActionPrefix() {
        // Every broadcast and service action begins with this prefix. The extra keys use a
        // different one.
        return "com.Lorvaza.sansinternet.Audio555657.PlaylistManager.";
    }

    /**
     * Set the current playlist.
     * @param playlist the current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * Write the playlist to local file storage with the given filename.
     *
     * @param playlist The playlist to store. Fail if null.
     * @param filename The filename. Fail if null or the empty string.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // Null and empty filenames are both rejected, and the error broadcast then carries no
        // filename.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            fileHandler = new Playlist.PlaylistFileHandler(playlist);

            if (fileHandler != null) {
                try {
                    fileHandler.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    Intent localIntent = new Intent();
                    localIntent.setAction(ACTION_PLAYLIST_SAVED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    // The saved broadcast carries only the filename.
                    broadcaster.sendBroadcast(localIntent);
                } catch (IOException ioe) {
                    ioe.printStackTrace();

                    setStatus(PlaylistStatus.ERROR_SAVING);

                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Set the status.
     * @param status The new status
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;

        // Get the SharedPreferences file for this application
        SharedPreferences persistent = getSharedPreferences("com.Lorvaza.sansinternet.Audio555657.PlaylistManager", MODE_PRIVATE);
        if (persistent != null) {
            // Get the editor, if it exists
            SharedPreferences.Editor editor = persistent.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the static status queries see the new value once
                // this returns.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error for the given filename/playlistId and current status
     * @param filename The filename of the playlist not found or unsaved (null if irrelevant).
     * @param playlistId The playlist not expanded (null if irrelevant).
     */
    private void broadcastError(String filename, String playlistId) {

        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status field, so callers set the status before broadcasting.
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(localIntent);
    }

    /**
     * Get the current playlist
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Returns true if Playlist Manager is currently expanding.
     * @param context The context in which the operation is executed.
     * @return true if the playlist is currently expanding (status == EXPANDING), false otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted value, so it reflects the last status written, even one from an
        // earlier run of the service.
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if Playlist Manager is currently loading or expanding.
     * @param context The context in which the operation is executed.
     * @return true if the playlist is currently loading (status == LOADING) or
     * expanding (status == EXPANDING), false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Returns true if Playlist Manager is currently saving or expanding.
     * @param context The context in which the operation is executed.
     * @return true if the playlist is currently saving (status == SAVING) or
     * expanding (status == EXPANDING), false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Initialise the local broadcast manager
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // If you destroy the service: Cancel any reads or writes

        // Do not cancel the file handler while saving
        if ((status != PlaylistStatus.SAVING) && (fileHandler != null) && ((fileHandler.isLoading()) || (fileHandler.isSaving()))) {
            fileHandler.cancelReason = Playlist.PlaylistFileHandler.LoaderCancelReason.CANCELLED;
        }

        if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
            expander.cancel();
        }


        // Call the superclass
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default applies only if the extra is missing. createLoadIntent
                // always sets 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE);

                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation wins even when a playlist was read. It is then not stored or
                    // broadcast as loaded.
                    if ((cancelled) || ((fileHandler != null) && (fileHandler.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                        // Cancelled while opening
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Store the playlist in the current playlist

                        // Broadcast if not null, otherwise leave status as read
                        if (playlist != null) {
                            // Send loaded intent
                            Intent localIntent = new Intent();
                            localIntent.setAction(ACTION_PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set the current playlist
                            currentPlaylist = playlist;

                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(localIntent);
                        }
                    } else {
                        // Send not loaded intent
                        Intent localIntent = new Intent();
                        // The status sent is whatever loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING when the handler was cancelled or failed
                        // while opening.
                        localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(localIntent);
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // Set before checking for a source playlist, so a missing one ends as
                // ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist sourcePlaylist = getCurrentPlaylist();

                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;

                    // Each array resource must be supplied. With the default 0, getStringArray
                    // throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only the empty string turns saving off. A null filename with the flag set
                    // still reaches savePlaylist, which reports ERROR_SAVING.
                    boolean saveAfterExpanding = (((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))));

                    Playlist playlist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        // The error names the source playlist because no expansion was started.
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else {
                        Resources res = getResources();

                        if (res != null) {
                            // The expander is stored in the field before expanding so that
                            // onStartCommand and onDestroy can cancel it mid-expansion.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);

                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Copy root folder and playlist properties to expand
                                expander.folder = sourcePlaylist.folder;
                                expander.title = sourcePlaylist.title;
                                expander.description = sourcePlaylist.description;
                                expander.trackType = sourcePlaylist.trackType;

                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Initialise the audio service with the expanded playlist
                        AudioService.onPlaylistExpanded(playlist);

                        // SEND EXPANDED INTENT
                        if (playlist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set the current playlist
                            currentPlaylist = playlist;

                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(localIntent);
                        }

                        // Saving runs after currentPlaylist is replaced and the broadcast is sent.
                        // savePlaylist moves the status on to SAVING and then SAVED or
                        // ERROR_SAVING, so EXPANDED does not last.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    // Neither id nor filename is known here, so the error carries only the status.
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // Set the status to saving
                setStatus(PlaylistStatus.SAVING);

                // May be null; savePlaylist then reports ERROR_SAVING.
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            // This runs on the main thread as soon as the intent arrives, not after queued work,
            // so a cancel reaches a load or expansion already running on the worker thread. The
            // volatile fields carry these writes across threads.
            if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                // If you cancel the service: Just quit, do not wait
                cancelled = true;

                if (fileHandler != null) {
                    fileHandler.cancelReason = Playlist.PlaylistFileHandler.LoaderCancelReason.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stop the service
                stopSelf();
            }
        }

        // The superclass still queues every intent, cancel included, for onHandleIntent, which
        // does nothing for a cancel.
        return super.onStartCommand(intent, flags, startId);
    }

}
