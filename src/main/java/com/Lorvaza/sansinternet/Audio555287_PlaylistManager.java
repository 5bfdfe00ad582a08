/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread and reports each
 * outcome as a local broadcast. onHandleIntent dispatches on the action. LOAD reads a file through
 * a PlaylistFileHandler. EXPAND builds a new playlist from currentPlaylist plus four string-array
 * resources and may then save it. SAVE writes currentPlaylist to a file. Every status change goes
 * through setStatus, which also persists the status so the static getStatus helpers can read it
 * from any context, and CANCEL is intercepted in onStartCommand on the main thread so it can reach
 * a job already running.
 */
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

public class Audio555287_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives the service instance. A successful LOAD or EXPAND replaces it, and
     * setCurrentPlaylist can replace it from outside. It is the source for EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
     * while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistFileHandler loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status;
    /**
     * Set by CANCEL and never cleared, so every later LOAD or EXPAND handled by this instance
     * reports a cancellation.
     */
    private volatile boolean cancelled;

    static Intent buildLoadIntent(Context context, String fileName)
    {
        // Max age 0 means no age limit in loadPlaylist. An intent without the extra gets one day
        // (86400000 ms) in onHandleIntent.
        Intent intent = new Intent("com.Lorvaza.sansinternet.Audio555287.PlaylistManager.action.LOAD", null, context, Audio555287_PlaylistManager.class);
        intent.putExtra("com.Lorvaza.sansinternet.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.Lorvaza.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist only if the handler neither failed nor was cancelled and the file
     * passes the age check. Status ends as FRESH, STALE, NOT_FOUND or ERROR_LOADING. After a
     * failed or cancelled load the status is left unchanged and null is returned.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
        Playlist playlist = null;
        // Kept in the field so onStartCommand and onDestroy can mark it cancelled mid-load.
        this.loader = new Playlist.PlaylistFileHandler();
        if (this.loader != null)
        {
            PlaylistStatus errorStatus;
            try
            {
                // Taken before load, so time spent reading does not add to the file's age.
                long now = System.currentTimeMillis();
                this.loader.load(this, fileName);
                if ((this.loader.isCancelled()) || (this.loader.hasFailed()))
                    return playlist;
                long timestamp = this.loader.timestampMillis;
                long age = now - timestamp;
                // With maxAgeMillis 86400000, a file stamped 25 hours earlier has age 90000000 and
                // is STALE. A future timestamp gives a negative age and is also STALE. A max age
                // of 0 skips this check.
                if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = this.loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is notified before the caller sets currentPlaylist and sends
                // PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            catch (FileNotFoundException e)
            {
                // This catch must come before the IOException one, since FileNotFoundException is
                // a subclass of it.
                errorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            // Reached only from a catch; the method then returns null.
            setStatus(errorStatus);
        }
        return playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        // Reads whatever status any instance last persisted through setStatus, and falls back to
        // UNKNOWN when none is stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // A stored name that is not a PlaylistStatus constant makes
        // valueOf throw IllegalArgumentException.
        SharedPreferences preferences = contextWrapper.getSharedPreferences("com.Lorvaza.sansinternet.Audio555287.PlaylistManager", Context.MODE_PRIVATE);
        if ((preferences != null) && (preferences.contains("STATUS")))
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    public static String getActionPrefix()
    {
        return "com.Lorvaza.sansinternet.Audio555287.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName)
    {
        // A null playlist, a null or empty file name, or an IOException from save all end in
        // ERROR_SAVING plus an ERROR broadcast.
        if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
        {
            setStatus(PlaylistStatus.SAVING);
            // Replaces any loader left from a load, so onDestroy and CANCEL act on this save's
            // handler.
            this.loader = new Playlist.PlaylistFileHandler(playlist);
            if (this.loader == null)
                return;
            try
            {
                this.loader.save(this, fileName);
                // On success, SAVED is persisted before PLAYLIST_SAVED is sent with the file name.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.Lorvaza.sansinternet.Audio555287.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.Lorvaza.sansinternet.PlaylistManager.extra.FILENAME", fileName);
                this.broadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    // Keeps the status in memory and persists it so other components can query it
    private void setStatus(PlaylistStatus newStatus)
    {
        this.status = newStatus;
        SharedPreferences preferences = getSharedPreferences("com.Lorvaza.sansinternet.Audio555287.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so a receiver that calls getStatus on a broadcast
                // sent after this sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId)
    {
        // Carries the current status name, so every caller sets the failure status before calling.
        // The file name and playlist id are added only when non-null.
        Intent intent = new Intent();
        intent.setAction("com.Lorvaza.sansinternet.Audio555287.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.Lorvaza.sansinternet.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null)
            intent.putExtra("com.Lorvaza.sansinternet.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null)
            intent.putExtra("com.Lorvaza.sansinternet.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        // These helpers read the persisted status, not the in-memory field, so they work without a
        // reference to the service.
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    public Audio555287_PlaylistManager()
    {
        // The name labels the worker thread. The UNKNOWN set here is held in memory only and not
        // persisted.
        super("Audio555287_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created here so it exists before any intent reaches onHandleIntent.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While status is SAVING the loader is left alone, so destroying the service does not stop
        // a save. In any other state, a loader still loading or saving is marked CANCELLED.
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isLoading()) || (this.loader.isSaving())))
            this.loader.cancelReason = Playlist.PlaylistFileHandler.LoaderCancelReason.CANCELLED;
        if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
            this.expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;
        String action = intent.getAction();
        if ("com.Lorvaza.sansinternet.Audio555287.PlaylistManager.action.LOAD".equals(action))
        {
            // Persisted first, so isLoadingOrExpanding reports true for the whole load.
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.Lorvaza.sansinternet.PlaylistManager.extra.FILENAME");
            long maxAgeMillis = intent.getLongExtra("com.Lorvaza.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if ((fileName != null) && (!"".equals(fileName)))
            {
                Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                // Cancellation is tested before the null result, so a cancelled load is reported
                // as CANCELLED_LOADING through ERROR rather than as PLAYLIST_NOT_LOADED.
                if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                }
                else if (playlist == null)
                {
                    // Stale, missing, unreadable and failed loads all land here, and the STATUS
                    // extra tells them apart. A handler failure sets no status of its own, so the
                    // extra then reads LOADING.
                    Intent resultIntent = new Intent();
                    resultIntent.setAction("com.Lorvaza.sansinternet.Audio555287.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    resultIntent.addCategory("android.intent.category.DEFAULT");
                    resultIntent.putExtra("com.Lorvaza.sansinternet.PlaylistManager.extra.STATUS", this.status.name());
                    resultIntent.putExtra("com.Lorvaza.sansinternet.PlaylistManager.extra.FILENAME", fileName);
                    this.broadcastManager.sendBroadcast(resultIntent);
                }
                else if (playlist != null)
                {
                    Intent resultIntent = new Intent();
                    resultIntent.setAction("com.Lorvaza.sansinternet.Audio555287.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    resultIntent.addCategory("android.intent.category.DEFAULT");
                    // currentPlaylist is replaced only by a load that succeeded.
                    currentPlaylist = playlist;
                    resultIntent.putExtra("com.Lorvaza.sansinternet.PlaylistManager.extra.FILENAME", fileName);
                    resultIntent.putExtra("com.Lorvaza.sansinternet.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcastManager.sendBroadcast(resultIntent);
                }
            }
            else
            {
                // A missing or empty file name ends here without any read.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
            }
            return;
        }
        if ("com.Lorvaza.sansinternet.Audio555287.PlaylistManager.action.EXPAND".equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND needs a playlist already in currentPlaylist. Without one it ends in
            // ERROR_EXPANDING, with neither file name nor id in the broadcast.
            Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist != null)
            {
                String playlistId = sourcePlaylist.id;
                // The caller must supply all four array ids, since getStringArray throws
                // Resources.NotFoundException for an id that does not exist, such as the default
                // 0.
                int filesResId = intent.getIntExtra("com.Lorvaza.sansinternet.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.Lorvaza.sansinternet.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.Lorvaza.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.Lorvaza.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String fileName = intent.getStringExtra("com.Lorvaza.sansinternet.PlaylistManager.extra.FILENAME");
                // Saving requires the flag and a file name other than "". A null name passes this
                // test, and savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(fileName))
                        && (intent.getBooleanExtra("com.Lorvaza.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                Playlist expandedPlaylist;
                // A CANCEL already received stops the job before any resources are read.
                if (this.cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                }
                else if (sourcePlaylist != null)
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        // Stored in the field before expand runs, so a CANCEL arriving meanwhile
                        // can reach it.
                        this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                        if (this.expander != null)
                        {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistExpander currentExpander = this.expander;
                            // Copies the source's settings onto the expander; the id and name were
                            // passed to the constructor.
                            currentExpander.favoritesPlaylist = sourcePlaylist.favoritesPlaylist;
                            currentExpander.trackNumberDisplay = sourcePlaylist.trackNumberDisplay;
                            currentExpander.author = sourcePlaylist.author;
                            currentExpander.tracklistTaunts = sourcePlaylist.tracklistTaunts;
                            expandedPlaylist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                        else
                        {
                            expandedPlaylist = null;
                        }
                    }
                    else
                    {
                        expandedPlaylist = null;
                    }
                }
                else
                {
                    expandedPlaylist = null;
                }
                // Tested even when a playlist was built, so a cancel during expansion discards the
                // result and leaves currentPlaylist unchanged.
                if ((this.expander != null) && (this.expander.isCancelled()))
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null)
                {
                    // EXPANDED is persisted before AudioService and the broadcast receivers learn
                    // of the new playlist.
                    setStatus(PlaylistStatus.EXPANDED);
                    // This hook receives the expanded playlist. currentPlaylist becomes the same one
                    // just below.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null)
                    {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction("com.Lorvaza.sansinternet.Audio555287.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        resultIntent.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = expandedPlaylist;
                        resultIntent.putExtra("com.Lorvaza.sansinternet.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        this.broadcastManager.sendBroadcast(resultIntent);
                    }
                    // The save comes after PLAYLIST_EXPANDED. It then moves the status on to SAVED
                    // or ERROR_SAVING and sends its own broadcast.
                    if (saveAfterExpanding)
                        savePlaylist(expandedPlaylist, fileName);
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            }
            // Reached only when currentPlaylist was null at the start of EXPAND.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        }
        if ("com.Lorvaza.sansinternet.Audio555287.PlaylistManager.action.SAVE".equals(action))
        {
            // savePlaylist sets SAVING again itself. With no current playlist or no file name the
            // result is ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.Lorvaza.sansinternet.PlaylistManager.extra.FILENAME"));
            return;
        }
        // Cancellation is handled in onStartCommand()
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so it can reach a job that
        // onHandleIntent is still running. The CANCEL intent is then queued anyway and is ignored
        // by onHandleIntent.
        if ((intent != null) && ("com.Lorvaza.sansinternet.Audio555287.PlaylistManager.action.CANCEL".equals(intent.getAction())))
        {
            // The flag also covers a job that has not yet created its loader or expander.
            this.cancelled = true;
            if (this.loader != null)
                this.loader.cancelReason = Playlist.PlaylistFileHandler.LoaderCancelReason.CANCELLED;
            if (this.expander != null)
                this.expander.cancel();
            // stopSelf without a start id stops the service even if other start requests are still
            // queued.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
