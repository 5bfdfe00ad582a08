package com.Lorvaza.sansinternet;

/**
 * Passes the download result for one item back to the activity.
 */
final class TrackInfoDownloadListener implements ItemLookupTask.DownloadListener {
    final Audio555628 activity;
    final AudioItem item;
    
    TrackInfoDownloadListener(final Audio555628 activity,
            final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onDownloadComplete(StreamMetadata result) {
        activity.onTrackInfoLoaded(item, result);
    }

    @Override
    public final void onDownloadError(String html, int resultCode) {
        // Keep the stream's uri only for result codes -3 and -1, so it is not asked again.
        if(resultCode == -3 ||
                resultCode == -1) {
            activity.lastBadStreamUri = item.uri;
        }
    }
}
