package com.calralix.ins;

/**
 * Shows dialog 2 without fetched details after dismissing dialog 3. The scroll is reset so the
 * dialog opens at the top.
 */
final class Audio567591_ShowInfoRunnable implements Runnable {
	final Audio567591 audio;
	final AudioItem item;

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		// Here the pending item is cleared before the fields are filled, unlike the details
		// listener, which clears it after.
		audio.pendingItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		// The dialog shows item title and description only, with the other fields blank.
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	Audio567591_ShowInfoRunnable(Audio567591 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
}
