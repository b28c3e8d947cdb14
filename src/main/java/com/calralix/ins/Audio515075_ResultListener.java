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
			owner.loadTrackInfo(item, trackInfo);
		}
	
		@Override
		public final void onError(String html, int status) {
			// Only statuses -3 and -1 record the HTML. Other statuses leave the last stored page
			// unchanged.
			if (status == -3 || status == -1)
				owner.lastBadHtml = html;
		}
	}
