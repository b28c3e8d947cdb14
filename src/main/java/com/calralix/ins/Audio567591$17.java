package com.calralix.ins;

final class Audio567591$17 implements TrackInfoListener {
	final Audio567591 this$0;
	final AudioItem val$item;

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 is closed and the task cleared first, then the fields are refilled.
		this$0.removeDialog(3);
		this$0.currentTask = null;
		if (trackinfo != null) {
			this$0.trackInfoTitle = val$item.title;
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
			// The shoutcast field is always cleared for this result.
			this$0.trackInfoShoutcast = "";
			this$0.trackInfoDescription = val$item.description;
			this$0.trackInfoScrollY = 0;
		} else {
			this$0.trackInfoTitle = val$item.title;
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
			this$0.trackInfoShoutcast = "";
			this$0.trackInfoDescription = val$item.description;
			this$0.trackInfoScrollY = 0;
		}
		this$0.showingTrackInfo = true;
		this$0.pendingItem = null;
		// Dialog 2 is shown only after the views are updated with the new values.
		this$0.showDialog(2);
	}

	Audio567591$17(Audio567591 audio567591, AudioItem audioitem) {
		this$0 = audio567591;
		val$item = audioitem;
	}
}
