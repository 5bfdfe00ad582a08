package com.Lorvaza.sansinternet;

final class Audio555641_AssetInfoCallback implements InfoCallback {
    final Audio555641 activity;
    final AudioItem item;
    
    Audio555641_AssetInfoCallback(Audio555641 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        // The progress dialog is closed before the info dialog is shown.
        this.activity.removeDialog(Audio555641.TRACK_INFO_PROGRESS_DIALOG);
        this.activity.infoTask = null;
        this.activity.pendingItem = null;
        this.activity.trackTitle = this.item.title;
        if (info != null) {
            this.activity.trackArtist = info.artist;
            this.activity.trackAlbum = info.album;
            this.activity.trackYear = info.year;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
        }
        // The shoutcast field is always cleared for an item.
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        // The scroll offset is reset before the flag is set and the dialog is shown.
        this.activity.infoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio555641.TRACK_INFO_DIALOG);
    }
}
