/*
 * Shows one fixed playlist as a list with playback controls, a track-info dialog and per-row
 * actions for playback, offline copies, sharing and ringtones. On create the list is either built
 * straight from the subclass's four resource arrays or, when it is expandable, the subclass's
 * playlist manager is asked to LOAD its saved file; a PLAYLIST_NOT_LOADED broadcast leads to an
 * EXPAND, and the manager's broadcasts hand the list over through takeManagerPlaylist. onStart
 * binds AudioService and AudioCacheService and registers two local receivers; onStop unbinds both,
 * unregisters both receivers, cancels the cache sync and saves an expandable list. Playback
 * changes come back as AudioService broadcasts that redraw the seek bar, title, buttons and rows.
 */
package com.Lorvaza.sansinternet;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Screen for one fixed playlist, as Audio555291 is. It controls playback through AudioService,
 * offline copies through AudioCacheService, and setting ringtones or alarm sounds. Modes are kept
 * in shared preferences. A subclass supplies its playlist manager's operations, its resources and
 * its track-info helpers.
 */
abstract class AudioPlaylistScreen extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * One stateless checker shared by every screen; isParentReachable asks it whether any class
     * named in activity_000_classes is a declared activity, which decides the toolbar's up arrow.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private final String playlistPath;
    /**
     * The file the manager loads and saves; for the name "Audio555287" it is
     * "Audio555287_playlist.json".
     */
    private final String playlistFile;
    /**
     * This screen's own cache file, "Audio555287_cache.dat" for that same name, merged into the
     * shared cache each time the cache service connects.
     */
    private final String cacheFile;
    /**
     * The remaining ids come from the subclass: the toolbar title, the row layout handed to
     * PlaylistAdapter, and four parallel arrays (files, titles, descriptions, types) that decide
     * expandability and supply the tracks.
     */
    private final int titleResId;
    private final int rowLayoutResId;
    private final int filesResId;
    private final int titlesResId;
    private final int descriptionsResId;
    private final int typesResId;

    /**
     * -1 until onCreate reads the label resource; AppInfo.getAppName loads the label from the
     * package manager when the id is 0.
     */
    private int appNameResId = -1;
    /**
     * -1 in both fields means no ringtone request is waiting; onActivityResult resumes only when
     * both hold real values.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * The text last put into the title view, or null before any.
     */
    private String titleText;

    private Toast toast = null;
    /**
     * Both tints keep these starting values until applyThemeColors replaces them from the toolbar
     * theme or a passed colour.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;

    /**
     * Set when the playback service connects and cleared in onDestroy; until then every caller
     * checks it for null, since clicks and broadcasts can arrive before binding ends.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean serviceBound = false;
    /**
     * True from the bindService call until onStop, so a second onStart before the connection
     * arrives does not bind again.
     */
    private boolean serviceBinding = false;

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * The sync started by the last cache connection; onStop cancels it.
     */
    private CacheSyncTask syncTask;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Which visibility the blink runnable sets next; it flips on every tick.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity on the main thread, so work posted to it runs on the UI thread,
     * after the current callback returns.
     */
    private final Handler mainHandler = new Handler();

    /**
     * True from showTrackInfo until the dialog's OK button or a cancel; it is saved across
     * recreation, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The inflated body of dialog 2, kept for filling its rows and for reading its scroll position
     * when saving state.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * The texts of the dialog's rows; an empty or null text hides its row, and all of them survive
     * recreation through the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The row whose info is being fetched: set before showDialog(3), cleared by endTrackInfoFetch,
     * and saved as "GettingTrackInfo" so a recreated screen resumes the fetch.
     */
    AudioItem pendingItem;

    /**
     * The running lookup, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    InfoTask metadataTask;

    /**
     * The uri of a live stream whose host answered without a status, so it is not asked again.
     * Compared by isNewStreamUri and kept across recreation under "LastBad7Html".
     */
    volatile String lastBadStreamUri;

    /**
     * True when the playlist goes through the manager (load, expand, save) rather than being built
     * once from the arrays.
     */
    private boolean playlistExpandable;

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;

    /**
     * Non-null only while the menu kept its refresh item; showRefreshAction expands it as a
     * progress action.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh starts before the menu exists, so onCreateOptionsMenu expands the item
     * once it has one.
     */
    private boolean progressWhenReady;
    /**
     * Whether the menu keeps its refresh item; set for expandable playlists and saved across
     * recreation.
     */
    private boolean needRefreshAction;

    /**
     * The list the rows show; it may be the very object the playback service holds.
     */
    private Playlist playlist;

    /**
     * Views looked up lazily; onStop clears seekBar and titleView so the next update finds them
     * again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * @param name the screen's name, which its playlist and cache file names start with
     * @param playlistPath the playlist's path, whose folder holds its bundled files
     */
    AudioPlaylistScreen(String name, String playlistPath, int titleResId, int rowLayoutResId,
        int filesResId, int titlesResId, int descriptionsResId, int typesResId)
    {
        this.playlistPath = playlistPath;
        // The names derive from the screen's name and are fixed for the object's life.
        this.playlistFile = name + "_playlist.json";
        this.cacheFile = name + "_cache.dat";
        this.titleResId = titleResId;
        this.rowLayoutResId = rowLayoutResId;
        this.filesResId = filesResId;
        this.titlesResId = titlesResId;
        this.descriptionsResId = descriptionsResId;
        this.typesResId = typesResId;
    }

    /** The manager's LOAD intent for the file; it turns the age check off. */
    abstract Intent managerLoadIntent(String fileName);

    /**
     * Read by onRestart to choose between expanding again and loading the saved file.
     */
    abstract PlaylistStatus managerStatus();

    /** The start of the manager's action and broadcast names, ending with a dot. */
    abstract String managerPrefix();

    /** The list the manager last loaded or expanded, or was handed. */
    abstract Playlist managerPlaylist();

    /**
     * The manager takes its list through this static handoff before a SAVE or EXPAND intent, since
     * the intent carries no list.
     */
    abstract void setManagerPlaylist(Playlist playlist);

    /**
     * Used by onCreate to show refresh progress for an expansion that outlived the previous
     * screen.
     */
    abstract boolean managerExpanding();

    /**
     * While true, onCreate starts no new load and waits for the manager's broadcast.
     */
    abstract boolean managerLoadingOrExpanding();

    /**
     * While true, onStop does not hand the manager a list to save.
     */
    abstract boolean managerSavingOrExpanding();

    /** Hears the live lookup of the item and passes its status to showTrackInfo. */
    abstract ItemLookupTask.DownloadListener liveInfoListener(AudioItem item);

    /** Hears the item's tags and shows them. */
    abstract InfoCallback tagInfoCallback(AudioItem item);

    /** Run when the item's bundled file could not be opened: shows its title and description. */
    abstract Runnable assetInfoFailure(AudioItem item);

    /** Run when there is no item to fetch for: removes the progress dialog with a toast. */
    abstract Runnable noPendingItem();

    /**
     * The service may outlive the activity. On every connect the activity reconciles its own
     * playlist with the service's.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        // Three cases: a service with no tracks is handed this list; a service on the same list is
        // reconciled so both share one object; a service playing some other list is left alone.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries the service; the UI is redrawn from its state before the lists
            // are compared.
            audioService = (AudioService)((ServiceBinder)service).service.get();
            serviceBound = true;
            updatePlaybackUi();
            blinkIfPaused();

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    // Handing the list over resets the retry count and the updated flag, as every
                    // other handoff here does.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setPlaylistUpdated(false);
                }
                else if (playlist.isSameAs(servicePlaylist))
                {
                    // Adopting the service's object means the index and playback state it changes
                    // are the ones the adapter shows.
                    playlist = servicePlaylist;

                    audioService.retryCount = 0;
                    audioService.setPlaylistUpdated(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
            }

            // The indicators follow the preferences, not either list, because those hold the
            // shared modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).service.get();
            cacheBound = true;
            // The shared file becomes current first, so the screen's own file is then merged into
            // it (the API says prefetchCache deletes the merged file).
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.prefetchCache(cacheFile);
            // A fresh sync runs on each connection, so records are checked against disk and player
            // every time the screen starts.
            syncTask = new CacheSyncTask();
            syncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
        }
    };

    /**
     * Each tick flips the elapsed time's visibility; Paused starts the timer and stopBlinking
     * stops it and leaves the text visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkState? View.VISIBLE: View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Reposts itself every second while the service plays and stops by itself once it does not; a
     * cleared seekBar after onStop also ends the chain.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null || seekBar == null)
                return;

            int position = audioService.getPosition();
            // A position of -1 means none is known, shown as 0 and "0:00".
            seekBar.setProgress(position != -1? position: 0);
            setCurrentTimeText(position != -1? TimeFormatter.format(position): "0:00");

            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
    };

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(titleResId);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The possible parent screens are listed as class names in a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // The style argument does not change the answer; ParentChecker only looks for a declared
        // class.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * For title "Song", album "A", empty artist and year "1999" the text is "Song (A, 1999)",
     * followed by a space and the uri for a URL or STREAM item; with no title the uri alone is
     * used, and a null item gives empty text inside listening_to.
     */
    private String getListeningText(AudioItem item)
    {
        String text = "";

        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String details = "";
                for (String detail : new String[]{item.album, item.artist, item.year})
                {
                    if (detail != null && detail.length() > 0)
                        details += (details.length() > 0? ", ": "") + detail;
                }
                if (details.length() > 0)
                    title += " (" + details + ")";

                text = item.hasShareableUri()? title + " " + item.uri: title;
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * type 1, 2 and 3 mean ringtone, notification and alarm sound. The same number is used as the
     * permission request code, so onRequestPermissionsResult maps the result back through
     * ringtoneType. The type and row are kept in pendingType and pendingIndex because the answer
     * arrives later. Every path that ends the request resets both to -1.
     */
    private void requestStoragePermission(int type, int index)
    {
        // Stored first, because both dialog paths and the permission result read them after this
        // method returns.
        pendingType = type;
        pendingIndex = index;

        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // After an earlier refusal an explanation comes first; OK then asks the system
                // with pendingType as request code, and any other answer ends the request.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            if (which == Dialog.BUTTON_POSITIVE)
                                ActivityCompat.requestPermissions(AudioPlaylistScreen.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                            else
                                clearPendingRequest();
                        }
                    });
                return;
            }

            // A first ask goes straight to the system dialog; its answer arrives in
            // onRequestPermissionsResult under this type.
            ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
        }
        else
        {
            // The permission is already held, so the sound is set at once and nothing stays
            // pending.
            setAsRingtone(index, ringtoneType(type));
            clearPendingRequest();
        }
    }

    private void clearPendingRequest()
    {
        pendingType = -1;
        pendingIndex = -1;
    }

    /** The RingtoneManager type of a request type 1, 2 or 3. */
    private static int ringtoneType(int type)
    {
        // For example, 2 gives TYPE_NOTIFICATION; every value other than 1 and 2 gives TYPE_ALARM.
        return type == 1? RingtoneManager.TYPE_RINGTONE:
            type == 2? RingtoneManager.TYPE_NOTIFICATION: RingtoneManager.TYPE_ALARM;
    }

    /**
     * maxAge is passed on in milliseconds. Callers use DateUtils.DAY_IN_MILLIS or 0.
     */
    private void loadPlaylist(long maxAge)
    {
        // onCreate passes 0 when track info was shown or being fetched before recreation and
        // DAY_IN_MILLIS otherwise; onRestart always passes DAY_IN_MILLIS.
        startService(managerLoadIntent(playlistFile)
            .putExtra("com.Lorvaza.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge));
    }

    /**
     * Background pass that reconciles each item's cache record with the files on disk and with
     * what the player is doing. Its result is true when any record changed and the list rows need
     * redrawing.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean notifyChanged = false;

            // The fields are read once, so the whole pass works on the same list, cache and player
            // even if the main thread reassigns them meanwhile.
            Playlist p = playlist;
            AudioCacheService cache = audioCacheService;
            AudioService player = audioService;
            // Nothing to reconcile without a list or a bound cache; false leaves the rows as they
            // are.
            if (p == null || cache == null)
                return false;

            boolean cacheEnabled = CachePreferences.isCacheEnabled();
            boolean downloadAllowed = CachePreferences.isAutoDownloadEnabled();
            // The player's current item only counts when it plays this list; otherwise the empty
            // item stands in and isCurrentList keeps any row from matching.
            boolean isCurrentList = player != null && p.isSameAs(player.getPlaylist());
            AudioItem current = isCurrentList? player.getCurrentItem(): AudioItem.empty();
            // A cancelled task stops between items, so onStop ends a long pass early.
            for (int i = 0; (i < p.size()) && !isCancelled(); i++)
            {
                AudioItem item = p.getItem(i);
                String itemUri = item.uri;
                boolean isCurrentItem = isCurrentList && item.isSameTrack(current);

                // Items with no record skip the cache checks but can still get a playback state
                // below.
                if (cache.hasItem(itemUri))
                {
                    CacheItem cacheItem = cache.getCacheItem(itemUri);
                    // A kept copy whose file is gone, or kept while caching is off, loses its
                    // flag.
                    if (cacheItem.cached)
                    {
                        if (!isPersistent(cache, itemUri, cacheItem, cacheEnabled))
                        {
                            cache.setItemFlag(itemUri, false);
                            notifyChanged = true;
                        }
                    }
                    else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                    {
                        // A finished download not yet flagged is flagged when its file is there,
                        // or reset to NONE when not; either way the row changes.
                        if (isPersistent(cache, itemUri, cacheItem, cacheEnabled))
                            cache.setItemFlag(itemUri, true);
                        else
                            cache.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                        notifyChanged = true;
                    }

                    // Without the playback service, queued and play states are left untouched
                    // because there is nothing to compare them with.
                    if (player == null)
                        continue;
                    // The state comes from the record read before this pass changed it, because
                    // entries are immutable; a DOWNLOADED item just reset to NONE is still seen as
                    // DOWNLOADED here.
                    CacheItem.CacheState state = cacheItem.state;
                    // A queued remote file is handed to the downloader again, but only while
                    // auto-download is on.
                    if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                    {
                        if (item.isCacheable() && !item.type.isLiveStream())
                            cache.enqueueDownload(itemUri);
                    }
                    else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                        && !isCurrentItem)
                    {
                        // A row still marked as playing or streaming that the player has moved off
                        // is marked STOPPED.
                        cache.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                        notifyChanged = true;
                    }
                }

                // isCurrentItem implies a non-null player. A paused player gives PAUSED; a playing
                // one gives STREAMING when it streams and PLAYING otherwise.
                if (isCurrentItem && (player.isPlaying() || player.isPaused()))
                {
                    cache.setItemStatus(itemUri, !player.isPlaying()? CacheItem.CacheState.PAUSED:
                        player.isStreaming()? CacheItem.CacheState.STREAMING: CacheItem.CacheState.PLAYING);
                    notifyChanged = true;
                }
            }

            return notifyChanged;
        }

        /**
         * A copy counts only while caching is on, its record has a file name, and that file exists
         * at the path the service reports; the cache folder can be emptied by the system.
         */
        private boolean isPersistent(AudioCacheService cache, String itemUri, CacheItem cacheItem, boolean cacheEnabled)
        {
            return cacheEnabled && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                && new File(cache.getCachedPath(itemUri)).exists();
        }

        /** A cancelled task never gets here, so it never touches the list. onStop cancels it. */
        @Override
        protected void onPostExecute(Boolean changed)
        {
            // A true result redraws every row once rather than each changed item.
            if (changed && recyclerView.getAdapter() != null)
                recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Shows the item's track info with a live stream's status. It may be called while the progress
     * dialog is being prepared, so the dialog work is posted to mainHandler. The task and pending
     * item are cleared first, so onSaveInstanceState no longer stores a fetch to resume.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata info)
    {
        // Clearing happens on the calling thread, before the posted work runs.
        endTrackInfoFetch();

        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Removing the dialog, not just hiding it, makes the next showDialog(3) build a
                // new one.
                removeDialog(3);

                trackInfoTitle = item.title;
                String shoutcastInfo = "";
                // Null or the empty metadata (used for lastBadStreamUri) leaves the stream text
                // empty, which hides its row.
                if (info != null && info != StreamMetadata.empty())
                {
                    String newline = System.getProperty("line.separator");

                    // For item "Radio" and song "Tune" the title becomes "Radio", two line breaks,
                    // then "Tune".
                    if (info.getSongTitle().length() > 0)
                        trackInfoTitle += newline + newline + info.getSongTitle();

                    // Any non-zero status counts as online; the other lines fill the listener and
                    // bitrate strings in order.
                    shoutcastInfo = getString(info.status != 0?
                        R.string.metadata_status_online: R.string.metadata_status_offline) + newline;
                    shoutcastInfo += getString(
                        R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline;
                    shoutcastInfo += getString(R.string.metadata_peak_listeners, info.peakListeners) + newline;
                    shoutcastInfo += getString(R.string.metadata_max_listeners, info.maxListeners) + newline;
                    shoutcastInfo += getString(R.string.metadata_bitrate, info.bitrate);
                }

                trackInfoShoutcast = shoutcastInfo;
                // A stream has no tags, so onPrepareDialog hides those rows.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                // Dialog 2 is filled in onPrepareDialog from the fields just set, so they must be
                // set before this call.
                showDialog(2);
            }
        });
    }

    /** The finished fetch is no longer pending. */
    void endTrackInfoFetch()
    {
        // The task is only forgotten, not cancelled; the cancel listener and onDestroy cancel it
        // before calling this.
        metadataTask = null;
        pendingItem = null;
    }

    /**
     * SHUFFLE keeps the current drawable and only changes the tint. SEQUENTIAL resets the
     * drawable.
     */
    private void updateShuffleIndicator(Playlist.PlaylistShuffleMode mode)
    {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (mode == Playlist.PlaylistShuffleMode.SEQUENTIAL)
            shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        // The tint shows the mode: accent for SHUFFLE, icon colour otherwise.
        shuffleIndicator.setColorFilter(mode == Playlist.PlaylistShuffleMode.SHUFFLE? accentColor: iconColor,
            PorterDuff.Mode.SRC_IN);
    }

    /**
     * The activity's list and the service's list may be the same object (see onServiceConnected).
     * The service's list is shuffled only when its order does not already match, so a shared list
     * is not shuffled twice. The mode is committed under "PLAYLIST_MODE", which getShuffleMode
     * reads back. A null message shows no toast, which is how the menu path stays silent.
     */
    private void setShuffleMode(Playlist.PlaylistShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            // Only a change to SHUFFLE reorders; SEQUENTIAL keeps the current order.
            if (mode == Playlist.PlaylistShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist p = audioService != null? audioService.getPlaylist(): null;
        if (p != null)
        {
            p.shuffleMode = mode;
            // The service's list is shuffled only when its track order differs from this list's,
            // which covers a shared object or one the line above already shuffled.
            if (mode == Playlist.PlaylistShuffleMode.SHUFFLE && !p.hasSameTracks(playlist))
                p.shuffle();
        }

        updateShuffleIndicator(mode);
        // commit writes at once, so the next getShuffleMode (onClick toggles by reading it) sees
        // the new value.
        getPrefs().edit().putString("PLAYLIST_MODE", mode.name()).commit();
        showToast(message);
    }

    private void setRepeatMode(Playlist.PlaylistRepeatMode mode, String message)
    {
        // The service is told through its setter, while this list's field is set directly.
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);
        // Like the shuffle mode, stored at once so the cycle in onClick reads the new value.
        getPrefs().edit().putString("REPEAT_MODE", mode.name()).commit();
        showToast(message);
    }

    /**
     * One listener is attached to both buttons and tells them apart by the button id it receives.
     * Cancelling the dialog ends the pending request.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okButtonListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okButtonListener)
            .setNegativeButton(android.R.string.cancel, okButtonListener)
            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    clearPendingRequest();
                }
            })
            .create()
            .show();
    }

    /**
     * Accent for the two repeat modes, icon colour for OFF.
     */
    private void updateRepeatIndicator(Playlist.PlaylistRepeatMode mode)
    {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        // ONE_TRACK gets the repeat-one icon; ALL_TRACKS and OFF share the plain icon and differ
        // only by tint.
        repeatIndicator.setImageDrawable(getResources().getDrawable(mode == Playlist.PlaylistRepeatMode.ONE_TRACK?
            R.drawable.ic_repeat_one_black_24dp: R.drawable.ic_repeat_black_24dp));
        repeatIndicator.setColorFilter(mode == Playlist.PlaylistRepeatMode.OFF? iconColor: accentColor,
            PorterDuff.Mode.SRC_IN);
    }

    private void requestWriteSettingsPermission(int type, int index)
    {
        // Stored so onActivityResult can continue with the storage step after the settings screen
        // returns.
        pendingType = type;
        pendingIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if (which == Dialog.BUTTON_POSITIVE)
                    {
                        // OK opens the system screen for this package's write-settings permission
                        // under request code 50.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.Lorvaza.sansinternet"));
                        startActivityForResult(intent, 50);
                    }
                    else
                        clearPendingRequest();
                }
            });
    }

    private void setTotalTimeText(String text)
    {
        // Looked up on first use, since the callers may run before or after the view was cached.
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        totalTimeView.setText(text);
    }

    private void applyThemeColors(int primaryColor)
    {
        // 0 means the theme names no toolbar theme, so no themed colours are read.
        int attributeId = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        // A passed colour wins; otherwise the toolbar theme's primary text colour becomes the
        // accent.
        if (primaryColor != -1)
            accentColor = primaryColor;
        else if (attributeId != 0)
            accentColor = ThemeAttributes.getPrimaryTextColor(ThemeAttributes.getThemedContext(this, attributeId));

        // The icon colour falls back to the accent and takes the theme's secondary text colour
        // when there is one.
        iconColor = accentColor;
        if (attributeId != 0)
            iconColor = ThemeAttributes.getSecondaryTextColor(
                ThemeAttributes.getThemedContext(this, attributeId), accentColor);

        // Transport buttons and texts take the accent; the two indicators take the icon colour
        // until their update methods tint them for the mode.
        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next})
            ((ImageView)findViewById(id)).setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        for (int id : new int[]{R.id.indicator_shuffle, R.id.indicator_repeat})
            ((ImageView)findViewById(id)).setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        for (int id : new int[]{R.id.track_title, R.id.time_current, R.id.time_total})
            ((TextView)findViewById(id)).setTextColor(accentColor);
    }

    private void setAsRingtone(int index, int type)
    {
        int error;
        // Read before the checks; a null item later means the row is out of range.
        AudioItem item = playlist != null? playlist.getItem(index): null;
        // Checks run in order: storage, list, item, live stream, ringtone without telephony. Two
        // of them show their own formatted toast and return; the rest share the error toast at the
        // end.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
            return;
        }
        else if (playlist == null)
            error = R.string.error_no_playlist;
        else if (item == null)
            error = R.string.error_could_not_get_selected_item;
        else if (item.type.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
            return;
        }
        else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE)
            error = R.string.unable_to_set_ringtone_on_wifi;
        else
        {
            // SetRingtoneService does the copying and setting, given the item, the list's folder
            // and the RingtoneManager type.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.Lorvaza.sansinternet.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.Lorvaza.sansinternet.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.Lorvaza.sansinternet.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
            return;
        }
        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        currentTimeView.setText(text);
    }

    /**
     * A null uri is never new. Otherwise the uri is new unless it equals lastBadStreamUri.
     */
    private boolean isNewStreamUri(String uri)
    {
        // Read on the main thread when dialog 3 is prepared; the field is restored from the
        // instance state.
        return uri != null && !uri.equals(lastBadStreamUri);
    }

    /**
     * A single Toast is reused, so quick repeated toggles replace the text instead of queueing
     * several toasts. A null message shows nothing.
     */
    private void showToast(String message)
    {
        if (message == null)
            return;

        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        toast.setText(message);
        toast.show();
    }

    /**
     * The playlist's index is set before the service is handed the list, so the service starts at
     * this row.
     */
    private void playTrack(int index)
    {
        if (playlist == null || !playlist.isValidIndex(index) || audioService == null)
            return;

        // The index is set before the handoff, so the service starts at this row.
        playlist.setCurrentIndex(index);
        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        audioService.setPlaylistUpdated(false);

        // The action name comes from the service itself, and TRACK_INDEX names the row again.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.Lorvaza.sansinternet.extra.TRACK_INDEX", index);
        startService(intent);

        // Clearing titleView makes updatePlaybackUi treat the title as unset and replace it with
        // the new now-playing text.
        titleView = null;
        updatePlaybackUi();
    }

    private final class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // A loaded list redraws playback only when the manager really holds one.
            if ((managerPrefix() + "broadcast.PLAYLIST_LOADED").equals(action))
            {
                if (takeManagerPlaylist())
                {
                    updatePlaybackUi();
                    blinkIfPaused();
                }
            }
            else if ((managerPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action))
            {
                // No usable saved file, so the list is built again from the resource arrays.
                expandPlaylist();
            }
            else if ((managerPrefix() + "broadcast.PLAYLIST_EXPANDED").equals(action))
            {
                // The manager saves after expanding, so only the list is taken and the spinner
                // stopped.
                takeManagerPlaylist();
                hideRefreshAction();
            }
            else if (PlaylistStatus.ERROR_EXPANDING.name().equals(
                intent.getStringExtra("com.Lorvaza.sansinternet.PlaylistManager.extra.STATUS")))
            {
                // Any other broadcast whose STATUS is ERROR_EXPANDING stops the spinner; other
                // errors change nothing here.
                hideRefreshAction();
            }
        }
    }

    /**
     * Shows the list the manager loaded or expanded and hands it to the service. The list is given
     * the repeat and shuffle modes from preferences; whatever modes it was saved with are
     * overwritten. False when the manager holds no list.
     */
    private boolean takeManagerPlaylist()
    {
        Playlist p = managerPlaylist();
        if (p == null)
            return false;

        // The modes from preferences overwrite whatever the saved list held, keeping all screens
        // on the shared modes.
        playlist = p;
        playlist.repeatMode = getRepeatMode();
        playlist.shuffleMode = getShuffleMode();

        // The service is reconciled before the rows are redrawn, so the rows show the index it
        // keeps.
        applyLoadedPlaylist(playlist);

        refreshPlaylistAdapter();
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
        return true;
    }

    /** The paused position blinks while the service is paused on this list. */
    private void blinkIfPaused()
    {
        // Only a paused service on this same list makes the elapsed time blink.
        if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            blinkTimer.start();
    }

    private final class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts about another list are dropped whole, so this screen's controls stay
            // reset.
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.Lorvaza.sansinternet.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.Lorvaza.sansinternet.extra.STATE");

                // The STATE extra must be a PlaybackState name; valueOf throws for any other.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                    case Preparing:
                        // Preparing shows the new track's text and the pause button and resets the
                        // time.
                        setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // The seek bar may be cleared by onStop or never looked up, so it is found
                        // again.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked unless it already reads "no track".
                        if (titleText != null && !titleText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused makes the elapsed time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        blinkTimer.start();
                        break;

                    default:
                        break;
                }

                // Each state change redraws the rows so their playback marks follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.Lorvaza.sansinternet.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.Lorvaza.sansinternet.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.Lorvaza.sansinternet.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.Lorvaza.sansinternet.extra.NOW_PLAYING_TEXT");
                // Empty text becomes "no track"; non-empty text while stopped becomes blank unless
                // the title already reads "no track".
                if (text != null && text.length() != 0)
                {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && titleText != null && !titleText.equals(getString(R.string.no_track)))
                        text = "";
                }
                else
                    text = getString(R.string.no_track);

                setTrackTitle(text);
            }
            else if ("com.Lorvaza.sansinternet.broadcast.ERROR".equals(action))
            {
                // A message replaces the title; a broadcast without one changes nothing.
                String message = intent.getStringExtra("com.Lorvaza.sansinternet.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track selected.
    private void applyLoadedPlaylist(Playlist loadedPlaylist)
    {
        // Without a service nothing is handed over; onServiceConnected does it when the service
        // connects.
        if (audioService == null)
            return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            Playlist.prepareMerge();
            // An identical list needs no index fix; only its playback state is copied below.
            if (!servicePlaylist.isIdenticalTo(loadedPlaylist))
            {
                // A service playing some other list is not handed this one.
                if (!servicePlaylist.isSameAs(loadedPlaylist))
                    return;

                // The service's own index is kept when it still points at the item it plays.
                // Otherwise the item is searched in the loaded list by track, then by uri; for
                // example, index -1 and the item sitting at row 6 of the loaded list gives 6.
                int trackIndex = servicePlaylist.getCurrentIndex();
                AudioItem lastItem = audioService.getCurrentItem();
                if (trackIndex == -1
                    || !AudioItem.isSameTrack(servicePlaylist.getItem(trackIndex), lastItem))
                {
                    trackIndex = -1;
                    if (lastItem != null)
                    {
                        trackIndex = loadedPlaylist.indexOf(lastItem);
                        if (trackIndex == -1)
                            trackIndex = loadedPlaylist.indexOfUri(lastItem.uri);
                    }
                }
                // An index not found (-1) leaves the loaded list's own index.
                if (loadedPlaylist.isValidIndex(trackIndex))
                    loadedPlaylist.setCurrentIndex(trackIndex);
            }
            // Copying the state lets the rows show the same playing or paused mark as the service.
            loadedPlaylist.playbackState = audioService.getPlaybackState();
        }
        // The service gets the loaded list even when it was identical, so both hold one object
        // afterwards.
        audioService.setPlaylist(loadedPlaylist);
        audioService.retryCount = 0;
    }

    private void refreshPlaylistAdapter()
    {
        // The adapter is made once, with this screen as click and context-menu listener; later
        // lists replace its data.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, rowLayoutResId));
        else
            adapter.setPlaylist(playlist);

        // Scrolls back to the row savePlaylistState stored, 0 when none was stored.
        layoutManager.scrollToPosition(getPreferences(MODE_PRIVATE).getInt("listIndex", 0));
    }

    private String getRingtoneTypeName(int type)
    {
        // Takes a RingtoneManager type, not a request type 1 to 3; setAsRingtone passes the mapped
        // value.
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * This named file holds the repeat and shuffle modes, shared by every playlist screen. The list
     * position and player state are kept separately, in getPreferences for this activity.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.Lorvaza.sansinternet.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored preference, with OFF as the default. valueOf throws if the stored name is not a
     * RepeatMode.
     */
    private Playlist.PlaylistRepeatMode getRepeatMode()
    {
        return Playlist.PlaylistRepeatMode.valueOf(
            getPrefs().getString("REPEAT_MODE", Playlist.PlaylistRepeatMode.OFF.name()));
    }

    /**
     * Same as getRepeatMode, with SEQUENTIAL as the default under "PLAYLIST_MODE".
     */
    private Playlist.PlaylistShuffleMode getShuffleMode()
    {
        return Playlist.PlaylistShuffleMode.valueOf(
            getPrefs().getString("PLAYLIST_MODE", Playlist.PlaylistShuffleMode.SEQUENTIAL.name()));
    }

    /**
     * The list is handed to the manager through its static setter before the intent is sent. The
     * intent itself carries only the file name (and the load's max age, which SAVE ignores).
     */
    private void savePlaylist()
    {
        // The handoff must come first, since the manager takes its list from the setter when SAVE
        // arrives.
        setManagerPlaylist(playlist);

        startService(managerIntent("action.SAVE"));
    }

    /** An intent to the manager about the playlist file: its LOAD intent with the given action. */
    private Intent managerIntent(String action)
    {
        // With a prefix "P." the SAVE request has action "P.action.SAVE" and the LOAD intent's
        // target and extras.
        return managerLoadIntent(playlistFile).setAction(managerPrefix() + action);
    }

    private void savePlaylistState()
    {
        // -1 when no row is fully visible, stored as 0.
        int i = layoutManager.findFirstCompletelyVisibleItemPosition();

        SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();
        editor.putInt("listIndex", i != -1? i: 0);
        if (playlist != null)
        {
            // Player state and current row are stored only when a list exists.
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
    }

    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean isPhoneCapable()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as phone capable; only PHONE_TYPE_NONE disables
        // ringtones.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings()
    {
        // Before Android M writing settings needs no runtime permission.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * The list seeded here has only the path, modes and owner; the manager adds the tracks from
     * the resource arrays whose ids are passed in the intent. SAVE_AFTER_EXPANDING is true, which
     * is why the expanded handler does not save.
     */
    private void expandPlaylist()
    {
        Intent intent = managerIntent("action.EXPAND");

        // The seed list is handed over before the intent is sent, since the manager starts from
        // it.
        setManagerPlaylist(newExpander().build());

        intent.putExtra("com.Lorvaza.sansinternet.PlaylistManager.extra.FILES_RES_ID", filesResId);
        intent.putExtra("com.Lorvaza.sansinternet.PlaylistManager.extra.TITLES_RES_ID", titlesResId);
        intent.putExtra("com.Lorvaza.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsResId);
        intent.putExtra("com.Lorvaza.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesResId);
        intent.putExtra("com.Lorvaza.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
        showRefreshAction();
    }

    /** An expander seeded with this screen's path, the modes from preferences and the screen as owner. */
    private Playlist.PlaylistExpander newExpander()
    {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = playlistPath;
        // AUTOMATIC marks the list as built by the screen from its resources.
        expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        return expander;
    }

    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.expandActionView(refreshMenuItem);
        // Set only when there is no menu item yet, so onCreateOptionsMenu shows the progress
        // later.
        progressWhenReady = refreshMenuItem == null;
    }

    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);

        progressWhenReady = false;
    }

    private void updatePlaybackUi()
    {
        // Looked up on every call because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (isPlayingCurrentPlaylist())
        {
            seekBar.setEnabled(true);
            if (audioService.hasTrack())
            {
                int duration = audioService.getDuration();
                // The maximum is the track's duration, in the same unit the position uses.
                seekBar.setMax(duration);

                // The title is replaced only when none is shown or it reads "no track", so an
                // error or stream text stays.
                if (titleView == null || titleText == null || titleText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());

                int currentPos = audioService.getPosition();
                seekBar.setProgress(currentPos != -1? currentPos: 0);
                setCurrentTimeText(currentPos != -1? TimeFormatter.format(currentPos): "0:00");
                setTotalTimeText(duration != -1? TimeFormatter.format(duration): "0:00");

                // Starts the once-a-second updater while the track plays.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else
            {
                seekBar.setProgress(0);
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
        else
        {
            // Another list or none: controls are disabled and reset and the rows redrawn without
            // playback marks.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // The pause button shows only while the service plays this list; any other case shows
        // play.
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();

        playButton.setVisibility(showPause? View.GONE: View.VISIBLE);
        pauseButton.setVisibility(showPause? View.VISIBLE: View.GONE);
    }

    /**
     * titleText mirrors the shown title. It is saved in the instance state and compared with the
     * "no track" string elsewhere.
     */
    private void setTrackTitle(String text)
    {
        titleText = text;

        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);

        titleView.setText(text);
    }

    private void stopBlinking()
    {
        // Only when the time view exists, since the blink runnable only touches that view.
        if (currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // 50 is the write-settings screen; its result code is not used, the permission is checked
        // again.
        if (requestCode == 50)
        {
            if (!canWriteSettings())
                clearPendingRequest();
            else if (pendingType != -1 && pendingIndex != -1)
                requestStoragePermission(pendingType, pendingIndex);
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onItemClick(int position)
    {
        playTrack(position);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // The row is the item id and the action the group id, which onContextItemSelected switches
        // on.
        AudioItem item = playlist != null? playlist.getItem(position): null;
        if (item == null)
            return;

        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        // Setting a ringtone is offered only on a device with telephony.
        if (isPhoneCapable())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    /**
     * The menu item id is the list row and the group id is the action; groups 11 to 19 are the
     * row's playback and download entries. An item with no row, or of another group, goes to the
     * superclass. A handled item counts as handled even when nothing was done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        // Looked up first; a null item makes each case below do nothing or show an error.
        AudioItem audioItem = playlist != null? playlist.getItem(index): null;
        if (index == AdapterView.INVALID_POSITION)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        switch (groupId)
        {
            // Track info: onPrepareDialog for dialog 3 starts the fetch for pendingItem.
            case 6:
                if (audioItem != null)
                {
                    pendingItem = audioItem;
                    showDialog(3);
                }
                break;

            case 1:
            case 2:
            case 3:
                // On M and later write settings is asked first, then storage, then the sound is
                // set.
                if (canWriteSettings())
                    requestStoragePermission(groupId, index);
                else
                    requestWriteSettingsPermission(groupId, index);
                break;

            case 4:
                if (playlist == null)
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                else if (audioItem == null)
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                else
                    share(getListeningText(audioItem));
                break;

            case 11:
                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                {
                    // The play intent names this list and how to load it, so the service can play
                    // the row once the download is done even if it holds another list by then.
                    // Play intents for different rows differ only in extras, which PendingIntent
                    // matching ignores. A fresh request code keeps each one distinct, and the load
                    // intent gets its own code as well.
                    Intent playIntent = new Intent("com.Lorvaza.sansinternet.audio.action.PLAY",
                        null, this, AudioService.class);
                    playIntent.putExtra("com.Lorvaza.sansinternet.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.Lorvaza.sansinternet.extra.PLAYLIST_ID", playlist.id);
                    playIntent.putExtra("com.Lorvaza.sansinternet.extra.TITLE", audioItem.title);
                    playIntent.putExtra("com.Lorvaza.sansinternet.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), managerLoadIntent(playlistFile), 0));
                    // The pending intent is sent once the download ends, starting the row through
                    // AudioService.
                    PendingIntent playPendingIntent = PendingIntent.getService(this, IdGenerator.next(), playIntent, 0);
                    // A bound cache service takes the request directly; otherwise a DOWNLOAD
                    // intent with the same autoplay extras starts it.
                    if (audioCacheService != null)
                        audioCacheService.downloadItem(audioItem.uri, false, true, playPendingIntent);
                    else
                        startService(cacheIntent("DOWNLOAD", audioItem)
                            .putExtra("com.Lorvaza.sansinternet.extra.AUTOPLAY", true)
                            .putExtra("com.Lorvaza.sansinternet.extra.AUTOPLAY_INTENT", playPendingIntent));
                }
                break;

            case 12:
                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                {
                    // Queues the download without playing it afterwards.
                    if (audioCacheService != null)
                        audioCacheService.enqueueDownload(audioItem.uri);
                    else
                        startService(cacheIntent("DOWNLOAD", audioItem)
                            .putExtra("com.Lorvaza.sansinternet.extra.AUTOPLAY", false));
                }
                break;

            case 13:
                // Cancelling needs the bound service; there is no intent fallback.
                if (audioItem != null && audioCacheService != null)
                    audioCacheService.cancelDownload(audioItem.uri);
                break;

            case 14:
            case 15:
                playTrack(index);
                break;

            // Pause, stop and restart through the player apply only when the row is the current
            // track of the list the service is playing.
            case 16:
            case 17:
                if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(index))
                {
                    audioService.retryCount = 0;
                    audioService.setPlaylistUpdated(false);
                    // Group 16 pauses and 17 stops, through the service's own action names.
                    startService(new Intent(groupId == 16? audioService.getPauseAction(): audioService.getStopAction(),
                        null, this, audioService.getClass()));
                }
                break;

            // The position is reset through the player when the row is the one playing, and
            // through the cache record whenever the cache service is bound. The rows are redrawn
            // to show the reset.
            case 18:
                if (audioItem != null && audioService != null)
                {
                    if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(index))
                    {
                        audioService.retryCount = 0;
                        audioService.setPlaylistUpdated(false);
                        audioService.seekTo(0);
                    }
                    if (audioCacheService != null)
                        audioCacheService.setItemProgress(audioItem.uri, 0);
                    // The adapter is set by then, since a context menu comes from a row.
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
                break;

            case 19:
                if (audioItem != null)
                {
                    // Deleting goes directly to a bound service, otherwise through a DELETE
                    // intent.
                    if (audioCacheService != null)
                        audioCacheService.deleteCachedItem(audioItem.uri);
                    else
                        startService(cacheIntent("DELETE", audioItem));
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /** An AudioCacheService request about the item, for when the service is not bound. */
    private Intent cacheIntent(String action, AudioItem audioItem)
    {
        // The application context is used, so the intent does not tie the service to this
        // activity.
        return new Intent("com.Lorvaza.sansinternet.AudioCache.action." + action, null, getApplicationContext(),
            AudioCacheService.class).putExtra("com.Lorvaza.sansinternet.extra.FROM_URI", audioItem.uri);
    }

    private void share(String text)
    {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
    }

    @Override
    public void onClick(View v)
    {
        int viewId = v.getId();

        if (viewId == R.id.play)
        {
            if (audioService != null)
            {
                // Play hands the list over and starts at its current row, or row 0 without a list.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.Lorvaza.sansinternet.extra.TRACK_INDEX",
                    playlist != null? playlist.getCurrentIndex(): 0);
                startService(intent);
            }
        }
        else if (viewId == R.id.pause)
        {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else if (viewId == R.id.prev || viewId == R.id.next)
        {
            // On the list the service plays, prev and next go to the service; otherwise only this
            // list's current row moves and the rows are redrawn to show it.
            if (isPlayingCurrentPlaylist())
            {
                startService(new Intent(viewId == R.id.prev? audioService.getPreviousAction(): audioService.getNextAction(),
                    null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                if (viewId == R.id.prev)
                    playlist.previous();
                else
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                recyclerView.getAdapter().notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (viewId == R.id.indicator_shuffle)
        {
            // The click toggles between the two shuffle modes, with a toast.
            if (getShuffleMode() == Playlist.PlaylistShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (viewId == R.id.indicator_repeat)
        {
            // Clicks cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            switch (getRepeatMode())
            {
                case OFF:
                    setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                default:
                    setRepeatMode(Playlist.PlaylistRepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The base onCreate has already set the layout and toolbar, so views can be looked up
        // below.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(titleResId);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The controls are inflated into the stub; NO_ID keeps the inflated layout's own id.
        stub.setLayoutResource(R.layout.music_controls);
        stub.setInflatedId(View.NO_ID);
        stub.inflate();

        playButton = (ImageButton)findViewById(R.id.play);
        pauseButton = (ImageButton)findViewById(R.id.pause);
        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat})
            findViewById(id).setOnClickListener(this);

        ((SeekBar)findViewById(R.id.seekbar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            // Only a drag by the user on the list being played seeks; changes made by code are
            // ignored.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if (fromUser && isPlayingCurrentPlaylist())
                {
                    audioService.seekTo(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingTrackInfo = false;

        appNameResId = AppInfo.getAppNameResId(this);

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key "LastBad7Html" must match the one onSaveInstanceState writes.
            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was running; it also makes the load below ignore
            // the file's age.
            gettingTrackInfo = pendingItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The shown title is restored before any service state is known.
            titleText = savedInstanceState.getString("StatusText");
            if (titleText != null)
                setTrackTitle(titleText);

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // With no manager work running, the screen decides itself how to get its list.
        if (!managerLoadingOrExpanding())
        {
            playlistExpandable = Playlist.isExpandable(this, typesResId, filesResId);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // A refresh item is needed, and the saved file is loaded; NOT_LOADED later
                // triggers an expansion.
                loadPlaylist(showingTrackInfo || gettingTrackInfo? 0: DateUtils.DAY_IN_MILLIS);
            }
            else
            {
                // A plain list is built in place from the arrays and never goes through the
                // manager.
                playlist = newExpander().withResources(this, filesResId, titlesResId, descriptionsResId, typesResId).build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // The manager is busy and its broadcast will deliver the list; expandability is
            // computed only on a fresh start and restored otherwise.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, typesResId, filesResId);
                needRefreshAction = playlistExpandable;
            }

            if (managerExpanding())
                showRefreshAction();
        }

        // The volume keys then control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
                // The view is kept, since onPrepareDialog and onSaveInstanceState read it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // OK and cancel both clear the flag, so a recreated screen does not
                            // fill the dialog again.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running fetch and removes the dialog so the next request
                // builds a fresh one; with no task running nothing more is done.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            endTrackInfoFetch();
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // The title falls back to a "no title" string; every other row hides when empty.
        if (id == 2 && showingTrackInfo)
        {
            ((TextView)trackInfoView.findViewById(R.id.title_text)).setText(
                trackInfoTitle != null && trackInfoTitle.length() > 0? trackInfoTitle: getString(R.string.track_has_no_title));
            showInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            showInfoRow(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);

            // The scroll is posted because the restored text has not been laid out yet while the
            // dialog is being prepared.
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            scrollView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    scrollView.scrollTo(0, trackInfoScrollY);
                }
            });
        }
        else if (id == 3)
        {
            // The screen's helpers leave the progress dialog; they are posted, so they run after
            // this prepare call returns. No item is pending, for example, after the fetch finished
            // before recreation.
            final AudioItem item = pendingItem;
            // No item means the fetch already ended, so the posted helper removes the dialog with
            // a toast.
            if (item == null)
                mainHandler.post(noPendingItem());
            // A live stream whose uri equals lastBadStreamUri is shown straight away with empty
            // metadata and no fetch. Other live streams are queried.
            else if (item.type.isLiveStream() && !isNewStreamUri(item.uri))
                showTrackInfo(item, StreamMetadata.empty());
            else if (item.type.isLiveStream())
            {
                // The listener passes the lookup's result to showTrackInfo.
                ItemLookupTask streamTask = new ItemLookupTask(liveInfoListener(item));
                metadataTask = streamTask;
                streamTask.execute(item.uri);
            }
            else if (item.isAsset())
            {
                // An asset path gets the playlist's audio folder in front. For example, folder
                // "music" and uri "a.mp3" open "music/a.mp3".
                // After a recreation the list may still be loading: the manager's last
                // list has its folder.
                Playlist folderList = playlist != null? playlist: managerPlaylist();
                String folder = folderList != null? folderList.folder: null;
                String assetPath = folder != null && folder.length() > 0? folder + "/" + item.uri: item.uri;
                try
                {
                    // The opened descriptor is handed to AssetInfoFetcher, which closes it after
                    // setting the source.
                    AssetFileDescriptor file = getAssets().openFd(assetPath);
                    AssetInfoFetcher assetTask = new AssetInfoFetcher(tagInfoCallback(item));
                    metadataTask = assetTask;
                    assetTask.execute(file);
                }
                catch (IOException e)
                {
                    // A file that cannot be opened still shows its title and description, posted
                    // after this prepare call.
                    mainHandler.post(assetInfoFailure(item));
                }
            }
            else
            {
                // Remote files are read for their tags by MetadataStreamTask.
                MetadataStreamTask remoteTask = new MetadataStreamTask(tagInfoCallback(item));
                metadataTask = remoteTask;
                remoteTask.execute(item.uri);
            }
        }
    }

    /** A row (heading, divider, text) of the track-info dialog is hidden when its text is null or empty. */
    private void showInfoRow(int headingId, int lineId, int textId, String text)
    {
        int visibility = text != null && text.length() > 0? View.VISIBLE: View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView)trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);

        MenuItem shareItem = menu.findItem(R.id.share);
        // Share is forced into the bar with its own icon, whatever the menu resource says.
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);

        // Only expandable lists keep the refresh item; a progress started earlier is shown now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady)
                showRefreshAction();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base adds no items; addBaseItems is false.
        return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The checked items follow the preferences each time the menu opens.
        SubMenu shuffle = menu.findItem(R.id.shuffle_mode).getSubMenu();
        shuffle.findItem(getShuffleMode() == Playlist.PlaylistShuffleMode.SEQUENTIAL?
            R.id.shuffle_mode_off: R.id.shuffle_mode_on).setChecked(true);

        Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
        SubMenu repeat = menu.findItem(R.id.repeat_mode).getSubMenu();
        repeat.findItem(repeatMode == Playlist.PlaylistRepeatMode.OFF? R.id.repeat_mode_off:
            repeatMode == Playlist.PlaylistRepeatMode.ONE_TRACK? R.id.repeat_mode_single: R.id.repeat_mode_all).setChecked(true);

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The shuffle items stay unhandled, so the superclass still sees them. The repeat items count
     * as handled only when a list exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.shuffle_mode_off:
                // The menu path passes no message, so no toast is shown.
                setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all:
                // Without a list the repeat item falls through unhandled to the superclass.
                if (playlist == null)
                    break;
                setRepeatMode(item.getItemId() == R.id.repeat_mode_off? Playlist.PlaylistRepeatMode.OFF:
                    item.getItemId() == R.id.repeat_mode_single? Playlist.PlaylistRepeatMode.ONE_TRACK:
                        Playlist.PlaylistRepeatMode.ALL_TRACKS, null);
                return true;

            case R.id.goto_current_track:
                // Always a toast; no row is scrolled to.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;

            case R.id.refresh:
                // The scroll position is stored before expanding, so refreshPlaylistAdapter
                // scrolls back to it.
                savePlaylistState();
                expandPlaylist();
                return true;

            case R.id.share:
                {
                    String text = "";
                    // Shares the service's now-playing text, plus the item's uri for a URL or
                    // STREAM; otherwise the list's current item; with neither, "listening to" the
                    // app's name.
                    if (audioService != null && audioService.hasTrack())
                    {
                        String title = audioService.getNowPlayingText();
                        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                            text = getString(R.string.listening_to, title);

                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.hasShareableUri())
                            text += (text.length() > 0? " ": "") + currentItem.uri;
                    }
                    else if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        text = getListeningText(playlist.getCurrentItem());
                    }

                    if (text.length() == 0)
                        text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));

                    share(text);
                }
                return true;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                return true;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saved on every pause, so the position and player state survive leaving the screen.
        savePlaylistState();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes outside 1 to 3 go to the superclass; a grant sets the sound, a refusal does
        // nothing; the pending request is cleared in all cases.
        if (requestCode < 1 || requestCode > 3)
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            setAsRingtone(pendingIndex, ringtoneType(requestCode));

        clearPendingRequest();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The item is stored only while a fetch is pending, so onCreate resumes only real fetches.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastBadStreamUri);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The live scroll is read only while the dialog is shown; otherwise the last stored value
        // is kept.
        if (showingTrackInfo && trackInfoView != null)
            trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", titleText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The playback service is bound with the START action unless already bound or binding.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            Intent intent = new Intent("com.Lorvaza.sansinternet.audio.action.START", null, this, AudioService.class);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start; cacheBound holds whether bindService
        // succeeded.
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Both receivers are registered once per start and cleared again in onStop.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.Lorvaza.sansinternet.broadcast.STATE_CHANGED");
            filter.addAction("com.Lorvaza.sansinternet.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Lorvaza.sansinternet.broadcast.POSITION_CHANGED");
            filter.addAction("com.Lorvaza.sansinternet.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter(managerPrefix() + "broadcast.PLAYLIST_LOADED");
            filter.addAction(managerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix() + "broadcast.PLAYLIST_EXPANDED");
            filter.addAction(managerPrefix() + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        updatePlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable list is saved unless the manager is still saving or expanding.
        if (playlistExpandable && !managerSavingOrExpanding())
            savePlaylist();

        if (syncTask != null)
        {
            // Cancelling keeps onPostExecute from running on a stopped screen.
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound || serviceBinding)
        {
            // Unbinding also covers a bind still under way, since serviceBinding was set.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cleared so the next start looks the views up again.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Fills the ad container once the screen has been created and shown.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // A running fetch is cancelled before the pending state is cleared.
        if (metadataTask != null)
            metadataTask.cancel(true);
        endTrackInfoFetch();
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // After a stop, EXPANDED leads to a new expansion and SAVED to a load; any other status
        // changes nothing.
        if (playlistExpandable)
        {
            PlaylistStatus status = managerStatus();
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    /**
     * Called with -1 for both colours, meaning the theme's; only the foreground is used.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        // The foreground colour goes to applyThemeColors, which falls back to the toolbar theme
        // for -1.
        applyThemeColors(foregroundColor);
    }
}
