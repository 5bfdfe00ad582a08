package com.Lorvaza.sansinternet;

/**
 * What the offline cache knows of one track: whether a downloaded copy is kept, its file name in
 * the cache folder, its state and its stored playback position. Entries are immutable; the map
 * replaces them.
 */
public class CacheItem
{
    public enum CacheState { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    public final boolean cached;
    /** The bare name of the downloaded file, or "" when none was chosen. */
    public final String fileName;
    public final CacheState state;
    /** The stored playback progress, in percent; 0 means play from the beginning. */
    public final int progress;

    public CacheItem(boolean cached, String fileName, CacheState state, int progress)
    {
        this.cached = cached;
        this.fileName = fileName;
        this.state = state;
        this.progress = progress;
    }

    public static CacheItem empty()
    {
        return new CacheItem(false, "", CacheState.NONE, 0);
    }
}
