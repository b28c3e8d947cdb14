/*
 * Fills the audio object's track-info fields from the item alone, with empty artist, album, year
 * and shoutcast text and scroll reset to zero, then replaces dialog 3 with dialog 2.
 */
package com.calralix.ins;

final class Audio551889_ShowInfoRunnable implements Runnable {
	
	final Audio551889 audio;
	final AudioItem item;
	
	Audio551889_ShowInfoRunnable(Audio551889 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.pendingTrackItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		// The flag is set before showDialog(2), so it is already true when the dialog is shown.
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
