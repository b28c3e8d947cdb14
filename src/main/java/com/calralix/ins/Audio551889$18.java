package com.calralix.ins;

/**
 * This shows the track dialog with only the item's own title and description, leaving every
 * fetched field empty.
 */
final class Audio551889$18 implements Runnable {
	
	final Audio551889 audio;
	final AudioItem item;
	
	Audio551889$18(Audio551889 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio551889.access$4500(audio);
		Audio551889.access$4700(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio551889.access$4300(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
