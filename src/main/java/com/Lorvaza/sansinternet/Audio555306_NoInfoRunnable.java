package com.Lorvaza.sansinternet;

import android.widget.Toast;

final class Audio555306_NoInfoRunnable implements Runnable {
   final Audio555306 audio;

   Audio555306_NoInfoRunnable(Audio555306 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(Audio555306.PROGRESS_DIALOG_ID);
      // The progress dialog is removed first, and no track info dialog is shown.
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
