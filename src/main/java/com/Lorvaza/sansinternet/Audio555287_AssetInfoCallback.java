/*
 * Fills the activity's track-info fields for one audio item when a TrackInfo lookup answers, then
 * shows dialog 2. The title and description come from the item. Artist, album and year come from
 * the result. The fields are assigned before updateTrackInfoViews and refreshTrackInfoDisplay are
 * called.
 */
package com.Lorvaza.sansinternet;

final class Audio555287_AssetInfoCallback implements InfoCallback {
    final Audio555287 activity;
    final AudioItem item;

    Audio555287_AssetInfoCallback(Audio555287 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        // Dialog 3 is removed first; dialog 2 is opened only as the last step.
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // A null track still opens the dialog, with artist, album and year blank.
        if (track != null) {
            this.activity.trackInfoArtist = track.artist;
            this.activity.trackInfoAlbum = track.album;
            this.activity.trackInfoYear = track.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.refreshTrackInfoDisplay();
        this.activity.showDialog(2);
    }
}
