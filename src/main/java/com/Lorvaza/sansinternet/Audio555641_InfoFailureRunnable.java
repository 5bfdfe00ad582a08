package com.Lorvaza.sansinternet;

final class Audio555641_InfoFailureRunnable implements Runnable {
    final Audio555641 activity;
    final AudioItem item;
    
    Audio555641_InfoFailureRunnable(Audio555641 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // The same display as a successful lookup, but every metadata field is blank.
        this.activity.removeDialog(Audio555641.TRACK_INFO_PROGRESS_DIALOG);
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        // The scroll offset is reset before the info dialog is shown.
        this.activity.infoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio555641.TRACK_INFO_DIALOG);
    }
}
