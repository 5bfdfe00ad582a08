/*
 * Shows the track info dialog when an item's tags could not be read: it closes dialog 3, ends the
 * pending fetch, blanks the looked-up fields and opens dialog 2.
 */
package com.Lorvaza.sansinternet;

final class Audio555291_InfoFailureRunnable implements Runnable {
    final Audio555291 activity;
    final AudioItem item;

    Audio555291_InfoFailureRunnable(Audio555291 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Only the item's title and description are filled here.
        this.activity.removeDialog(3);
        // Clearing both fields marks the fetch as finished, as the asset callback does.
        this.activity.metadataTask = null;
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
