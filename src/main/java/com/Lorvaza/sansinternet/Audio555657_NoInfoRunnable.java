/*
 * Ends a track-info request that gave nothing: it closes the progress dialog and shows a long
 * toast that the info could not be got.
 */
package com.Lorvaza.sansinternet;

import android.widget.Toast;

	final class Audio555657_NoInfoRunnable implements Runnable {

		final Audio555657 activity;

		Audio555657_NoInfoRunnable(Audio555657 activity)
		{
			this.activity = activity;
		}

		@Override
		public final void run()
		{
			activity.removeDialog(Audio555657.TRACK_INFO_PROGRESS_DIALOG);
			// The progress dialog is removed before the message appears.
			Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
