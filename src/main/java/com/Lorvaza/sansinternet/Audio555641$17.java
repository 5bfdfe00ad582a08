package com.Lorvaza.sansinternet;

final class Audio555641$17 implements InfoCallback {
    final Audio555641 activity;
    final AudioItem item;
    
    Audio555641$17(Audio555641 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onInfoReceived(TrackInfo info) {
        // Dialog 3 is closed before dialog 2 is shown.
        this.activity.removeDialog(3);
        this.activity.stopBlinking();
        this.activity.trackInfoTitle = this.item.title;
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The shoutcast field is always cleared for an item.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The state is saved before the flag is set and the dialog is shown.
        this.activity.savePlaybackState();
        this.activity.showingTrackInfo = true;
        this.activity.updateRefreshMenu();
        this.activity.showDialog(2);
    }
}
