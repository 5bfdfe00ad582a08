package com.Lorvaza.sansinternet;

final class Audio555641$16 implements MetadataFetchTask.DownloadListener {
    final Audio555641 activity;
    final AudioItem item;
    
    Audio555641$16(Audio555641 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onDownloadComplete(DownloadResult result) {
        // The item is passed back so the result is tied to the track that requested it.
        this.activity.onTrackInfoLoaded(this.item, result);
    }
    
    @Override
    public final void onError(String content, int errorCode) {
        // Only error codes -3 and -1 keep the received content.
        if (errorCode != -3 && errorCode != -1) {
            return;
        }
        this.activity.lastBadHtml = content;
    }
}
