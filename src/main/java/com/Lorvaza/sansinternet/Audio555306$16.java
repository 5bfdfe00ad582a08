package com.Lorvaza.sansinternet;

/**
 * Each instance is bound to one item, and every callback is forwarded with that item.
 */
final class Audio555306$16 implements MetadataFetchTask.DownloadListener {
   final Audio555306 audio;
   final AudioItem item;

   Audio555306$16(Audio555306 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackLoaded(DownloadResult result) {
      Audio555306.access$3300(this.audio, this.item, result);
   }

   @Override
   public final void onPathError(String html, int reason) {
      // Only reasons -3 and -1 keep the html in lastBadHtml. Other codes are ignored.
      switch(reason) {
      case -3:
      case -1:
         this.audio.lastBadHtml = html;
      default:
      }
   }
}
