/*
 * Runnable that removes dialog 3 from the activity and shows a long toast saying that track info
 * could not be fetched.
 */
package com.Lorvaza.sansinternet;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final Audio555628 activity;

    TrackInfoFailedRunnable(final Audio555628 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() 
    {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
