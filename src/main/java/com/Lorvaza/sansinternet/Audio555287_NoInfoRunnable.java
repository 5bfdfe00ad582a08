package com.Lorvaza.sansinternet;

import android.widget.Toast;

final class Audio555287_NoInfoRunnable implements Runnable {
    final Audio555287 activity;

    Audio555287_NoInfoRunnable(Audio555287 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // The dialog is removed first so the toast is not covered by it.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
