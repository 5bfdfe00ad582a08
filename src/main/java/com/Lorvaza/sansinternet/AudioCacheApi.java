package com.Lorvaza.sansinternet;

import android.app.PendingIntent;

/** What a bound client may ask of {@link AudioCacheService}. Tracks are keyed by their uri. */
public interface AudioCacheApi
{
    void setItemProgress(String uri, int progressPercent);

    void setItemStatus(String uri, CacheItem.CacheState status);

    /** Sets or clears the flag that a downloaded copy is kept. */
    void setItemFlag(String uri, boolean value);

    /** Downloads the track into the cache; when autoplay is set, autoplayIntent is sent once it is there. */
    boolean downloadItem(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean enqueueDownload(String uri);

    void cancelDownload(String uri);

    boolean deleteCachedItem(String uri);

    /** The entry for the uri, or an empty one. */
    CacheItem getCacheItem(String uri);

    boolean hasItem(String uri);

    boolean isItemCached(String uri);

    /** The absolute path of the downloaded copy, or "" when there is none. */
    String getCachedPath(String uri);

    /** Merges another cache file into the current cache, then deletes that file. */
    void prefetchCache(String filename);

    /** Makes the named file (in the app's private files) the current cache. */
    void switchCache(String filename);
}
