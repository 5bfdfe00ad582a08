package com.Lorvaza.sansinternet;

	/**
	 * Receives the metadata lookup result for one item.
	 */
	final class Audio555657_StreamInfoCallback implements com.Lorvaza.sansinternet.ItemLookupTask.DownloadListener {

		final Audio555657 this$0;
		final AudioItem val$item;

		Audio555657_StreamInfoCallback(Audio555657 holder, AudioItem item)
		{
			this$0 = holder;
			val$item = item;
		}

		@Override
		public final void onDownloadComplete(StreamMetadata metadata)
		{
			this$0.showTrackInfo(val$item, metadata);
		}

		@Override
		public final void onDownloadError(String rawResponseContent, int exceptionThrown)
		{
			//Only these two codes (the host answered badly) mark the stream as giving no metadata.
			switch(exceptionThrown)
			{
				case -3:
				case -1:
					// Only the last such stream is kept. Other codes leave the previous value
					// unchanged.
					this$0.lastBadHtml = val$item.uri;
					break;

				case -4:
				case -9:
				case -6:
				case -7:
				case -8:
				case -2:
				case -5:
				default:
					break;

			}
		}
	}
