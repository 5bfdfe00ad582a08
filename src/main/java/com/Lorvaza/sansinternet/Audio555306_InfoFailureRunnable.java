/*
 * Runs when a track-info lookup fails: it clears the pending lookup state like the success
 * callback, takes title and description from the item, leaves artist, album, year and shoutcast
 * empty, and still opens the info dialog.
 */
package com.Lorvaza.sansinternet;

final class Audio555306_InfoFailureRunnable implements Runnable {
   final Audio555306 audio;
   final AudioItem item;

   Audio555306_InfoFailureRunnable(Audio555306 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(Audio555306.PROGRESS_DIALOG_ID);
      this.audio.trackInfoTask = null;
      this.audio.pendingItem = null;
      this.audio.trackInfoTitle = this.item.title;
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.trackInfoScrollY = 0;
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(Audio555306.INFO_DIALOG_ID);
   }
}
