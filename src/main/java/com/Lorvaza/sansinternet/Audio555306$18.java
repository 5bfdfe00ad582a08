package com.Lorvaza.sansinternet;

final class Audio555306$18 implements Runnable {
   final Audio555306 audio;
   final AudioItem item;

   Audio555306$18(Audio555306 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   /**
    * This is the same sequence as the info callback, with no info available. Only title and
    * description are filled from the item, and the other fields are empty.
    */
   @Override
   public final void run() {
      this.audio.removeDialog(3);
      Audio555306.access$5300(this.audio);
      Audio555306.access$5500(this.audio);
      this.audio.trackInfoTitle = this.item.title;
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      Audio555306.access$5100(this.audio);
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }
}
