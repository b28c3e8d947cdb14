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
		audio.onTrackInfoReady(item, trackInfo);
	}
	
	@Override
	public final void onError(String error, int code) {
		// Only error codes -3 and -1 keep their error text in lastHtml; other codes are ignored.
		if (code == -3 || 
				code == -1) {
			audio.lastHtml = error;
		}
	}
}
