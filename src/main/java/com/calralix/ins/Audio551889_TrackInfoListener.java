/*
 * Copies received track metadata, with the item's title and description, into the audio object's
 * track-info fields, clears the running task and pending item, and then replaces dialog 3 with
 * dialog 2.
 */
package com.calralix.ins;

final class Audio551889_TrackInfoListener implements TrackInfoListener {
	
	final Audio551889 audio;
	final AudioItem item;
	
	Audio551889_TrackInfoListener(Audio551889 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo metadata) {
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.title;
		// When metadata is null, artist, album and year become empty strings rather than null.
		if (metadata != null) {
			audio.trackInfoArtist = metadata.artist;
			audio.trackInfoAlbum = metadata.album;
			audio.trackInfoYear = metadata.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingTrackItem = null;
		audio.showDialog(2);
	}
}
