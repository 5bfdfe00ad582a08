package com.Lorvaza.sansinternet;

import android.widget.Toast;

	final class Audio555657_NoInfoRunnable implements Runnable {

		final Audio555657 this$0;

		Audio555657_NoInfoRunnable(Audio555657 holder)
		{
			this$0 = holder;
		}

		@Override
		public final void run()
		{
			this$0.removeDialog(3);
			// 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the message appears.
			Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
		}
	}
