/*
 * Shows the track info dialog without lookup data: it removes the progress dialog and fills the
 * fields as the asset callback does for a null result, so only the item's title and description
 * are set.
 */
package com.Lorvaza.sansinternet;

final class Audio555657_InfoFailureRunnable implements Runnable {

		final Audio555657 activity;
		final AudioItem item;

		Audio555657_InfoFailureRunnable(Audio555657 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void run()
		{
			activity.removeDialog(Audio555657.TRACK_INFO_PROGRESS_DIALOG);
			activity.trackInfoTitle = item.title;
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.trackInfoScrollY = 0;
			activity.showingTrackInfo = true;
			activity.showDialog(Audio555657.TRACK_INFO_DIALOG);
		}
	}
