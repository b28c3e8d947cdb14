package com.calralix.ins;

final class Audio551889$17 implements TrackInfoListener {
	
	final Audio551889 audio;
	final AudioItem item;
	
	Audio551889$17(Audio551889 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo metadata) {
		// Dialog 3 is dismissed before dialog 2 is shown with the fetched details. A null metadata
		// result fills artist, album and year with empty strings instead.
		audio.removeDialog(3);
		Audio551889.access$4500(audio);
		audio.trackInfoTitle = item.title;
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
		Audio551889.access$4300(audio);
		audio.showingTrackInfo = true;
		Audio551889.access$4700(audio);
		audio.showDialog(2);
	}
}
