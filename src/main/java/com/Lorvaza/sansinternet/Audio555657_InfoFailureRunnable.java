package com.Lorvaza.sansinternet;

/**
 * Shows track info built only from the item's own title and description, with every looked-up
 * field blank.
 */
final class Audio555657_InfoFailureRunnable implements Runnable {

		final Audio555657 this$0;
		final AudioItem val$item;

		Audio555657_InfoFailureRunnable(Audio555657 holder, AudioItem item)
		{
			this$0 = holder;
			val$item = item;
		}

		@Override
		public final void run()
		{
			this$0.removeDialog(3);
			this$0.trackInfoTitle = val$item.title;
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
			this$0.trackInfoShoutcast = "";
			this$0.trackInfoDescription = val$item.description;
			this$0.trackInfoScrollY = 0;
			this$0.showingTrackInfo = true;
			this$0.showDialog(2);
		}
	}
