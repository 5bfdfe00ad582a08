/*
 * Runs when track info for an item cannot be fetched. It removes dialog 3, resets the activity's
 * track-info state and still opens dialog 2, filled with the item's title and description and
 * nothing else.
 */
package com.Lorvaza.sansinternet;

final class Audio555287_InfoFailureRunnable implements Runnable {
    final Audio555287 activity;
    final AudioItem item;

    Audio555287_InfoFailureRunnable(Audio555287 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        // refreshTrackInfoDisplay is called here before the new field values are assigned, while
        // the success callback calls it after assigning them.
        this.activity.refreshTrackInfoDisplay();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
