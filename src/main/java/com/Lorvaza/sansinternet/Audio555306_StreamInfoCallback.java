/*
 * Receives the outcome of a stream metadata lookup for one item: a finished download hands the
 * item and metadata to showTrackInfo on the Audio555306 activity, while an error at most records
 * the item's uri.
 */
package com.Lorvaza.sansinternet;

final class Audio555306_StreamInfoCallback implements ItemLookupTask.DownloadListener {
   final Audio555306 audio;
   final AudioItem item;

   Audio555306_StreamInfoCallback(Audio555306 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onDownloadComplete(StreamMetadata result) {
      this.audio.showTrackInfo(this.item, result);
   }

   @Override
   public final void onDownloadError(String html, int reason) {
      // Only reasons -3 and -1 keep the stream's uri in lastBadStreamUri. Other codes are ignored.
      switch(reason) {
      case -3:
      case -1:
         this.audio.lastBadStreamUri = this.item.uri;
      // Cases -3 and -1 fall through into this empty default, so nothing follows the assignment.
      default:
      }
   }
}
