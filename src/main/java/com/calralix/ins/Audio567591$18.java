package com.calralix.ins;

final class Audio567591$18 implements Runnable {
	final Audio567591 this$0;
	final AudioItem val$item;

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.currentTask = null;
		// Here the pending item is cleared before the fields are filled, unlike the details
		// listener, which clears it after.
		this$0.pendingItem = null;
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.trackInfoScrollY = 0;
		// The dialog shows item title and description only, with the other fields blank.
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	Audio567591$18(Audio567591 audio567591, AudioItem audioitem) {
		this$0 = audio567591;
		val$item = audioitem;
	}
}
