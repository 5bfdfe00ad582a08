package com.Lorvaza.sansinternet;

	final class Audio555657_AssetInfoCallback implements com.Lorvaza.sansinternet.InfoCallback {

		final Audio555657 this$0;
		final AudioItem val$item;

		Audio555657_AssetInfoCallback(Audio555657 holder, AudioItem item)
		{
			this$0 = holder;
			val$item = item;
		}

		@Override
		public final void onTrackInfo(final TrackInfo currentTrackInfo)
		{
			// Any open dialog is cleared before the fields are filled, and the fields are filled
			// before the dialog is shown.
			this$0.removeDialog(3);
			this$0.trackInfoTitle = val$item.title;
			// With no track info the artist, album and year show as blank.
			if(currentTrackInfo != null)
			{
				this$0.trackInfoArtist = currentTrackInfo.artist;
				this$0.trackInfoAlbum = currentTrackInfo.album;
				this$0.trackInfoYear = currentTrackInfo.year;
			} else
			{
				this$0.trackInfoArtist = "";
				this$0.trackInfoAlbum = "";
				this$0.trackInfoYear = "";
			}
			this$0.trackInfoShoutcast = "";
			this$0.trackInfoDescription = val$item.description;
			this$0.trackInfoScrollY = 0;
			this$0.showingTrackInfo = true;
			this$0.showDialog(2);
		}
	}
