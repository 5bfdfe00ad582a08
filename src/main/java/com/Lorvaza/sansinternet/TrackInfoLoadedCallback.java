/*
 * Takes a TrackInfo result for one AudioItem, copies it into the activity's track-info fields,
 * then shows them through dialog 2 after removing dialog 3. Artist, album and year come from
 * trackInfo, or are blanked when it is null. Title and description come from the item, and the
 * shoutcast field is set to empty.
 */
package com.Lorvaza.sansinternet;

final class TrackInfoLoadedCallback implements InfoCallback {
    final Audio555628 activity;
    final AudioItem item;

    TrackInfoLoadedCallback(final Audio555628 activity,
            final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.initializeTrackInfoActivity();
        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoActivity();
        activity.showingTrackInfo = true;
        activity.showTrackInfoActivityIfWeCan();
        activity.showDialog(2);
    }
}
