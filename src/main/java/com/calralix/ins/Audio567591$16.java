package com.calralix.ins;

final class Audio567591$16 implements IcyLookupTask.ResultListener {
	final Audio567591 this$0;
	final AudioItem val$item;

	@Override
	public final void onResult(StreamStats trackinfo) {
		this$0.fetchTrackInfo(val$item, trackinfo);
	}

	@Override
	public final void onError(String s, int i) {
		// Only error codes -3 and -1 keep the returned string; other codes are ignored.
		if (i == -3 || i == -1)
			this$0.lastBadHtml = s;
	}

	Audio567591$16(Audio567591 audio567591, AudioItem audioitem) {
		this$0 = audio567591;
		val$item = audioitem;
	}
}
