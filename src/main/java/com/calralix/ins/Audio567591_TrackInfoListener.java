/*
 * Receives the result of a track-info lookup for one item and copies it into the activity's
 * track-info fields, then marks the info as showing and opens dialog 2.
 */
package com.calralix.ins;

final class Audio567591_TrackInfoListener implements TrackInfoListener {
	final Audio567591 audio;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is closed and the task cleared first, then the fields are refilled.
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		// With null info the dialog still opens, showing only the item's title and description,
		// with blank artist, album and year.
		if (info != null) {
			audio.trackInfoTitle = item.title;
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			audio.trackInfoScrollY = 0;
		} else {
			audio.trackInfoTitle = item.title;
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			audio.trackInfoScrollY = 0;
		}
		audio.showingTrackInfo = true;
		audio.pendingItem = null;
		audio.showDialog(2);
	}

	Audio567591_TrackInfoListener(Audio567591 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
}
