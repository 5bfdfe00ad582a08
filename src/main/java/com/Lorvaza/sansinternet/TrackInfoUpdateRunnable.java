/*
 * Fills the activity's track-info fields for one AudioItem without lookup data: the title and
 * description come from the item, while artist, album, year and shoutcast are empty. Unlike
 * TrackInfoLoadedCallback, it calls showTrackInfoActivityIfWeCan before setting any field.
 */
package com.Lorvaza.sansinternet;

final class TrackInfoUpdateRunnable implements Runnable {
    final Audio555628 activity;
    final AudioItem item;
    
    TrackInfoUpdateRunnable(final Audio555628 activity,
            final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.initializeTrackInfoActivity();
        activity.showTrackInfoActivityIfWeCan();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoActivity();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
