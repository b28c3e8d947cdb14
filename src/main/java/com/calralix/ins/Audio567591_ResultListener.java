package com.calralix.ins;

/**
 * Passes a stream stats result to showTrackInfo for this item. An error only records the address
 * and changes no dialog.
 */
final class Audio567591_ResultListener implements IcyLookupTask.ResultListener {
	final Audio567591 audio;
	final AudioItem item;

	@Override
	public final void onResult(StreamStats info) {
		audio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String uri, int code) {
		// Only HTTP_ERROR and NOT_STATUS_PAGE keep the stream's address; other codes are ignored.
		if (code == IcyLookupTask.HTTP_ERROR || code == IcyLookupTask.NOT_STATUS_PAGE)
			audio.lastBadHtml = uri;
	}

	Audio567591_ResultListener(Audio567591 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
}
