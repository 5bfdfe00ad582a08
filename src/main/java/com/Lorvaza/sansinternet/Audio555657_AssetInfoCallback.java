/*
 * Handles the answer to a track-info lookup for one item: removes the progress dialog, fills the
 * activity's track-info fields and opens the track info dialog. Title and description always come
 * from the item.
 */
package com.Lorvaza.sansinternet;

	final class Audio555657_AssetInfoCallback implements InfoCallback {

		final Audio555657 activity;
		final AudioItem item;

		Audio555657_AssetInfoCallback(Audio555657 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(final TrackInfo currentTrackInfo)
		{
			activity.removeDialog(Audio555657.TRACK_INFO_PROGRESS_DIALOG);
			activity.trackInfoTitle = item.title;
			if(currentTrackInfo != null)
			{
				activity.trackInfoArtist = currentTrackInfo.artist;
				activity.trackInfoAlbum = currentTrackInfo.album;
				activity.trackInfoYear = currentTrackInfo.year;
			} else
			{
				// A null result blanks these fields, so values from an earlier lookup are not
				// kept.
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";
			}
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			activity.trackInfoScrollY = 0;
			activity.showingTrackInfo = true;
			activity.showDialog(Audio555657.TRACK_INFO_DIALOG);
		}
	}
