package com.Lorvaza.sansinternet;

/** Hears the tags read by an AssetInfoFetcher or a MetadataStreamTask, on the main thread. */
interface InfoCallback
{
    /** @param info the tags, or null when the file could not be read */
    void onTrackInfo(TrackInfo info);
}
