package com.Lorvaza.sansinternet;

/** Told when the state of a cache entry is set. */
public interface StatusListener
{
    void onStatusChanged(String uri, CacheItem.CacheState newStatus);
}
