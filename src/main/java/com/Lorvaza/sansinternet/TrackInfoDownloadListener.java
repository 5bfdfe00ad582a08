package com.Lorvaza.sansinternet;

/**
 * Passes the download result for one item back to the activity.
 */
final class TrackInfoDownloadListener implements DownloadListener {
    final Audio555628 activity;
    final AudioItem item;
    
    TrackInfoDownloadListener(final Audio555628 activity,
            final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onDownloaded(DownloadResult result) {
        activity.onTrackInfoLoaded(item, result);
    }

    @Override
    public final void onHtmlReceived(String html, int resultCode) {
        // Keep the HTML only for result codes -3 and -1.
        if(resultCode == -3 ||
                resultCode == -1) {
            activity.lastBadHtml = html;
        }
    }
}
