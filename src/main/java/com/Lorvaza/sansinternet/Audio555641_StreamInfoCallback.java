package com.Lorvaza.sansinternet;

final class Audio555641_StreamInfoCallback implements ItemLookupTask.DownloadListener {
    final Audio555641 activity;
    final AudioItem item;
    
    Audio555641_StreamInfoCallback(Audio555641 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onDownloadComplete(StreamMetadata result) {
        // The item is passed back so the result is tied to the track that requested it.
        this.activity.showTrackInfo(this.item, result);
    }
    
    @Override
    public final void onDownloadError(String content, int errorCode) {
        // Only error codes -3 and -1 (the host answered, badly) remember the stream, so it is not asked again.
        if (errorCode != -3 && errorCode != -1) {
            return;
        }
        this.activity.lastBadStreamUri = this.item.uri;
    }
}
