/*
 * Receives the result of a track-info lookup for one AudioItem and writes it into the Audio555306
 * activity's fields: it clears the pending lookup state, fills artist, album and year from the
 * TrackInfo, and opens the info dialog.
 */
package com.Lorvaza.sansinternet;

final class Audio555306_AssetInfoCallback implements InfoCallback {
   final Audio555306 audio;
   final AudioItem item;

   Audio555306_AssetInfoCallback(Audio555306 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   /**
    * The progress dialog is removed first, and the info dialog is shown last, after every
    * trackInfo field and showingTrackInfo are set.
    */
   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.audio.removeDialog(Audio555306.PROGRESS_DIALOG_ID);
      this.audio.trackInfoTask = null;
      this.audio.pendingItem = null;
      this.audio.trackInfoTitle = this.item.title;
      // A null info still opens the dialog, with empty artist, album and year and the title and
      // description taken from the item.
      if(info != null) {
         this.audio.trackInfoArtist = info.artist;
         this.audio.trackInfoAlbum = info.album;
         this.audio.trackInfoYear = info.year;
      } else {
         this.audio.trackInfoArtist = "";
         this.audio.trackInfoAlbum = "";
         this.audio.trackInfoYear = "";
      }

      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.trackInfoScrollY = 0;
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(Audio555306.INFO_DIALOG_ID);
   }
}
