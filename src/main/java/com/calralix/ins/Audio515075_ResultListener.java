package com.calralix.ins;

	final class Audio515075_ResultListener implements IcyLookupTask.ResultListener {
		final Audio515075 owner;
		final AudioItem item;
		Audio515075_ResultListener(Audio515075 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}
		
		@Override
		public final void onResult(StreamStats trackInfo) {
			owner.showTrackInfo(item, trackInfo);
		}
	
		@Override
		public final void onError(String uri, int code) {
			// Only HTTP_ERROR and NOT_STATUS_PAGE record the address. Other codes leave the last stored one
			// unchanged.
			if (code == IcyLookupTask.HTTP_ERROR || code == IcyLookupTask.NOT_STATUS_PAGE)
				owner.lastBadHtml = uri;
		}
	}
