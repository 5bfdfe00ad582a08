package com.Lorvaza.sansinternet;

final class Audio555641$18 implements Runnable {
    final Audio555641 activity;
    final AudioItem item;
    
    Audio555641$18(Audio555641 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // The same display as a successful lookup, but every metadata field is blank, and the menu
        // is refreshed first.
        this.activity.removeDialog(3);
        this.activity.stopBlinking();
        this.activity.updateRefreshMenu();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The playback state is saved before dialog 2 is shown.
        this.activity.savePlaybackState();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
