/*
 * Handles a finished track-info lookup for one item in Audio555291. It removes dialog 3, clears
 * the pending task and item, and copies the item's title and description and the lookup's artist,
 * album and year into the activity. It then opens dialog 2. When the TrackInfo is null, artist,
 * album and year are left blank.
 */
package com.Lorvaza.sansinternet;

final class Audio555291_AssetInfoCallback implements InfoCallback {
    final Audio555291 activity;
    final AudioItem item;

    Audio555291_AssetInfoCallback(Audio555291 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        this.activity.removeDialog(3);
        // As in showTrackInfo, the finished fetch is no longer pending.
        this.activity.metadataTask = null;
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null track still opens the dialog, with those three fields empty.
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
        // Reset to 0 so the dialog does not keep a scroll offset left from an earlier item.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
