package com.calralix.ins;

final class Audio515080_ResultListener implements IcyLookupTask.ResultListener {
	final Audio515080 owner;
	final AudioItem item;

	Audio515080_ResultListener(Audio515080 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(StreamStats info) {
		// Shows info for the item captured at construction, even if another item was picked since.
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String uri, int code) {
		// Only these two codes keep the stream's address on the owner; other failures are ignored.
		if (code == IcyLookupTask.HTTP_ERROR
				|| code == IcyLookupTask.NOT_STATUS_PAGE) {
			owner.lastBadHtml = uri;
		}
	}
}
