package com.Lorvaza.sansinternet;

/** The offline cache settings. The app offers no settings screen, so both are always on. */
public final class CachePreferences
{
    /** Downloaded copies are kept and used. */
    public static boolean isCacheEnabled()
    {
        return true;
    }

    /** Tracks left queued for download are downloaded when a screen syncs with the cache. */
    public static boolean isAutoDownloadEnabled()
    {
        return true;
    }
}
