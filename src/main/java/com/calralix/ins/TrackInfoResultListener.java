package com.calralix.ins;

final class TrackInfoResultListener implements IcyLookupTask.ResultListener {
	final Audio515070 owner;
	final AudioItem item;
	
	TrackInfoResultListener(Audio515070 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(final StreamStats trackInfo) {
		this.owner.showTrackInfo(item, trackInfo);
	}
	
	@Override
	public final void onError(String uri, int code) {
		// Only HTTP_ERROR and NOT_STATUS_PAGE keep the stream's address; any other code is ignored.
		if (code == IcyLookupTask.HTTP_ERROR || code == IcyLookupTask.NOT_STATUS_PAGE) {
			// Keep the address for these two codes.
			this.owner.lastBadHtml = uri;
		}
	}
}
