package com.calralix.ins;

final class Audio515080$16 implements IcyLookupTask.ResultListener {
	final Audio515080 owner;
	final AudioItem item;

	Audio515080$16(Audio515080 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(StreamStats info) {
		owner.fetchTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int resId) {
		// Only these two codes keep the returned HTML on the owner; other failures are ignored.
		if (resId == -3
				|| resId == -1) {
			owner.lastHtml = html;
		}
	}
}
