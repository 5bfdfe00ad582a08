/*
 * Closes the track-info progress dialog, then shows a long toast that the track info could not be
 * got; no info dialog opens.
 */
package com.Lorvaza.sansinternet;

import android.widget.Toast;

final class Audio555641_NoInfoRunnable implements Runnable {
    final Audio555641 activity;
    
    Audio555641_NoInfoRunnable(Audio555641 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(Audio555641.TRACK_INFO_PROGRESS_DIALOG);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
