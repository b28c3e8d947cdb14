package com.calralix.ins;

final class Audio567591_ResultListener implements IcyLookupTask.ResultListener {
	final Audio567591 audio;
	final AudioItem item;

	@Override
	public final void onResult(StreamStats info) {
		audio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int code) {
		// Only error codes -3 and -1 keep the returned string; other codes are ignored.
		if (code == -3 || code == -1)
			audio.lastBadHtml = html;
	}

	Audio567591_ResultListener(Audio567591 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
}
