/*
 * Shows one playlist in a RecyclerView, plays it through a bound AudioService and keeps each
 * track's cache state in step through a bound AudioCacheService. onCreate either builds the
 * playlist straight from resource arrays or asks Audio555291_PlaylistManager to load or expand it,
 * and PlaylistManagerReceiver later swaps the result in and hands it to the service. onStart binds
 * both services and registers three local broadcast receivers, and onStop saves, cancels the sync
 * task, unbinds and unregisters them, so the service fields can be null between those calls.
 * Buttons and menus send action intents to the service, while AudioServiceReceiver and
 * progressUpdater push state back into the seek bar, time labels, title and play/pause buttons.
 * Shuffle and repeat modes live in shared preferences and are copied onto both the local and the
 * service playlist.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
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

public class Audio555291 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * -1 means the app name resource has not been looked up yet. onCreate fills it through
     * AppInfo, and the share paths use it to build the fallback "listening to" text when an item
     * yields no text.
     */
    int appNameResId = -1;
    /**
     * Ringtone kind (1 ringtone, 2 notification, 3 alarm) and list position waiting on a
     * permission answer, with -1 meaning nothing is pending. Every permission path, whether
     * granted, refused or cancelled, resets both to -1 when it ends.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Starts as STREAM but is overwritten from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private int toolbarColor;
    private String titleText;
    private static boolean enabled = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it about
     * the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Created once on first use and reused by showToast, so a new message replaces the one on
     * screen instead of queuing behind it.
     */
    private Toast toast = null;
    /**
     * Tint for play, pause, prev and next, for the title and time text, and for an active shuffle
     * or repeat indicator. The initial value holds until applyThemeColors runs from onCreate and
     * again from onToolbarSwatchReady.
     */
    private int accentColor = -536870913;
    /**
     * Tint for shuffle and repeat indicators in their inactive state; applyThemeColors derives it
     * from accentColor.
     */
    private int iconColor = -536870913;

    /**
     * Set when playbackConnection connects and cleared only in onDestroy, so after a disconnect it
     * can still point at the old service while serviceBound is false.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBinding marks a bind call still in flight so onStart does not bind a second time
     * before the connection callback arrives. onStop clears both flags together with
     * unbindService.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private AudioCacheService audioCacheService;
    /**
     * Set from the return value of bindService in onStart and again when the connection arrives;
     * onStop uses it to decide whether to unbind.
     */
    private boolean cacheBound;
    private AudioCacheApi cacheItemHolder;

    /**
     * A fresh task is started on each cache connection; onStop cancels it and drops the reference.
     */
    private CacheSyncTask syncTask;

    /**
     * Switches for which context menu entries are offered and whether the share action stays in
     * the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionVisible = true;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Flips on every blink tick; the current-time label is made visible when it is true and
     * invisible when it is false.
     */
    private boolean blinkState = false;
    /**
     * Created with the thread that builds the activity, so runnables posted to it run there, after
     * the current callback returns.
     */
    private final Handler mainHandler = new Handler();
    private int displayRotation = -1;

    /**
     * Track index from the launch intent extra "AutoPlayTrack", -1 for none. It is consumed at
     * most once, by whichever of the service connection and refreshPlaylistAdapter first finds
     * both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * Request to start from track 0 once the service and playlist are both ready; onCreate resets
     * it to false.
     */
    private boolean autoPlayPending;

    /**
     * True while the track info dialog is open. It is saved across recreation, and onCreate uses
     * it to pick a zero max age when loading the playlist.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Scroll position of the track info dialog, captured in onSaveInstanceState and reapplied by
     * onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the track info dialog's sections; each is saved and restored across
     * recreation, and an empty or null value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for the progress dialog. It is saved under
     * "GettingTrackInfo", and a restored value makes onCreate treat a fetch as under way.
     */
    AudioItem pendingItem;

    /**
     * Running info fetch; cancelling the progress dialog or destroying the activity cancels it.
     */
    InfoTask metadataTask;

    /**
     * Compared by isNewStreamUri and kept across recreation under "LastBad7Html".
     */
    volatile String lastBadStreamUri;

    /**
     * True when the track list comes from resource arrays that need expanding through the playlist
     * manager. It gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainedInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Options menu refresh entry whose action view is expanded to show progress while the list is
     * being expanded.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a showRefreshAction call made before the options menu existed, so
     * onCreateOptionsMenu can replay it once refreshMenuItem is found.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps or removes the refresh entry.
     */
    private boolean needRefreshAction;

    /**
     * The list shown by the adapter. When the service already holds the same list, this field is
     * switched to the service's instance so both sides read one current index and playback state.
     */
    private Playlist playlist;

    /**
     * View references found lazily on first use; onStop clears seekBar and titleView so the next
     * use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Binding to the playback service: on connect it stores the service, reconciles its playlist
     * with ours, runs any pending autoplay and refreshes the mode indicators.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries the service through a reference whose get can yield null, which
            // is why the steps below check audioService again.
            audioService = (AudioService)((ServiceBinder)service).service.get();
            serviceBound = true;
            // The UI is refreshed before the playlist reconcile, so the seek bar and title reflect
            // whatever the service was already doing.
            updatePlaybackUi();

            if (audioService != null)
            {
                // If the service is paused on this same list, the current time starts blinking,
                // matching what the Paused broadcast does.
                if (Audio555291.this.isPlayingCurrentPlaylist())
                {
                    if (audioService.getPlaybackState() ==
                        AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // The service has no tracks yet, so it takes this screen's list, with retryCount
                // reset and the updated flag cleared.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setPlaylistUpdated(false);
                }
                else
                {
                    // The service already holds this list: the local field and the adapter switch
                    // to the service's instance, so row states follow the service directly.
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;

                        audioService.retryCount = 0;
                        audioService.setPlaylistUpdated(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track from the launch intent wins over a plain pending start at
                // track 0; both are cleared here so the autoplay happens only once.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators are read back from preferences, which hold the persisted modes whatever
            // the service reported.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binding to the cache service: on connect it selects the cache files and then starts a
     * CacheSyncTask to reconcile entries with this playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).service.get();
            cacheBound = true;
            // The cache files are selected before the sync task starts, so the task reads entries
            // from them.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.prefetchCache("Audio555291_cache.dat");
            syncTask = new CacheSyncTask();
            // The task reads the playlist and both services through this field, so it has to be
            // set before execute.
            syncTask.activity = Audio555291.this;
            syncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Clears the flag and the held cache item; audioCacheService keeps its last value.
            cacheBound = false;
            cacheItemHolder = null;
        }
    };

    /**
     * Runs on each BlinkTimer tick while playback is paused on this list. stopBlinking stops the
     * timer and forces the label back to visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                // Starting from blinkState false, the first tick hides the label and the second
                // shows it again, and so on.
                currentTimeView.setVisibility(blinkState? View.VISIBLE: View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Refreshes the seek bar and the current time, then reposts itself after 1000 ms only while
     * the service is playing. A pause or stop ends the loop, and updatePlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run()
        {
            if (audioService == null || seekBar == null)
                return;

            int position = audioService.getPosition();
            // -1 means the service has no position, which is shown as an empty bar and "0:00".
            if (position != -1)
            {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            }
            else
            {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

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
        return getString(R.string.Audio555291_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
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
     * Builds share text for one item: the title, followed by the non-empty parts of album, artist
     * and year in brackets, then the uri when the item allows sharing it. For example title
     * "Song", album "LP", artist "Band" and no year give "Song (LP, Band)". With no title the uri
     * alone is used, and with neither the text is empty. The result is always passed through the
     * listening_to format string.
     */
    private String getListeningText(AudioItem item)
    {
        String text = "";

        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The bracket is added only when at least one of the three parts is present, and
                // the parts are joined with ", " in album, artist, year order.
                if (hasAlbum || hasArtist || hasYear)
                {
                    String albumText = title + " (";
                    if (hasAlbum)
                    {
                        albumText += album;
                        if (hasArtist)
                        {
                            albumText += ", " + artist;
                        }
                        if (hasYear)
                        {
                            albumText += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        albumText += artist;
                        if (hasYear)
                        {
                            albumText += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        albumText += year;
                    }

                    albumText += ")";
                    title = albumText;
                }

                if (item.hasShareableUri())
                    text = (title.length() > 0? title + " ": title) + item.uri;
                else
                    text = title;
            }
            else if (item.uri != null && item.uri.length() > 0)
            {
                text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Runs a ringtone, notification or alarm request once storage write permission is held. type
     * doubles as the permission request code, so onRequestPermissionsResult maps codes 1, 2 and 3
     * back to the matching ringtone type using pendingIndex.
     */
    private void requestStoragePermission(int type, int index)
    {
        pendingType = type;
        pendingIndex = index;

        // Without the permission the request goes out, possibly after an explanation dialog, and
        // the work continues in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the platform asks for a rationale, the explanation dialog decides: OK requests
            // the permission with pendingType as the code, while Cancel, any other button or
            // dismissing the dialog clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio555291.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                };

                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                        okListener,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
                // The dialog takes over, so the direct request below is skipped.
                return;
            }

            ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
        }
        else
        {
            // Permission is already held, so the request runs now and the pending fields are
            // cleared right away; types other than 1 to 3 do nothing.
            switch (type)
            {
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * maxAge is passed on in milliseconds. Callers use DateUtils.DAY_IN_MILLIS or 0.
     */
    private void loadPlaylist(long maxAge)
    {
        // Asks the playlist manager service to load the saved json playlist if it is no older than
        // maxAge. PlaylistManagerReceiver handles the loaded and not-loaded broadcasts that carry
        // this screen's action prefix.
        Intent intent = new Intent("com.Lorvaza.sansinternet.Audio555291.PlaylistManager.action.LOAD", null,
            this, Audio555291_PlaylistManager.class);
        intent.putExtra("com.Lorvaza.sansinternet.PlaylistManager.extra.FILENAME", "Audio555291_playlist.json");
        intent.putExtra("com.Lorvaza.sansinternet.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * Background pass that brings cache entries in line with the files on disk and with the
     * service's playback state. It returns a Boolean telling whether any entry changed, and
     * onPostExecute then refreshes the list rows. It reads activity fields directly, so activity
     * has to be set before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio555291 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean notifyChanged = false;

            Playlist p = activity.playlist;
            if (p != null && activity.audioCacheService != null)
            {
                // Both cache preferences are read once per run and used for every item.
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean downloadAllowed = CachePreferences.isAutoDownloadEnabled();

                // With the playback service present, items also get their playing, streaming,
                // paused and queued-download states updated; without it only file state is
                // checked.
                if (activity.audioService != null)
                {
                    boolean isCurrentList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another list is playing, the current track is an empty item, so no row
                    // of this list is treated as the current item.
                    AudioItem currentTrack = isCurrentList? activity.audioService.getCurrentItem(): AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // The loop checks isCancelled on every item, so onStop's cancel stops it
                    // between items.
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String itemUri = item.uri;
                        boolean isCurrentItem = item.isSameTrack(currentTrack);

                        if (activity.audioCacheService.hasItem(itemUri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                            // An entry marked cached loses the flag when caching is disabled, its
                            // file name is empty or the cached file no longer exists.
                            if (cacheItem.cached)
                            {
                                boolean isPersistent = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachedPath(itemUri)).exists();
                                if (!isPersistent)
                                {
                                    activity.audioCacheService.setItemFlag(itemUri, false);
                                    notifyChanged = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean isPersistent = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachedPath(itemUri)).exists();
                                if (isPersistent)
                                    activity.audioCacheService.setItemFlag(itemUri, true);
                                else
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);

                                notifyChanged = true;
                            }

                            // The state is read from the CacheItem fetched at the start of this
                            // item, before any status set just above.
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued entries are sent for download only when auto download is
                            // allowed, and only for cacheable items that are not live streams.
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isCacheable() && !item.type.isLiveStream())
                                {
                                    activity.audioCacheService.enqueueDownload(item.uri);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                            {
                                if (!isCurrentList || !isCurrentItem)
                                {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    notifyChanged = true;
                                }
                            }
                        }

                        // The service's current track gets its state from the service: STREAMING
                        // or PLAYING while playing, PAUSED while paused. This happens even when
                        // the cache held no entry for it.
                        if (isCurrentList && isCurrentItem)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                                    notifyChanged = true;
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                                    notifyChanged = true;
                                }
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                notifyChanged = true;
                            }
                        }
                    }
                }
                else
                {
                    // No playback service: only the cached flag and the downloaded-file check are
                    // reconciled.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String itemUri = item.uri;
                        if (activity.audioCacheService.hasItem(itemUri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                            if (cacheItem.cached)
                            {
                                boolean isPersistent = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachedPath(itemUri)).exists();
                                if (!isPersistent)
                                {
                                    activity.audioCacheService.setItemFlag(itemUri, false);
                                    notifyChanged = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean isPersistent = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachedPath(itemUri)).exists();
                                if (isPersistent)
                                    activity.audioCacheService.setItemFlag(itemUri, true);
                                else
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);

                                notifyChanged = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // Wrapped as an object because the task is declared without type parameters.
            return new Boolean(notifyChanged);
        }

        @Override
        protected void onCancelled() {}

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean boolResult = (Boolean)result;
            if (!isCancelled())
            {
                // The rows are redrawn only when an entry changed and the list view still exists.
                if (boolResult && activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Fills the track info fields from an item and its stream metadata and swaps the progress
     * dialog for the info dialog. The fetch state is cleared at once, and the dialog work is
     * posted to mainHandler so it runs on that handler's thread after the caller returns.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata info)
    {
        metadataTask = null;
        pendingItem = null;

        if (mainHandler != null)
        {
            mainHandler.post(new Runnable() {
                @Override
                public void run()
                {
                    // The progress dialog is removed, not just dismissed, so the next
                    // showDialog(3) builds it again through onCreateDialog.
                    removeDialog(3);

                    String shoutcastInfo = "";
                    // Compared by reference, so only the shared StreamMetadata.empty instance
                    // counts as no metadata.
                    if (info != null && info != StreamMetadata.empty())
                    {
                        String newline = System.getProperty("line.separator");

                        // The stream's current song title, when present, follows the item title
                        // after a blank line.
                        trackInfoTitle = item.title;
                        if (info.getSongTitle().length() > 0)
                        {
                            trackInfoTitle += newline + newline + info.getSongTitle();
                        }

                        // Lines for status, listeners, peak, maximum and bitrate are joined with
                        // the platform line separator; a non-zero status reads as online.
                        shoutcastInfo = getString(info.status != 0?
                            R.string.metadata_status_online: R.string.metadata_status_offline) + newline;
                        shoutcastInfo += getString(
                            R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline;
                        shoutcastInfo += getString(
                            R.string.metadata_peak_listeners, info.peakListeners) + newline;
                        shoutcastInfo += getString(
                            R.string.metadata_max_listeners, info.maxListeners) + newline;
                        shoutcastInfo += getString(
                            R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    // This path never fills artist, album or year, so onPrepareDialog hides those
                    // three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog always opens scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewStreamUri(item.uri);
                }
            });
        }
    }

    /**
     * Shows the shuffle state: SHUFFLE keeps the current drawable and uses the accent tint, while
     * SEQUENTIAL and any other value reset the drawable and use the icon tint.
     */
    private void updateShuffleIndicator(Playlist.PlaylistShuffleMode mode)
    {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            int colorFilter;

            switch (mode)
            {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorFilter = iconColor;
                    break;

                case SHUFFLE:
                    colorFilter = accentColor;
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIndicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local list, shuffling it for SHUFFLE, then to the service's list,
     * refreshes the indicator, persists the mode and shows the message if there is one.
     */
    private void setShuffleMode(Playlist.PlaylistShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            if (mode == Playlist.PlaylistShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist p = audioService != null? audioService.getPlaylist(): null;
        if (p != null)
        {
            p.shuffleMode = mode;
            // The service's list is shuffled only when it does not already have the same tracks as
            // the local list, which was shuffled just above.
            if (mode == Playlist.PlaylistShuffleMode.SHUFFLE && (playlist != null? !p.hasSameTracks(playlist): true))
                p.shuffle();
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored as the enum name under PLAYLIST_MODE, which getShuffleMode turns back
                // with valueOf.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Options menu callers pass null, so changes made from the menu show no toast.
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Sets the mode on the service first, then on the local list, refreshes the indicator,
     * persists the name under REPEAT_MODE and shows the message if there is one.
     */
    private void setRepeatMode(Playlist.PlaylistRepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Builds and shows a two-button dialog. One click listener serves both OK and Cancel and tells
     * them apart by the button id, while back or a touch outside triggers the cancel listener.
     */
    private void showPermissionDialog(String message,
        DialogInterface.OnClickListener okButtonListener,
        DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder dialogBuilder =
            new android.support.v7.app.AlertDialog.Builder(this);
        dialogBuilder
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okButtonListener)
            .setNegativeButton(android.R.string.cancel, okButtonListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Picks the icon and tint for the repeat state: ONE_TRACK uses the repeat-one icon, ALL_TRACKS
     * the plain repeat icon, both in the accent tint, and OFF or any other value the plain icon in
     * the icon tint.
     */
    private void updateRepeatIndicator(Playlist.PlaylistRepeatMode mode)
    {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            int drawableId = 0;
            int colorFilter = 0;

            switch (mode)
            {
                case ONE_TRACK:
                    drawableId = R.drawable.ic_repeat_one_black_24dp;
                    colorFilter = accentColor;
                    break;

                case ALL_TRACKS:
                    drawableId = R.drawable.ic_repeat_black_24dp;
                    repeatIndicator.setColorFilter(ThemeAttributes.resolveColor(this,
                        R.attr.colorPrimary));
                    colorFilter = accentColor;
                    break;

                case OFF:
                    drawableId = R.drawable.ic_repeat_black_24dp;
                    colorFilter = iconColor;
                    break;

                default:
                    drawableId = R.drawable.ic_repeat_black_24dp;
                    colorFilter = iconColor;
                    break;
            }

            // The tint is applied with SRC_IN after the drawable is set, so the chosen color
            // replaces the drawable's own color.
            repeatIndicator.setImageDrawable(getResources().getDrawable(drawableId));
            repeatIndicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Stores the pending request and explains the need for the system write-settings permission.
     * OK opens the system screen for this package with request code 50, and onActivityResult
     * carries the request on to the storage permission step.
     */
    private void requestWriteSettingsPermission(int type, int index)
    {
        pendingType = type;
        pendingIndex = index;

        DialogInterface.OnClickListener dialogClickListener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case Dialog.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.Lorvaza.sansinternet"));
                            startActivityForResult(intent, 50);
                            break;
                        case Dialog.BUTTON_NEGATIVE:
                            pendingType = -1;
                            pendingIndex = -1;
                            break;
                        default:
                            pendingType = -1;
                            pendingIndex = -1;
                            break;
                    }
                }
            };

        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
                dialogClickListener,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * Looks the label up on first use and writes to it only if the layout has it.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Sets accentColor and iconColor and tints the player controls. A primaryColor of -1 means no
     * color was given, and the accent is then taken from the toolbar theme's primary text color.
     * If no toolbar theme is set as well, accentColor keeps its previous value.
     */
    private void applyThemeColors(int primaryColor)
    {
        if (primaryColor == -1)
        {
            int attributeId = ThemeAttributes.getResourceId(this,
                R.attr.toolbar_theme);
            if (attributeId != 0)
            {
                accentColor = ThemeAttributes.getPrimaryTextColor(
                    ThemeAttributes.getThemedContext(this, attributeId));
            }
        }
        else
            accentColor = primaryColor;

        // The icon tint defaults to the accent and is replaced by the toolbar theme's secondary
        // text color, derived with the accent, when that theme exists.
        iconColor = accentColor;
        int attributeId = ThemeAttributes.getResourceId(this,
            R.attr.toolbar_theme);
        if (attributeId != 0)
        {
            iconColor = ThemeAttributes.getSecondaryTextColor(
                ThemeAttributes.getThemedContext(this, attributeId), accentColor);
        }

        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView titleTextView = (TextView)findViewById(R.id.track_title);
        if (titleTextView != null)
            titleTextView.setTextColor(accentColor);
        TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
        if (currentTimeTextView != null)
            currentTimeTextView.setTextColor(accentColor);

        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null)
            prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null)
            nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
            shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
            repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
        if (totalTimeTextView != null)
            totalTimeTextView.setTextColor(accentColor);
    }

    /**
     * Checks, in this order, that external storage is mounted, that a playlist exists, that index
     * is valid, that the item is not a live stream and, for ringtones only, that the device can
     * make calls. It then hands the item, its folder and the type to SetRingtoneService. Each
     * failed check shows a long toast and stops.
     */
    private void setAsRingtone(int index, int type)
    {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(index)? playlist.getItem(index): null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)),
                                    Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Notification and alarm sounds skip this check; only the ringtone type needs
                    // phone capability.
                    if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.Lorvaza.sansinternet.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.Lorvaza.sansinternet.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.Lorvaza.sansinternet.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)),
                        Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the label up on first use, like setTotalTimeText.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * A null uri is never new. Otherwise the uri is new unless it equals lastBadStreamUri.
     */
    private boolean isNewStreamUri(String uri)
    {
        return uri != null && !uri.equals(lastBadStreamUri);
    }

    /**
     * Empty or null messages are ignored, and one Toast object is reused for all messages.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Selects index in the local list and, when the adapter has an item there and the service is
     * known, hands the list to the service and starts its play action with TRACK_INDEX. Nothing is
     * sent while audioService is null; the autoplay fields cover that case once the service
     * connects.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        // The item is taken from the adapter, so recyclerView has to exist; onCreate sets it
        // before any path can reach here.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null? (AudioItem)adapter.getItem(index): null;
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setPlaylistUpdated(false);

                Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
                intent.putExtra("com.Lorvaza.sansinternet.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing titleView makes the next setTrackTitle look the view up again.
                titleView = null;

                // With no bound connection the same play intent is used to bind, so
                // onServiceConnected refreshes the UI later; otherwise the UI is refreshed now.
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, playbackConnection,
                        Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updatePlaybackUi();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.Lorvaza.sansinternet.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.Lorvaza.sansinternet.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Applies results from the playlist manager: a loaded or expanded list replaces the local one
     * and goes to the service, a list that could not be loaded triggers expansion from resources,
     * and an expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.Lorvaza.sansinternet.Audio555291.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the swap: the service gets the new list only if it has none or
                // holds the same list as the one being replaced, so a service playing another list
                // is left alone.
                boolean updatePlaylist = audioService != null;
                if (updatePlaylist && audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    updatePlaylist = false;

                // The persisted modes are read first and stamped onto the new list, overriding
                // whatever modes it was saved with.
                Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio555291_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyLoadedPlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The freshly loaded list is written back through the manager with the stamped
                    // modes.
                    savePlaylist();

                    if (updatePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlaybackUi();

                    if (audioService != null)
                    {
                        // Matches onServiceConnected: paused playback on this list starts the time
                        // label blinking.
                        if (Audio555291.this.isPlayingCurrentPlaylist())
                        {
                            if (audioService.getPlaybackState() ==
                                AudioService.PlaybackState.Paused)
                            {
                                if (blinkTimer != null)
                                    blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.Lorvaza.sansinternet.Audio555291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved copy could be loaded, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.Lorvaza.sansinternet.Audio555291.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same swap as for a loaded list, except that there is no save here (the expand
                // request asks the manager to save) and the refresh progress is hidden afterwards.
                boolean updatePlaylist = audioService != null;
                if (updatePlaylist && audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    updatePlaylist = false;

                Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio555291_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyLoadedPlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updatePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                hideRefreshAction();
            }
            else if ("com.Lorvaza.sansinternet.Audio555291.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.Lorvaza.sansinternet.Audio555291.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra has to be an exact PlaylistStatus name, since valueOf throws on
                // anything else.
                String status = intent.getStringExtra("com.Lorvaza.sansinternet.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Turns playback service broadcasts into UI updates. It returns early for every action while
     * the service is playing a different list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.Lorvaza.sansinternet.broadcast.STATE_CHANGED".equals(action))
            {
                // The state extra has to be an exact PlaybackState name; valueOf throws on a
                // missing or unknown value.
                String state = intent.getStringExtra("com.Lorvaza.sansinternet.extra.STATE");
                intent.getIntExtra("com.Lorvaza.sansinternet.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state))
                {
                    // A new track is starting: its text is shown, the pause button appears,
                    // blinking stops and progress is reset to zero.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // onStop clears seekBar, so it is looked up again before being reset.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked unless it already shows the "no track" text.
                        if (titleText != null && !titleText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        // The full refresh sets the seek range and restarts the once-per-second
                        // progress loop.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused playback makes the current time blink until stopBlinking is
                        // called.
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;

                    default:
                        break;
                }

                // Each state change redraws the rows so the current track's marker follows
                // playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.Lorvaza.sansinternet.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing position counts as 0, which also shows "0:00".
                    int position = intent.getIntExtra("com.Lorvaza.sansinternet.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.Lorvaza.sansinternet.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.Lorvaza.sansinternet.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the "no track" string. Non-empty text is blanked while the
                // service is stopped and the current title is not "no track".
                if (text != null && text.length() != 0)
                {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && titleText != null && !titleText.equals(getString(R.string.no_track)))
                        text = "";
                }
                else
                    text = getString(R.string.no_track);

                setTrackTitle(text);
            }
            else if ("com.Lorvaza.sansinternet.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.Lorvaza.sansinternet.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.Lorvaza.sansinternet.extra.ERROR_MESSAGE");
                // Error text from the service replaces the track title.
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track selected.
    private void applyLoadedPlaylist(Playlist loadedPlaylist)
    {
        if (audioService != null && loadedPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepareMerge();
                // When the service's list differs from the local one, the loaded list is handed
                // over only if it is the same list the service holds; otherwise the method returns
                // and the service keeps its list.
                if (!servicePlaylist.isIdenticalTo(playlist))
                {
                    if (!servicePlaylist.isSameAs(loadedPlaylist))
                        return;

                    // If the service's index is unset or no longer points at the playing item, the
                    // playing item is looked up in the loaded list, first as an item and then by
                    // uri. For example, a playing item found at position 4 of the loaded list
                    // makes 4 the loaded list's current index.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1
                        || !AudioItem.isSameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem lastItem = audioService.getCurrentItem();
                        if (lastItem != null)
                        {
                            trackIndex = loadedPlaylist.indexOf(lastItem);
                            if (trackIndex == -1)
                            {
                                trackIndex = loadedPlaylist.indexOfUri(lastItem.uri);
                            }
                        }
                        else
                            trackIndex = -1;
                    }
                    // An index of -1 or one out of range leaves the loaded list's current index
                    // unchanged.
                    if (loadedPlaylist.isValidIndex(trackIndex))
                    {
                        loadedPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copying the service's playback state lets the adapter draw the current row
                // correctly.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Creates the adapter on first use or gives the existing one the current list, restores the
     * saved scroll position, then runs a pending autoplay if the service is free.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                playlist,
                    R.layout.audio_list_row_audio555291);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // The "listIndex" position is kept in this activity's own preferences by
        // savePlaylistState, not in the shared file that getPrefs opens.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null)
        {
            // Autoplay runs only when the service is stopped, or paused on a different list, so it
            // never cuts into running playback. The explicit track is cleared whether or not it
            // played.
            if (autoPlayTrack >= 0)
            {
                boolean isPlayingThis = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThis))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                boolean isPlayingThis = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThis))
                {
                    playTrack(0);
                }
            }

            // The pending start is cleared whenever both the playlist and the service are present,
            // even if nothing was played.
            autoPlayPending = false;
        }
    }

    /**
     * Produces "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any type other than ringtone, notification
     * or alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        int id = 0;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    /**
     * One named preferences file holds the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.Lorvaza.sansinternet.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF when absent. A stored name that is not an enum constant
     * makes valueOf throw. The fallbacks below (local list, then service, then OFF) apply only
     * when no preferences object is returned.
     */
    private Playlist.PlaylistRepeatMode getRepeatMode()
    {
        Playlist.PlaylistRepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String mode = prefs.getString("REPEAT_MODE", Playlist.PlaylistRepeatMode.OFF.name());
            repeatMode = Playlist.PlaylistRepeatMode.valueOf(mode);
        }

        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.PlaylistRepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode with PLAYLIST_MODE and a SEQUENTIAL default.
     */
    private Playlist.PlaylistShuffleMode getShuffleMode()
    {
        Playlist.PlaylistShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String mode = prefs.getString("PLAYLIST_MODE", Playlist.PlaylistShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.PlaylistShuffleMode.valueOf(mode);
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.PlaylistShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * The list is registered with the manager as its current list before the save request starts,
     * so the manager writes this instance to the json file.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.Lorvaza.sansinternet.Audio555291.PlaylistManager.action.SAVE", null,
            this, Audio555291_PlaylistManager.class);
        intent.putExtra("com.Lorvaza.sansinternet.PlaylistManager.extra.FILENAME", "Audio555291_playlist.json");
        Audio555291_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playback state
     * and current index of the list, in this activity's own preferences. Nothing is saved before
     * the layout manager exists.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            int index = position != -1? position: 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and the local list exist and the service's list is the same
     * list; most UI updates and the seek listener depend on it.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null &&
            playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * With no TelephonyManager the device counts as phone capable; otherwise any phone type other
     * than NONE does.
     */
    private boolean isPhoneCapable()
    {
        boolean phoneCapable = false;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (tm == null)
        {
            phoneCapable = true;
        }
        else
        {
            int phoneType = tm.getPhoneType();
            phoneCapable = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }

        return phoneCapable;
    }

    /**
     * Before Android M there is no runtime write-settings permission, so the answer is always true
     * there.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Registers a new list built from the playlist path and current modes with the manager, then
     * asks the manager to fill it from the track resource arrays and save it afterwards. The
     * refresh progress is shown until an expanded or error broadcast arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.Lorvaza.sansinternet.Audio555291.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio555291_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio555291/playlist_998159_503402_555291";
        expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio555291_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.Lorvaza.sansinternet.PlaylistManager.extra.FILES_RES_ID", R.array.Audio555291_track_files);
        intent.putExtra("com.Lorvaza.sansinternet.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio555291_track_titles);
        intent.putExtra("com.Lorvaza.sansinternet.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio555291_track_descriptions);
        intent.putExtra("com.Lorvaza.sansinternet.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio555291_track_types);
        intent.putExtra("com.Lorvaza.sansinternet.PlaylistManager.extra.FILENAME", "Audio555291_playlist.json");
        intent.putExtra("com.Lorvaza.sansinternet.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Expands the refresh entry at once if the menu exists; otherwise progressWhenReady is set so
     * onCreateOptionsMenu does it later.
     */
    private void showRefreshAction()
    {
        boolean startWhenReady = true;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        }
        progressWhenReady = startWhenReady;
    }

    /**
     * Collapses the refresh entry if present and cancels any deferred show.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        progressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and buttons into line with the service. When this list is
     * playing the bar is enabled, sized to the track duration and updated from the current
     * position; otherwise every control is reset to the idle "no track" state.
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        // Without the player controls in the layout there is nothing to update.
        if (seekBar == null)
            return;

        if (audioService != null && isPlayingCurrentPlaylist())
        {
            seekBar.setEnabled(true);
            if (audioService.hasTrack())
            {
                int duration = audioService.getDuration();
                // The bar's maximum is the duration, in the same units the service uses for
                // positions and seekTo.
                seekBar.setMax(duration);

                // The service's text replaces the title only when no title is known or it reads
                // "no track", so text set by broadcasts stays.
                if (titleView == null || titleText == null || titleText.equals(getString(R.string.no_track)))
                    setTrackTitle(audioService.getNowPlayingText());

                int currentPos = audioService.getPosition();
                seekBar.setProgress(currentPos != -1? currentPos: 0);
                setCurrentTimeText(currentPos != -1? TimeFormatter.format(currentPos): "0:00");

                duration = audioService.getDuration();
                setTotalTimeText(duration != -1? TimeFormatter.format(duration): "0:00");

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else
            {
                seekBar.setProgress(0);
            }

            // User drags seek the service only while it plays this list; otherwise they just move
            // the bar and the time label.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser)
                {
                    if (fromUser && audioService != null)
                    {
                        if (Audio555291.this.isPlayingCurrentPlaylist())
                        {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) { }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) { }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
        else
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            // Rows are redrawn so no row keeps a playing marker.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Exactly one of play and pause is shown: pause only when the service is playing this list,
     * play in every other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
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

        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    /**
     * Stops the blink and leaves the time label visible. If the label has not been looked up yet,
     * the timer is left running.
     */
    private void stopBlinking()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        switch (requestCode)
        {
            // Returning from the write-settings screen: if the permission was granted the pending
            // request moves on to the storage permission step, otherwise it is dropped.
            case 50:
                if (canWriteSettings())
                {
                    if (pendingType != -1 && pendingIndex != -1)
                        requestStoragePermission(pendingType, pendingIndex);
                }
                else
                {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Each entry uses its menu group as the action and the row position as the item id, and
        // onContextItemSelected reads both back.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                menu.add(6,
                    position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry appears only on devices that can make calls, matching the check
            // in setAsRingtone.
            if (ringtoneEnabled && isPhoneCapable())
                menu.add(1,
                    position, 0, R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                menu.add(2,
                    position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(3,
                    position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(4,
                    position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches a context entry by its group: 6 shows track info, 1 to 3 set a ringtone,
     * notification or alarm sound, 4 shares, 11 downloads then plays, 12 downloads, 13 cancels a
     * download, 14 and 15 play, 16 pauses, 17 stops, 18 resets the saved position and 19 deletes
     * the cached file. The item id carries the row position.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        // An item id equal to INVALID_POSITION carries no row, so the item goes to the superclass.
        if (index == AdapterView.INVALID_POSITION)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        if (groupId == 6)
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null)
                {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    // Showing the progress dialog makes onPrepareDialog start the info fetch for
                    // pendingItem.
                    showDialog(3);
                }
            }

            return true;
        }

        boolean logEvent = false;

        switch (groupId)
        {
            case 1:
                // The permission chain runs write settings first and storage second, and each
                // request remembers its type and row until it ends.
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(1, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, index);
                    }
                    return true;
                }
                break;

            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(2, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, index);
                    }
                    return true;
                }
                break;

            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(3, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, index);
                    }
                    return true;
                }
                break;

            case 4:
            {
                if (shareEnabled)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        String shareText = null;
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            shareText = getListeningText(audioItem);
                            // An empty text falls back to "listening to" with the app name.
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            }

            case 11:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from IdGenerator, so
                        // intents made for different tracks do not match and replace one another.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.Lorvaza.sansinternet.audio.action.PLAY",
                            null, this, AudioService.class);
                        playIntent.putExtra("com.Lorvaza.sansinternet.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.Lorvaza.sansinternet.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.Lorvaza.sansinternet.extra.PLAYLIST_ID",
                                currentPlaylist.id);
                        }
                        playIntent.putExtra("com.Lorvaza.sansinternet.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio555291_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.Lorvaza.sansinternet.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio555291_PlaylistManager.createLoadIntent(this,
                            "Audio555291_playlist.json");
                        playIntent.putExtra("com.Lorvaza.sansinternet.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // The play intent is fired once the download completes. A bound cache
                        // service takes it directly, otherwise a DOWNLOAD intent carries it with
                        // the AUTOPLAY flags.
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.downloadItem(audioItem.uri, false, true, playPendingIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.Lorvaza.sansinternet.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.Lorvaza.sansinternet.extra.FROM_URI",
                                    audioItem.uri);
                                downloadIntent.putExtra("com.Lorvaza.sansinternet.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.Lorvaza.sansinternet.extra.AUTOPLAY_INTENT",
                                    playPendingIntent);
                                startService(downloadIntent);
                            }
                            logEvent = true;
                            break;
                        }
                        // No PendingIntent could be made, so the user is told and nothing is
                        // downloaded.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;

            case 12:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        // A bound cache service queues the download directly; otherwise a DOWNLOAD
                        // intent without autoplay starts it.
                        if (audioCacheService != null)
                        {
                            audioCacheService.enqueueDownload(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.Lorvaza.sansinternet.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.Lorvaza.sansinternet.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.Lorvaza.sansinternet.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;

            case 13:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(index);
                logEvent = true;
                break;

            case 16:
                // Pause is sent only when the row is the current track of the list the service is
                // playing.
                if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.retryCount = 0;
                    audioService.setPlaylistUpdated(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.retryCount = 0;
                    audioService.setPlaylistUpdated(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;

            case 18:
                if (audioService != null && playlist != null)
                {
                    // For the service's current track the playback seeks to 0 and the cached
                    // progress is zeroed. For other rows only the cached progress is zeroed, which
                    // needs a bound cache service.
                    boolean positionReset = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.retryCount = 0;
                        audioService.setPlaylistUpdated(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setItemProgress(playlist.urlAt(index), 0);
                        positionReset = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.urlAt(index), 0);
                        positionReset = true;
                    }

                    // The method returns true right away only when there is an adapter to redraw;
                    // otherwise it falls through to the common ending, which also returns true.
                    if (positionReset)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        // A bound cache service deletes the file directly; otherwise a DELETE
                        // intent is sent to the cache service.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedItem(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.Lorvaza.sansinternet.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.Lorvaza.sansinternet.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        if (logEvent)
        {
            getEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    /**
     * Handles the player buttons. Play and pause go to the service, prev and next go to the
     * service when it plays this list and otherwise only move the local selection, shuffle
     * toggles, and repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;

        int viewId = v.getId();

        if (viewId == R.id.play)
        {
            if (audioService != null)
            {
                // The service is given the local list before play, so the play button always plays
                // this screen's list, starting at its current index or at 0 without a list.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
                intent
                    .putExtra("com.Lorvaza.sansinternet.extra.TRACK_INDEX",
                        playlist != null? playlist.getCurrentIndex(): 0);
                intent
                    .putExtra("com.Lorvaza.sansinternet.extra.PLAYER_TYPE",
                        0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                    this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.prev)
        {
            if (isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                    this, audioService.getClass());
                startService(intent);
            }
            else
            {
                // Not playing this list: only the highlighted row changes and nothing is played.
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this,
                        R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null,
                    this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this,
                        R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE using the persisted mode, not the list's own
            // field.
            Playlist.PlaylistShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.PlaylistShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat)
        {
            Playlist.PlaylistRepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.PlaylistRepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Inflates the player controls, wires the buttons, restores saved state and then gets a
     * playlist. When the manager is idle, an expandable list is loaded from its saved copy and a
     * fixed list is built directly from resources; when the manager is busy, only the refresh
     * state is set up and the manager's broadcast delivers the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio555291_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id the inflated layout declares instead of replacing it with the
            // stub's id.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        recyclerView =
            (RecyclerView)findViewById(R.id.recycler);
        // recyclerView is used without a null check from here on, so the layout has to provide it.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingTrackInfo = false;

        if (appNameResId == -1)
            appNameResId = AppInfo.getAppNameResId(this);

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Restores the uri that isNewStreamUri compares against and the info fetch that was
            // running, which forces a fresh playlist load below.
            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                gettingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restores the shown title text so the player area reads the same after recreation.
            titleText = savedInstanceState.getString("StatusText");
            if (titleText != null)
                setTrackTitle(titleText);

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // A launch can ask for a track to play at once; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        if (!Audio555291_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio555291_track_types,
                    R.array.Audio555291_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // While track info is shown or being fetched the load uses a max age of 0;
                // otherwise it accepts a saved copy up to one day old.
                if (showingTrackInfo || gettingTrackInfo)
                    loadPlaylist(0);
                else
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
            else
            {
                // A list that needs no expansion is built synchronously from the four resource
                // arrays and shown right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio555291/playlist_998159_503402_555291";
                expander = expander.withResources(this,
                    R.array.Audio555291_track_files,
                        R.array.Audio555291_track_titles,
                            R.array.Audio555291_track_descriptions,
                                R.array.Audio555291_track_types);
                expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // On a fresh start the expandable flag is worked out here; after recreation the
            // restored flag is kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio555291_track_types,
                        R.array.Audio555291_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio555291_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        WindowManager mgr = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = mgr.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Runs last so the controls from the inflated stub exist when they are tinted.
        applyThemeColors(-1);
    }

    /**
     * Builds dialog 2, the track info view, and dialog 3, the progress dialog shown while info is
     * fetched. Both are filled in onPrepareDialog each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case 2:
                {
                    LayoutInflater inflater = LayoutInflater.from(this);
                    trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                    dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // OK and cancel both clear the flag, so a later recreation does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                }
                break;

            case 3:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // Cancelling stops the fetch and removes the dialog so it is built
                            // again next time; with no fetch running the dialog is simply
                            // dismissed.
                            if (metadataTask != null)
                            {
                                metadataTask.cancel(true);
                                metadataTask = null;

                                pendingItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                    dialog = progressDialog;
                }
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            // Fills the info dialog from the trackInfo fields. Each optional section's heading,
            // divider and text are shown together when its field has text and hidden together
            // otherwise.
            case 2:
                if (!showingTrackInfo || trackInfoView == null)
                    break;

                TextView textView = null;
                View headingView = null;
                View dividerView = null;

                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // An empty title is replaced by the "no title" string instead of being hidden.
                    String text = trackInfoTitle != null && trackInfoTitle.length() > 0?
                        trackInfoTitle: getString(R.string.track_has_no_title);
                    textView.setText(text);
                }

                headingView = trackInfoView.findViewById(R.id.artist_heading);
                dividerView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() == 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (dividerView != null)
                        dividerView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (dividerView != null)
                        dividerView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                dividerView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (dividerView != null)
                        dividerView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (dividerView != null)
                        dividerView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                dividerView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() == 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (dividerView != null)
                        dividerView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (dividerView != null)
                        dividerView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (dividerView != null)
                        dividerView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (dividerView != null)
                        dividerView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                dividerView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() == 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (dividerView != null)
                        dividerView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (dividerView != null)
                        dividerView.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the text has been laid out;
                            // scrolling at once would be clamped to the old height.
                            Runnable scrollLater = new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            };

                            scrollView.post(scrollLater);
                        }
                    }
                }
                break;

            // Starts the info fetch for pendingItem each time the progress dialog is shown, or
            // removes it when nothing is pending.
            case 3:
                {
                    final AudioItem item = pendingItem;
                    if (item != null)
                    {
                        // A live stream whose uri equals lastBadStreamUri is shown straight away with
                        // empty metadata and no fetch. Other live streams are queried.
                        if (item.type.isLiveStream())
                        {
                            if (isNewStreamUri(item.uri))
                            {
                                pendingItem = item;
                                ItemLookupTask streamTask = new ItemLookupTask(new Audio555291_StreamInfoCallback(this, item));
                                metadataTask = streamTask;
                                streamTask.execute(new String[]{item.uri});
                            }
                            else
                                showTrackInfo(item, StreamMetadata.empty());
                        }
                        else
                        {
                            pendingItem = item;
                            Audio555291_AssetInfoCallback callback = new Audio555291_AssetInfoCallback(this, item);

                            // Bundled assets are opened from the app's assets; other items are
                            // fetched from their uri.
                            if (item.isAsset())
                            {
                                AssetInfoFetcher assetTask = new AssetInfoFetcher(callback);
                                metadataTask = assetTask;
                                try {
                                    String assetPath = item.uri;
                                    // After a recreation the list may still be loading: the manager's last
                                    // list has its folder.
                                    Playlist folderList = playlist != null ? playlist : Audio555291_PlaylistManager.getCurrentPlaylist();
                                    String audioFolder = folderList != null ? folderList.folder : null;
                                    if (audioFolder != null && !"".equals(audioFolder))
                                    {
                                        // The playlist folder is prefixed to the item uri, so
                                        // folder "audio" and uri "track.mp3" open
                                        // "audio/track.mp3".
                                        assetPath = audioFolder + "/" + assetPath;
                                    }

                                    // openFd throws IOException when the asset is missing, which
                                    // leads to the failure path below.
                                    assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                                }
                                catch (IOException e)
                                {
                                    e.printStackTrace();
                                    metadataTask = null;
                                    pendingItem = null;
                                    // The item's own info is shown by posting, so it runs after
                                    // this prepare call returns.
                                    if (mainHandler != null)
                                    {
                                        mainHandler.post(new Audio555291_InfoFailureRunnable(this, item));
                                    }
                                    return;
                                }
                            }
                            else
                            {
                                MetadataStreamTask remoteTask = new MetadataStreamTask(callback);
                                metadataTask = remoteTask;
                                remoteTask.execute(new String[]{item.uri});
                            }
                        }
                    }
                    else
                    {
                        // No item is pending, for example after the fetch finished before
                        // recreation, so the empty progress dialog is removed with a toast.
                        if (mainHandler != null)
                            mainHandler.post(new Audio555291_NoInfoRunnable(this));
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Inflates the options menu, pins share to the action bar or removes it, and keeps the refresh
     * entry only when needRefreshAction is set, replaying any deferred progress display.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionVisible)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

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

        // Handled by the superclass overload that takes the inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the persisted shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        SubMenu subMenu;
        MenuItem menuItem;

        menuItem = menu.findItem(R.id.shuffle_mode);
        subMenu = menuItem != null? menuItem.getSubMenu(): null;
        if (subMenu != null)
        {
            int shuffleItemId = getShuffleMode() == Playlist.PlaylistShuffleMode.SEQUENTIAL?
                R.id.shuffle_mode_off: R.id.shuffle_mode_on;
            menuItem = subMenu.findItem(shuffleItemId);
            if (menuItem != null)
                menuItem.setChecked(true);
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        subMenu = menuItem != null? menuItem.getSubMenu(): null;
        if (subMenu != null)
        {
            int repeatItemId = R.id.repeat_mode_off;
            switch (getRepeatMode())
            {
                case OFF:
                    repeatItemId = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    repeatItemId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    repeatItemId = R.id.repeat_mode_all;
                    break;

                default:
                    break;
            }

            menuItem = subMenu.findItem(repeatItemId);
            if (menuItem != null)
                menuItem.setChecked(true);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the mode submenus, refresh, share and stop; anything not marked handled goes to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        String text = null;
        boolean handled = false;
        int id = item.getItemId();

        switch (id)
        {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                // The repeat entries act only when a playlist exists.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.PlaylistRepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.PlaylistRepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.PlaylistRepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt by expansion.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
                {
                    text = "";
                    // Share text comes from the service's track, with its uri appended when
                    // shareable; otherwise from the local current item through getListeningText;
                    // and as a last resort the app name.
                    if (audioService != null && audioService.hasTrack())
                    {
                        String title = audioService.getNowPlayingText();
                        if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track)))
                        {
                            text = getString(R.string.listening_to, title);
                        }

                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.hasShareableUri())
                        {
                            if (text.length() > 0)
                                text += " ";
                            text += currentItem.uri;
                        }
                    }
                    else if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        text = getListeningText(currentItem);
                    }

                    if (text.length() == 0)
                        text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, text);
                    startActivity(intent);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                break;
        }

        if (handled)
            return true;
        else if (super.onOptionsItemSelected(item))
            return true;

        return false;
    }

    @Override
    protected void onPause()
    {
        // The list position is saved every time the screen leaves the foreground.
        super.onPause();

        savePlaylistState();
        retainedInstance = false;
    }

    /**
     * Request codes 1 to 3 are the ringtone types chosen in requestStoragePermission, and the row
     * comes from pendingIndex. A refusal does nothing, and the pending fields are cleared in every
     * case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the dialog, title and refresh state that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastBadStreamUri);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's scroll position is read only while it is open; otherwise the last stored
        // value is saved.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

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

    /**
     * Binds the playback and cache services and registers the three receivers, then refreshes the
     * player UI. onStop undoes each step, and the null checks keep a receiver from being
     * registered twice.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            // Set before bindService so a second onStart before the connection arrives does not
            // bind again.
            serviceBinding = true;

            Intent intent = new Intent("com.Lorvaza.sansinternet.audio.action.START", null,
                this, AudioService.class);
            // Binds with the START action and player type 0.
            intent.putExtra("com.Lorvaza.sansinternet.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.Lorvaza.sansinternet.broadcast.STATE_CHANGED");
            filter.addAction("com.Lorvaza.sansinternet.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Lorvaza.sansinternet.broadcast.POSITION_CHANGED");
            filter.addAction("com.Lorvaza.sansinternet.broadcast.TRACK_CHANGED");
            filter.addAction("com.Lorvaza.sansinternet.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.Lorvaza.sansinternet.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Lorvaza.sansinternet.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.Lorvaza.sansinternet.Audio555291.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Lorvaza.sansinternet.Audio555291.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Lorvaza.sansinternet.Audio555291.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Lorvaza.sansinternet.Audio555291.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Lorvaza.sansinternet.Audio555291.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Refreshes from current state right away, before the connection callbacks arrive.
        updatePlaybackUi();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the sync
     * task, unbinds both services, unregisters the receivers and drops view references that
     * onStart and later updates look up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio555291_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }

        // A bind still in flight is unbound too, so a late connection does not arrive after the
        // screen stopped.
        if (serviceBound || serviceBinding)
        {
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

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;

        // Also clears any deferred progress show, so a restart shows progress only when it expands
        // again.
        hideRefreshAction();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    @Override
    protected void onDestroy()
    {
        // A running info fetch is cancelled so it does not call back into this destroyed screen.
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * For an expandable list, an expanded status expands the list again and a saved status reloads
     * it with a one-day max age; other statuses change nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.reset();

            PlaylistStatus status = Audio555291_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * A background color of -1 leaves the player background unchanged. The foreground color goes
     * to applyThemeColors, where -1 means it falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

}
