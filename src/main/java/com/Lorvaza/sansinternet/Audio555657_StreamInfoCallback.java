package com.Lorvaza.sansinternet;

	/**
	 * Receives the metadata lookup result for one item.
	 */
	final class Audio555657_StreamInfoCallback implements ItemLookupTask.DownloadListener {

		final Audio555657 activity;
		final AudioItem item;

		Audio555657_StreamInfoCallback(Audio555657 activity, AudioItem item)
		{
			this.activity = activity;
			this.item = item;
		}

		@Override
		public final void onDownloadComplete(StreamMetadata metadata)
		{
			activity.showTrackInfo(item, metadata);
		}

		@Override
		public final void onDownloadError(String data, int status)
		{
			//Only these two codes (the host answered badly) mark the stream as giving no metadata.
			switch(status)
			{
				case -3:
				case -1:
					// Only the last such stream is kept. Other codes leave the previous value
					// unchanged.
					activity.lastBadStreamUri = item.uri;
					break;

				default:
					break;

			}
		}
	}
