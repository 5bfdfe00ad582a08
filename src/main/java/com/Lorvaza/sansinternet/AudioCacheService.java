/*
 * Keeps one in-memory audio cache map, which records per uri whether a file is cached, its path
 * and its status, and drives background services around it. FileDownloader fetches items,
 * AudioCacheSaver and AudioCacheLoader write and read map files by name, and AudioCacheUpdater
 * records downloads that finished for a map file other than the current one. Requests come in
 * through the AudioCacheApi methods on the bound service or through onStartCommand actions.
 * Results come back as local broadcasts to four inner receivers, which update cacheMap,
 * pendingDownloads and activeDownloads and rebroadcast AudioCache events. onCreate must run first,
 * since it sets localBroadcastManager and registers those receivers.
 */
package com.Lorvaza.sansinternet;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A {@link Service} that runs in the background and maintains a cache of audio files.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Registry of maps keyed by cache file name, static and so shared by every instance in the
     * process. It stays null until the first registration, and getCacheMap treats null as empty.
     * ConcurrentHashMap accepts no null keys or values, which is why registerCacheMap checks the
     * name and turns a null map into a removal.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;
    /**
     * Name of the map file that cacheMap belongs to, empty until switchCache selects one.
     * Downloader broadcasts carry the name that was current when the download started, and the
     * receiver compares it with this field to decide whether the result belongs to this map or
     * must go to the updater.
     */
    private String currentFileName = "";
    /**
     * A file name to load once the running save reports back. The saver receiver loads it on
     * SAVED, CANCELLED or ERROR and then empties it, and loadCache empties it when it starts that
     * same name itself.
     */
    private String queuedFileName = "";
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the map file the saver is writing, or empty. startSaver refuses a second save of the
     * same name while this holds it, and the saver receiver ignores results for any other name.
     */
    private String savingFile;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the map file the loader is reading, or empty. loadCache will not start the same name
     * twice, and CANCELLED, FILE_NOT_FOUND and ERROR results for other names are ignored.
     */
    private String loadingFile;
    /**
     * Stamped by statusListener on each status change and by the loader receiver after each load.
     * hasUnsavedChanges compares it with lastSaveMillis.
     */
    private long lastChangeMillis;
    /**
     * Stamped when the saver reports SAVED for savingFile. Example: a change at 1000 and a save at
     * 900 mean unsaved. After SAVED arrives at 1200 there is nothing unsaved.
     */
    private long lastSaveMillis;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Uris this service has queued or seen downloading. It is set back to null whenever it
     * empties, and isPendingDownload treats null as empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads started by downloadItem that have not finished. Each finishing path
     * lowers it, clamps it at zero, saves the map if it changed, and removes the foreground
     * notification once nothing is left.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    /**
     * One builder is shared by every download notification, so text and progress set by one update
     * stay on it until the next update replaces them.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Optional extra receiver of status changes. statusListener forwards to it after broadcasting,
     * and null means only the broadcast is sent.
     */
    private StatusListener listener;

    /**
     * Adds or replaces the map stored under filename, or removes that entry when map is null. A
     * null or empty name does nothing. The registry is created on first use.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps == null) {
            return;
        }
        if (map != null) {
            cacheMaps.put(filename, map);
        } else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for an empty name, an unused registry or an unknown name, so callers can treat
     * null as "not loaded yet".
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() <= 0 || cacheMaps == null) {
            return null;
        }
        return cacheMaps.get(filename);
    }

    /**
     * Writes the current map only when a status change is newer than the last save. It runs when
     * the last active download ends and in onDestroy.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Puts a "notfound_" flag for this name into the service's private preferences file.
     * prefetchCache reads the flag, so a map file the loader could not find is not requested
     * again. apply writes the change in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences sharedPreferences = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
        if (sharedPreferences == null) {
            return;
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null) {
            return;
        }
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    /**
     * Starts AudioCacheSaver for filename unless that name is already being saved. savingFile is
     * set before the start, so a repeat call in the same turn is dropped. The saver receiver
     * clears it on any result, and onCreate and onDestroy also reset it.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0 || map == null || filename.equals(savingFile)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The map is registered before the saver starts, because the saver is handed only the file
        // name.
        AudioCacheService.registerCacheMap(filename, map);
        intent.putExtra("com.Lorvaza.sansinternet.extra.FILENAME", filename);
        savingFile = filename;
        // From Android 8 on this starts the saver as a foreground service, which must then post
        // its own notification.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * With no registered map, an empty one is created and registered (with mergeOld, the current
     * map instead, so that the load merges it), and the file is loaded asynchronously. Otherwise the registered map is reused and rebound to this service's
     * callbacks. currentFileName changes on both paths, and the LOADED handler relies on that
     * comparison.
     */
    private void switchToCache(String filename, boolean mergeOld) {
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map == null) {
            // With mergeOld the current map object is kept and registered under the new name, so
            // its items carry over into the load. Without it a fresh empty map is used, and the
            // previous map survives only through the registry entry the caller made.
            if (!mergeOld || cacheMap == null) {
                cacheMap = new AudioCacheMap(mapCallback);
            }
            // A new map has no listener yet, so without this line status changes on it would
            // neither broadcast nor stamp lastChangeMillis.
            cacheMap.statusListener = statusListener;
            AudioCacheService.registerCacheMap(filename, cacheMap);
            loadCache(filename);
        } else {
            // A map taken from the registry may still have callbacks from another owner or none at
            // all, so both are rebound before it becomes cacheMap.
            map.mapCallback = mapCallback;
            map.statusListener = statusListener;
            // The merge is skipped when the two are the same object, which happens when the
            // current map was registered under this name earlier.
            if (mergeOld && cacheMap != null && map != cacheMap) {
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        currentFileName = filename;
    }

    private boolean hasUnsavedChanges() {
        // Equal stamps count as saved, so at start, with both at zero, nothing is unsaved.
        return lastChangeMillis > lastSaveMillis;
    }

    /**
     * Handles a prefetched map file. The map registered under filename is merged with the current
     * one, adopted as cacheMap and registered under currentFileName. The file is then deleted in
     * the background, flagged not found and dropped from the registry. It returns false for an
     * empty name, the current name, or a name with no registered map, and the LOADED handler then
     * sends no broadcast.
     */
    private boolean mergeCacheAndDelete(final String filename) {

        if (filename == null || filename.length() <= 0 || filename.equals(currentFileName)) {
            return false;
        }

        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if (map == null) {
            return false;
        }

        // Merge into current cache
        if (map != null) {
            // The adopted map gets this service's callbacks before it replaces cacheMap, so later
            // status changes keep stamping lastChangeMillis.
            map.mapCallback = mapCallback;
            map.statusListener = statusListener;
            if (map != cacheMap && cacheMap != null) {
                map.merge(cacheMap);
            }
            cacheMap = map;
            // Registering under the current name means the next save of currentFileName writes the
            // merged content.
            AudioCacheService.registerCacheMap(currentFileName, cacheMap);
        }

        // Delete map file
        File file = getFileStreamPath(filename);
        // getFileStreamPath resolves the bare name inside the app's private files directory, where
        // map files live.
        final String path = file.getAbsolutePath();
        if (file.exists()) {
            // The delete result is ignored here: the not-found flag and the registry removal below
            // happen whether or not the file could be removed.
            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {


                @Override
                public void onTaskDone(boolean success) {
                }
            });
            task.execute(path);
        }

        // Remove the cache map and remember this file was deleted
        AudioCacheService.markNotFound(this, filename);
        // A null map removes the entry, so a later getCacheMap for this name returns null.
        AudioCacheService.registerCacheMap(filename, null);
        return true;
    }

    /**
     * Built once, on the "audio_cache" channel that onCreate creates on Android 8 and later. It is
     * low-key: ongoing, alerting only once, and showing no time.
     */
    private NotificationCompat.Builder getDownloadNotification() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void saveCache(String filename) {
        // Saves whatever cacheMap currently holds under the given name, which need not be
        // currentFileName.
        startSaver(filename, cacheMap);
    }

    /**
     * Created on first use. The set ignores a uri that is already present, so both downloadItem
     * and the DOWNLOADING handler can add the same uri.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    @Override
    public final void setItemProgress(String uri, int progressPercent) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progressPercent);
        }
    }

    @Override
    public final void setItemStatus(String uri, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(uri, status);
        }
    }

    @Override
    public final void setItemFlag(String uri, boolean value) {
        if (cacheMap != null) {
            cacheMap.setCached(uri, value);
        }
    }

    /**
     * This returns true when the uri is already pending, already cached with its file present, or
     * queued for download. It returns false with no map, an empty uri, or caching disabled. An
     * already cached item is played at once when autoplay asks for it. The notification is shown
     * and activeDownloads is raised only when a download is started.
     */
    @Override
    public final boolean downloadItem(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // This check comes before the null checks because isPendingDownload already returns false
        // for a null uri.
        if (isPendingDownload(uri)) {
            // This uri is already queued for download
            return true;
        }

        if (cacheMap == null || uri == null || uri.length() <= 0) {
            return false;
        }
        // overwrite skips this block, so an item already in the cache is downloaded again.
        if (!overwrite && cacheMap.isCached(uri)) {
            // Already cached
            String path = cacheMap.getPath(uri);
            // A cached flag whose file is gone falls through to a fresh download instead of
            // reporting the item as ready.
            if (new File(path).exists()) {
                // File exists
                cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                Intent cachedIntent = new Intent();
                cachedIntent.setAction("com.Lorvaza.sansinternet.AudioCache.broadcast.ALREADY_IN_CACHE");
                cachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                cachedIntent.putExtra("com.Lorvaza.sansinternet.extra.FROM_URI", uri);
                cachedIntent.putExtra("com.Lorvaza.sansinternet.extra.TO_PATH", path);
                // Listeners learn the existing path at once through ALREADY_IN_CACHE instead of
                // waiting for a DOWNLOADED broadcast.
                localBroadcastManager.sendBroadcast(cachedIntent);
                if (autoplay && autoplayIntent != null) {
                    try {
                        // A cancelled PendingIntent is ignored, and the method still returns true.
                        autoplayIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                    }
                }
                return true;
            }
        }
        // This comes after the cached check, so items already on disk are still served while
        // caching is disabled. Only new downloads are refused.
        if (!CachePreferences.isCacheEnabled()) {
            return false;
        }

        // Change state to queued
        cacheMap.setStatus(uri, CacheItem.CacheState.QUEUED);

        // If the parent folder does not exist, create it
        File dir = new File(cacheMap.getDirectory());
        // The result is not checked; mkdirs returns false when the folder already exists.
        dir.mkdirs();

        // Generate the cache file name
        String fileName = cacheMap.createFileName(uri);
        // The file name must be stored before getPath is read below, so that TO_PATH points at the
        // new name.
        cacheMap.setFileName(uri, fileName);

        // Start the download
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.Lorvaza.sansinternet.extra.FROM_URI", uri);
        intent.putExtra("com.Lorvaza.sansinternet.extra.TO_PATH", cacheMap.getPath(uri));
        intent.putExtra("com.Lorvaza.sansinternet.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.Lorvaza.sansinternet.extra.AUTOPLAY", autoplay);
        // Records which map file asked for this download. If switchCache changes currentFileName
        // before the download finishes, the receiver sends the result to the updater instead.
        intent.putExtra("com.Lorvaza.sansinternet.extra.AUDIO_CACHE_FILENAME", currentFileName);
        // The current time goes with the request, the same as with cancel requests.
        intent.putExtra("com.Lorvaza.sansinternet.extra.TIMESTAMP", System.currentTimeMillis());

        // If the caller provided an intent to execute after the download, set it as an extra
        if (autoplayIntent != null) {
            // The PendingIntent rides with the download and comes back in the downloader's
            // DOWNLOADED broadcast, where it is fired.
            intent.putExtra("com.Lorvaza.sansinternet.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        intent.putExtra("com.Lorvaza.sansinternet.extra.OVERWRITE", overwrite);

        // Mime types that are not accepted
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        // The downloader gets a list of response types to refuse, here only text/html.
        intent.putStringArrayListExtra("com.Lorvaza.sansinternet.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

        // Show the notification
        Notification notification = getDownloadNotification()
                .setContentText("")
                .build();
        // The counter is raised before the notification is posted. Each DOWNLOADED, CANCELLED or
        // ERROR path for a pending or current-file uri lowers it again.
        ++activeDownloads;
        // Repeated calls with the same id only replace the one foreground notification.
        startForeground(R.id.audio_download_notification, notification);

        // Start the download
        startService(intent);

        // Add this uri to the list of files we're currently downloading
        addPendingDownload(uri);
        return true;
    }

    @Override
    public final boolean enqueueDownload(String uri) {
        // Queues a download without overwrite or autoplay, so an item already on disk is reported
        // as cached at once.
        return downloadItem(uri, false, false, null);
    }

    @Override
    public final void cancelDownload(String uri) {
        // Only items in QUEUED or DOWNLOADING state can be cancelled. The downloader gets a CANCEL
        // request with the current file name, and map and counter changes wait for its CANCELLED
        // broadcast.
        if (cacheMap == null || uri == null || uri.length() <= 0) {
            return;
        }
        CacheItem.CacheState status = cacheMap.getStatus(uri);
        if (status != CacheItem.CacheState.QUEUED && status != CacheItem.CacheState.DOWNLOADING) {
            return;
        }
        Intent intent = new Intent("com.Lorvaza.sansinternet.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.Lorvaza.sansinternet.extra.FROM_URI", uri);
        intent.putExtra("com.Lorvaza.sansinternet.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.Lorvaza.sansinternet.extra.AUDIO_CACHE_FILENAME", currentFileName);
        startService(intent);
    }

    @Override
    public final boolean deleteCachedItem(final String uri) {
        // Returns false without a map, with an empty uri, with caching disabled, or when the item
        // is not cached. Otherwise it returns true: when the path is empty and nothing is done,
        // when the file is already gone and the flags are cleared at once, or when a delete has
        // been started.
        if (cacheMap == null || uri == null || uri.length() <= 0) {
            return false;
        }
        if (!CachePreferences.isCacheEnabled()) {
            return false;
        }
        if (!cacheMap.isCached(uri)) {
            // Not in the cache
            return false;
        }

        final String path = cacheMap.getPath(uri);
        if (path == null || path.length() <= 0) {
            return true;
        }
        // A missing file needs no delete task, so the item is reset at once and no DELETED
        // broadcast is sent.
        if (!new File(path).exists()) {
            // Clear the cached flag
            cacheMap.setCached(uri, false);
            cacheMap.setStatus(uri, CacheItem.CacheState.READY);
            return true;
        }

        // Delete the file; the map is kept, since onDestroy clears cacheMap.
        final AudioCacheMap map = cacheMap;
        // The callback updates the map that held the item, even if the service has switched to
        // another map by the time the delete finishes.
        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {

            @Override
            public void onTaskDone(boolean success) {
                if (success) {
                    // Clear the cached flag
                    map.setCached(uri, false);
                    map.setStatus(uri, CacheItem.CacheState.READY);
                    sendBroadcastDeleted(uri, path);
                } else {
                    // Unable to delete the file
                    sendBroadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                }
            }
        });
        // The delete runs on the task's own background work, and its result arrives later as a
        // DELETED or ERROR broadcast.
        task.execute(path);
        return true;
    }

    @Override
    public final CacheItem getCacheItem(String uri) {
        // Without a map an empty item is returned instead of null, so callers can read it without
        // a check.
        if (cacheMap == null) {
            return CacheItem.empty();
        }
        return cacheMap.getItem(uri);
    }

    @Override
    public final boolean hasItem(String uri) {
        // With no map nothing is known, so the item counts as absent.
        if (cacheMap == null) {
            return false;
        }
        return cacheMap.contains(uri);
    }

    @Override
    public final boolean isItemCached(String uri) {
        // With no map the item counts as not cached.
        if (cacheMap == null) {
            return false;
        }
        return cacheMap.isCached(uri);
    }

    @Override
    public final String getCachedPath(String uri) {
        // Returns an empty path without a map. Otherwise the path comes from the map's stored file
        // name.
        if (cacheMap == null) {
            return "";
        }
        return cacheMap.getPath(uri);
    }

    @Override
    public final void prefetchCache(String filename) {
        // Asks the loader for another map file with MERGE_AND_DELETE, so the LOADED handler merges
        // it into the current map and deletes it. Names flagged not found and the current name are
        // skipped. loadingFile is not set here, and the loader receiver handles merge results
        // without looking at it.
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences sharedPreferences = getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
                if (sharedPreferences != null) {
                    notFound = sharedPreferences.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.Lorvaza.sansinternet.extra.FILENAME", filename);
                intent.putExtra("com.Lorvaza.sansinternet.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    final void loadCache(String filename) {
        // Starts the loader unless this name is already loading. Only a LOADED result whose name
        // still equals currentFileName installs the map.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.Lorvaza.sansinternet.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);

            // If this file was in the queue, remove since we are loading it
            if (filename.equals(queuedFileName)) {
                // The queue slot is freed because this load now covers the queued name.
                queuedFileName = "";
            }
        }
    }

    @Override
    public final void switchCache(String filename) {
        // An empty name is ignored, and switching to the current name does nothing. Example:
        // current "a", switch to "b". The map is registered under "a", a save of "a" starts, and
        // then switchToCache("b", false) either adopts a registered "b" or starts loading "b" into
        // a fresh map.
        if (filename.length() <= 0) {
            return;
        }
        if (cacheMap != null) {
            if (filename.equals(currentFileName)) {
                // Already using this file
                return;
            }
            // With no name yet, the current map is carried into the new name by merging, because
            // it has no file of its own to be saved under.
            if (currentFileName == null || currentFileName.length() <= 0) {
                switchToCache(filename, true);
                return;
            }
            // Register the old cache map, then save the cache file
            AudioCacheService.registerCacheMap(currentFileName, cacheMap);
            saveCache(currentFileName);
        }
        // This is also reached when cacheMap is null, for example after onDestroy, and then a
        // fresh map is created.
        switchToCache(filename, false);
    }

    final boolean isPendingDownload(String uri) {
        // The answer is false for a null uri or when no download is pending.
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    ///////////////////////////////
    //  Broadcast Events         //
    ///////////////////////////////

    final void sendBroadcastEmptyError() {
        // ERROR with an empty FILE and no message. It is used when the saver or loader fails, and
        // when the downloader fails without a message.
        Intent intent = new Intent();
        intent.setAction("com.Lorvaza.sansinternet.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Lorvaza.sansinternet.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void sendBroadcastDeleted(String uri, String path) {
        // Sent when a cached file was removed, from deleteCachedItem or from the map's delete
        // callback.
        Intent intent = new Intent();
        intent.setAction("com.Lorvaza.sansinternet.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Lorvaza.sansinternet.extra.FROM_URI", uri);
        intent.putExtra("com.Lorvaza.sansinternet.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void sendBroadcastDownloaded(String uri, String path) {
        // Sent after a download lands for the current map, or after the updater stored one for
        // another map.
        Intent intent = new Intent();
        intent.setAction("com.Lorvaza.sansinternet.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Lorvaza.sansinternet.extra.FROM_URI", uri);
        intent.putExtra("com.Lorvaza.sansinternet.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void sendBroadcastLoaded(String filename) {
        // Sent after a load installs the current map, or after a prefetched map file is merged.
        Intent intent = new Intent();
        intent.setAction("com.Lorvaza.sansinternet.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Lorvaza.sansinternet.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void sendBroadcastCancelled(String filename) {
        // Sent when a save or load for the tracked name is cancelled.
        Intent intent = new Intent();
        intent.setAction("com.Lorvaza.sansinternet.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Lorvaza.sansinternet.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void sendBroadcastErrorMessage(String uri, String message) {
        // ERROR carrying a message, with the uri in FILE.
        Intent intent = new Intent();
        intent.setAction("com.Lorvaza.sansinternet.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Lorvaza.sansinternet.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.Lorvaza.sansinternet.extra.FILE", uri);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Set in onCreate. Every broadcast in this class goes through it, so none can be sent before
     * onCreate has run.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Turns map-level delete results into DELETED or ERROR broadcasts. It is attached to each map
     * this service adopts and detached in onDestroy.
     */
    private AudioCacheMap.MapCallback mapCallback = new AudioCacheMap.MapCallback() {

        @Override
        public void onDeleteFinished(String uri, String path, boolean success) {
            if (success) {
                sendBroadcastDeleted(uri, path);
            } else {
                sendBroadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * A map exists from construction. onCreate replaces it only when it is null or the EMPTY
     * instance.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapCallback);

    /**
     * Every status change stamps lastChangeMillis, so the next saveIfChanged writes the map. It
     * also broadcasts STATUS_CHANGE with the enum constant's name and forwards the change to
     * listener if one is set.
     */
    private StatusListener statusListener = new StatusListener() {

        @Override
        public void onStatusChanged(String uri, CacheItem.CacheState newStatus) {
            lastChangeMillis = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.Lorvaza.sansinternet.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.Lorvaza.sansinternet.extra.STATUS", newStatus.name());
            intent.putExtra("com.Lorvaza.sansinternet.extra.FILE", uri);
            localBroadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChanged(uri, newStatus);
            }
        }
    };

    ///////////////////////////////
    //  Service Lifecycle        //
    ///////////////////////////////

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service, which clients use to reach the
        // AudioCacheApi methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // Sets up the notification channel, the current map's listener and the four receivers.
        // Each receiver is registered only while its field is null, and the saver and loader names
        // are reset with it.
        super.onCreate();

        // Get system services and resources
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android 8. This one is low importance, hidden on
        // the lock screen, with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Make sure there is a cache map to store file info
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapCallback);
        }
        cacheMap.statusListener = statusListener;

        ////////////////////////////////
        //  Register Receivers        //
        ////////////////////////////////

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Lorvaza.sansinternet.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.Lorvaza.sansinternet.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.Lorvaza.sansinternet.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.Lorvaza.sansinternet.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.Lorvaza.sansinternet.FileDownloader.broadcast.ERROR");

            // The outgoing broadcasts all add CATEGORY_DEFAULT, and a filter matches only intents
            // whose categories it lists.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }

        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Lorvaza.sansinternet.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.Lorvaza.sansinternet.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.Lorvaza.sansinternet.AudioCacheSaver.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // A save that was pending from an earlier instance cannot report here, so the name
                // is cleared and a new save is not blocked.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Lorvaza.sansinternet.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.Lorvaza.sansinternet.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.Lorvaza.sansinternet.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.Lorvaza.sansinternet.AudioCacheLoader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Cleared for the same reason as savingFile, so a fresh load of the same name can
                // start.
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Lorvaza.sansinternet.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.Lorvaza.sansinternet.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.Lorvaza.sansinternet.AudioCacheUpdater.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        ////////////////////////////////
        //  Unregister Receivers      //
        ////////////////////////////////
        if (downloaderReceiver != null) {
            // The receivers are unregistered first, so no result arrives while the map is being
            // torn down.
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The save starts while cacheMap is still set. Its SAVED result is not received, since the
        // saver receiver is already gone.
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.mapCallback = null;
        }
        // With cacheMap null the item methods become no-ops, and the getters return empty
        // defaults.
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Indicate that we want onRebind to be called the next time a client calls bindService
        return true;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action, and every branch returns START_NOT_STICKY, so the system does
        // not restart the service with these commands after killing it.
        String action = intent.getAction();
        // START only brings the service up, so it can be bound or commanded later.
        if (action.equals("com.Lorvaza.sansinternet.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }
        if (action.equals("com.Lorvaza.sansinternet.AudioCache.action.SAVE_CACHE")) {
            // Without a FILENAME extra the current name is used. If both are empty, startSaver
            // ignores the empty name.
            String cacheFile = intent.getStringExtra("com.Lorvaza.sansinternet.extra.FILENAME");
            if ((cacheFile == null || cacheFile.length() <= 0) && (currentFileName != null && currentFileName.length() > 0)) {
                // Default to currentFileName
                cacheFile = currentFileName;
            }
            // With ONLY_IF_CHANGED the save runs only when a status change is newer than the last
            // save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.Lorvaza.sansinternet.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(cacheFile);
            }
            return START_NOT_STICKY;
        }
        if (action.equals("com.Lorvaza.sansinternet.AudioCache.action.LOAD_CACHE")) {
            // Same defaulting as SAVE_CACHE. loadCache ignores an empty name and one that is
            // already loading.
            String cacheFile = intent.getStringExtra("com.Lorvaza.sansinternet.extra.FILENAME");
            if ((cacheFile == null || cacheFile.length() <= 0) && (currentFileName != null && currentFileName.length() > 0)) {
                // Default to currentFileName
                cacheFile = currentFileName;
            }
            loadCache(cacheFile);
            return START_NOT_STICKY;
        }
        // SET_ITEM is accepted and does nothing.
        if (action.equals("com.Lorvaza.sansinternet.AudioCache.action.SET_ITEM")) {

            return START_NOT_STICKY;
        }
        if (action.equals("com.Lorvaza.sansinternet.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.Lorvaza.sansinternet.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.Lorvaza.sansinternet.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.Lorvaza.sansinternet.extra.AUTOPLAY", false);
            // The extras are passed through to downloadItem unchanged, and its return value is
            // discarded.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.Lorvaza.sansinternet.extra.AUTOPLAY_INTENT");

            downloadItem(uri, overwrite, autoplay, autoplayIntent);
            return START_NOT_STICKY;
        }
        if (action.equals("com.Lorvaza.sansinternet.AudioCache.action.DELETE")) {
            // The uri goes to deleteCachedItem, whose result arrives later as a DELETED or ERROR
            // broadcast.
            String uri = intent.getStringExtra("com.Lorvaza.sansinternet.extra.FROM_URI");
            deleteCachedItem(uri);
            return START_NOT_STICKY;
        }
        return START_NOT_STICKY;
    }

    private static String getFileName(String path) {
        // Returns the part after the last '/', or after the last '\\' when there is no '/'.
        // Example: "/x/y/song.mp3" gives "song.mp3". A path with neither separator comes back
        // unchanged, and null gives "".
        if (path == null) {
            return "";
        }
        int slashIndex = path.lastIndexOf('/');
        if (slashIndex < 0) {
            slashIndex = path.lastIndexOf('\\');
        }
        if (slashIndex >= 0) {
            path = path.substring(slashIndex + 1);
        }
        return path;
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles downloader broadcasts. A result counts for this service when its file name
            // matches currentFileName or the current map already holds the uri; anything else is
            // dropped, except a DOWNLOADED result for another file, which still goes to the
            // updater.
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.Lorvaza.sansinternet.extra.AUDIO_CACHE_FILENAME");
            boolean forCurrentFile = (filename != null && filename.equals(currentFileName));

            // Marks the item DOWNLOADING, records it as pending, and rebroadcasts it as an
            // AudioCache event with the target path.
            if ("com.Lorvaza.sansinternet.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Make sure we care about this download
                String uri = intent.getStringExtra("com.Lorvaza.sansinternet.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 || (!forCurrentFile && !cacheMap.contains(uri))) {
                    return;
                }
                // Mark the file as downloading
                String path = intent.getStringExtra("com.Lorvaza.sansinternet.extra.TO_PATH");
                cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
                addPendingDownload(uri);
                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction("com.Lorvaza.sansinternet.AudioCache.broadcast.DOWNLOADING");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadingIntent.putExtra("com.Lorvaza.sansinternet.extra.FROM_URI", uri);
                downloadingIntent.putExtra("com.Lorvaza.sansinternet.extra.TO_PATH", path);
                localBroadcastManager.sendBroadcast(downloadingIntent);
            }
            if ("com.Lorvaza.sansinternet.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Make sure we care about this download
                String uri = intent.getStringExtra("com.Lorvaza.sansinternet.extra.FROM_URI");
                if (uri == null || uri.length() <= 0) {
                    return;
                }

                // The cached flag is set before the status changes, so listeners that react to
                // DOWNLOADED already see the item as cached.
                if (forCurrentFile || cacheMap.contains(uri)) {
                    // Mark the file as downloaded
                    String path = intent.getStringExtra("com.Lorvaza.sansinternet.extra.TO_PATH");
                    cacheMap.setCached(uri, true);
                    cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.Lorvaza.sansinternet.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.Lorvaza.sansinternet.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // This is worked out before the uri leaves pendingDownloads, because
                    // isPendingDownload would be false after the removal.
                    boolean decrement = forCurrentFile || isPendingDownload(uri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    sendBroadcastDownloaded(uri, path);

                    if (decrement) {
                        --activeDownloads;
                        // Example: two downloads active and one finishes, so the count drops to 1
                        // and nothing else happens. When the second finishes it reaches 0, the map
                        // is saved if changed, and the notification is removed.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // A download started under another map file is handed to the updater, even when
                // the uri was also updated in the current map above.
                if (!forCurrentFile) {
                    // The download belongs to another cache file, so let the updater store it there
                    String path = intent.getStringExtra("com.Lorvaza.sansinternet.extra.TO_PATH");
                    if (filename != null && !filename.isEmpty() && uri != null && !uri.isEmpty() && path != null && !path.isEmpty()) {
                        Intent updaterIntent = new Intent("com.Lorvaza.sansinternet.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            // Copy any extras
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("com.Lorvaza.sansinternet.extra.AUDIO_CACHE_FILENAME", filename);
                        updaterIntent.putExtra("com.Lorvaza.sansinternet.extra.KEY", uri);
                        updaterIntent.putExtra("com.Lorvaza.sansinternet.extra.PATH", path);
                        // The updater starts as a foreground service on Android 8 and later, like
                        // the saver.
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }
            if ("com.Lorvaza.sansinternet.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Make sure we care about this download
                String uri = intent.getStringExtra("com.Lorvaza.sansinternet.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 || (!forCurrentFile && !cacheMap.contains(uri))) {
                    return;
                }

                // Read the download progress
                long progressBytes = intent.getLongExtra("com.Lorvaza.sansinternet.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.Lorvaza.sansinternet.extra.TOTAL_BYTES", 0);

                // Update the notification
                String toPath = intent.getStringExtra("com.Lorvaza.sansinternet.extra.TO_PATH");
                // The notification text is the target file's name without its folder.
                String statusText = (toPath != null) ? getFileName(toPath) : "";

                // Byte counts are cast to int for the progress bar. When the extras are missing,
                // both counts default to 0.
                Notification notification = getDownloadNotification()
                        .setContentText(statusText)
                        .setProgress((int) totalBytes, (int) progressBytes, false)
                        .build();
                // The same id as startForeground, so this replaces the foreground notification
                // instead of adding another.
                notificationManager.notify(R.id.audio_download_notification, notification);
            }
            if ("com.Lorvaza.sansinternet.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Make sure we care about this download
                String uri = intent.getStringExtra("com.Lorvaza.sansinternet.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 || (!forCurrentFile && !cacheMap.contains(uri))) {
                    return;
                }
                // The status is set for any accepted uri, but the count is lowered only for the
                // current file or a pending uri.
                cacheMap.setStatus(uri, CacheItem.CacheState.CANCELLED);

                if (forCurrentFile || isPendingDownload(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            if ("com.Lorvaza.sansinternet.FileDownloader.broadcast.ERROR".equals(action)) {
                // Make sure we care about this download
                String uri = intent.getStringExtra("com.Lorvaza.sansinternet.extra.FROM_URI");
                if (uri == null || uri.length() <= 0 || (!forCurrentFile && !cacheMap.contains(uri))) {
                    return;
                }

                // Mark the file as an error
                cacheMap.setStatus(uri, CacheItem.CacheState.ERROR);
                String error = intent.getStringExtra("com.Lorvaza.sansinternet.extra.ERROR_MESSAGE");
                // A message from the downloader is passed on in full; otherwise a bare ERROR is
                // sent.
                if (error != null && error.length() > 0) {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction("com.Lorvaza.sansinternet.AudioCache.broadcast.ERROR");
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra("com.Lorvaza.sansinternet.extra.ERROR_MESSAGE", error);
                    errorIntent.putExtra("com.Lorvaza.sansinternet.extra.FILE", uri);
                    localBroadcastManager.sendBroadcast(errorIntent);
                } else {
                    sendBroadcastEmptyError();
                }

                // The same cleanup as DOWNLOADED, so a failed download still frees its slot and
                // can end foreground mode.
                if (forCurrentFile || isPendingDownload(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only on results for savingFile. On every outcome it clears savingFile and then
            // starts any queued load, which lets a save of the old map finish before its next
            // load.
            String action = intent.getAction();
            if ("com.Lorvaza.sansinternet.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // Make sure we care about this file
                String filename = intent.getStringExtra("com.Lorvaza.sansinternet.extra.FILENAME");
                if (filename == null || !filename.equals(savingFile)) {
                    return;
                }

                // Mark the file as saved
                lastSaveMillis = System.currentTimeMillis();
                Intent savedIntent = new Intent();
                savedIntent.setAction("com.Lorvaza.sansinternet.AudioCache.broadcast.SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.Lorvaza.sansinternet.extra.FILENAME", filename);
                localBroadcastManager.sendBroadcast(savedIntent);
                savingFile = "";

                // Load this file if requested
                if (queuedFileName != null && queuedFileName.length() > 0) {
                    loadCache(queuedFileName);
                    queuedFileName = "";
                }
                return;
            }
            if ("com.Lorvaza.sansinternet.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Make sure we care about this file
                String filename = intent.getStringExtra("com.Lorvaza.sansinternet.extra.FILENAME");
                // A cancelled save leaves lastSaveMillis alone, so the changes still count as
                // unsaved.
                if (filename == null || !filename.equals(savingFile)) {
                    return;
                }

                // Mark the file as cancelled
                sendBroadcastCancelled(filename);
                savingFile = "";

                // Load this file if requested
                if (queuedFileName != null && queuedFileName.length() > 0) {
                    loadCache(queuedFileName);
                    queuedFileName = "";
                }
                return;
            }
            if ("com.Lorvaza.sansinternet.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Make sure we care about this file
                String filename = intent.getStringExtra("com.Lorvaza.sansinternet.extra.FILENAME");
                // A failed save also leaves lastSaveMillis alone, and only a bare ERROR broadcast
                // is sent.
                if (filename == null || !filename.equals(savingFile)) {
                    return;
                }

                // Mark the file as an error
                sendBroadcastEmptyError();
                savingFile = "";

                // Load this file if requested
                if (queuedFileName != null && queuedFileName.length() > 0) {
                    loadCache(queuedFileName);
                    queuedFileName = "";
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED has two paths: a prefetch merge, which does not depend on currentFileName,
            // and a normal load, which is installed only if its name is still current.
            String action = intent.getAction();
            if ("com.Lorvaza.sansinternet.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // Make sure we care about this file
                String filename = intent.getStringExtra("com.Lorvaza.sansinternet.extra.FILENAME");
                if (filename == null || filename.length() <= 0) {
                    return;
                }

                if (intent.getBooleanExtra("com.Lorvaza.sansinternet.extra.MERGE_AND_DELETE", false)) {
                    // We are just prefetching, merge this cache file into our existing cache and delete it
                    if (mergeCacheAndDelete(filename)) {
                        // Mark the file as loaded
                        lastChangeMillis = System.currentTimeMillis();
                        sendBroadcastLoaded(filename);
                    }
                } else if (!filename.equals(currentFileName)) {
                    if (filename.equals(loadingFile)) {
                        loadingFile = "";
                    }
                    return;
                } else {
                    // The loaded map merges into the current one. When this load was started by
                    // loadCache, loadingFile still holds this name here, so a loadCache call
                    // inside switchToCache does nothing; the name is cleared only afterwards.
                    switchToCache(filename, true);

                    // If this file was in the queue, remove since we are loading it
                    if (filename.equals(queuedFileName)) {
                        queuedFileName = "";
                    }

                    // Mark the file as loaded
                    lastChangeMillis = System.currentTimeMillis();
                    sendBroadcastLoaded(filename);
                    loadingFile = "";
                }
                return;
            }
            if ("com.Lorvaza.sansinternet.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Make sure we care about this file
                String filename = intent.getStringExtra("com.Lorvaza.sansinternet.extra.FILENAME");
                // A cancelled load must match loadingFile, which is cleared so the name can be
                // loaded again.
                if (filename == null || !filename.equals(loadingFile)) {
                    return;
                }

                // Mark the file as cancelled
                sendBroadcastCancelled(filename);
                loadingFile = "";
                return;
            }
            if ("com.Lorvaza.sansinternet.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.Lorvaza.sansinternet.extra.FILENAME");

                // For a prefetch the missing file is flagged at once, and loadingFile is not
                // consulted.
                if (intent.getBooleanExtra("com.Lorvaza.sansinternet.extra.MERGE_AND_DELETE", false)) {
                    // We attempted to merge and delete the cache file, but it doesn't exist
                    // Remember that so we don't try again
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                    return;
                }

                // Make sure we care about this file
                if (filename == null || !filename.equals(loadingFile)) {
                    return;
                }

                // Mark the file as an error
                sendBroadcastEmptyError();
                loadingFile = "";
                return;
            }
            if ("com.Lorvaza.sansinternet.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.Lorvaza.sansinternet.extra.FILENAME");
                // A failed prefetch is dropped without a broadcast and without a not-found flag,
                // so a later prefetchCache asks for it again.
                if (intent.getBooleanExtra("com.Lorvaza.sansinternet.extra.MERGE_AND_DELETE", false)) {
                    // We attempted to merge and delete the cache file, but it failed
                    return;
                }
                // Make sure we care about this file
                if (filename == null || !filename.equals(loadingFile)) {
                    return;
                }
                // Mark the file as an error
                sendBroadcastEmptyError();
                loadingFile = "";
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the updater's results for downloads that finished under another map file.
            // SAVED fires autoplay and reports the download; all three results free a pending slot
            // when the uri is still pending.
            String action = intent.getAction();
            if ("com.Lorvaza.sansinternet.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // The file was saved by the updater
                // This is a task we started when a download finished for a cache file
                // other than the current one

                final String uri = intent.getStringExtra("com.Lorvaza.sansinternet.extra.KEY");
                if (uri == null || uri.length() <= 0) {
                    return;
                }

                // Run the autoplay intent, if the downloader provided one
                final String path = intent.getStringExtra("com.Lorvaza.sansinternet.extra.PATH");
                final boolean autoplay = intent.getBooleanExtra("com.Lorvaza.sansinternet.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.Lorvaza.sansinternet.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }

                // A pending uri counts toward activeDownloads, so its slot is freed here. A uri
                // that is not pending is only reported.
                if (isPendingDownload(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    sendBroadcastDownloaded(uri, path);

                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                    return;
                }

                sendBroadcastDownloaded(uri, path);
                return;
            }
            if ("com.Lorvaza.sansinternet.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // The file write attempt was cancelled

                final String uri = intent.getStringExtra("com.Lorvaza.sansinternet.extra.KEY");
                if (uri == null || uri.length() <= 0) {
                    return;
                }

                // A cancelled update frees the pending slot and sends no broadcast for the uri.
                if (isPendingDownload(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
            if ("com.Lorvaza.sansinternet.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // We could not save the file

                final String uri = intent.getStringExtra("com.Lorvaza.sansinternet.extra.KEY");
                if (uri == null || uri.length() <= 0) {
                    return;
                }

                // A failed update is handled like a cancelled one: the counter is cleaned up and
                // no broadcast is sent.
                if (isPendingDownload(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
        }
    }
}
