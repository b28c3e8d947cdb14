package com.calralix.ins;

final class Audio551889_ResultListener implements IcyLookupTask.ResultListener {
	
	final Audio551889 audio;
	final AudioItem item;
	
	Audio551889_ResultListener(Audio551889 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(StreamStats trackInfo) {
		// Uses the item captured at construction, not any item selected after the lookup began.
		audio.showTrackInfo(item, trackInfo);
	}
	
	@Override
	public final void onError(String uri, int code) {
		// Only HTTP_ERROR and NOT_STATUS_PAGE keep the stream's address in lastBadHtml; other codes are ignored.
		if (code == IcyLookupTask.HTTP_ERROR ||
				code == IcyLookupTask.NOT_STATUS_PAGE) {
			audio.lastBadHtml = uri;
		}
	}
}
