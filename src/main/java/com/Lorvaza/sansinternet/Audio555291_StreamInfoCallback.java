package com.Lorvaza.sansinternet;

/**
 * Lookup listener for one item. A completed lookup passes the metadata to showTrackInfo.
 */
final class Audio555291_StreamInfoCallback implements ItemLookupTask.DownloadListener {
    final Audio555291 activity;
    final AudioItem item;

    Audio555291_StreamInfoCallback(Audio555291 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(StreamMetadata metadata) {
        this.activity.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onDownloadError(String data, int status) {
        // Only statuses -3 and -1 keep the stream's uri in lastBadStreamUri, so it is not asked again.
        // Any other error status is dropped without notice.
        switch (status) {
            case -3:
            case -1:
                this.activity.lastBadStreamUri = this.item.uri;
                return;
            default:
                return;
        }
    }
}
