/*
 * When track info arrives, closes dialog 3, takes the title and description from the item and the
 * artist, album and year from the result, and resets the scroll before showing dialog 2.
 */
package com.calralix.ins;

final class TrackInfoReadyListener implements TrackInfoListener {
	final Audio515070 owner;
	final AudioItem item;
	
	TrackInfoReadyListener(Audio515070 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		this.owner.infoTask = null;
		this.owner.trackInfoTitle = this.item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings
		// rather than null.
		if (trackInfo != null) {
			this.owner.trackInfoArtist    = trackInfo.artist;
			this.owner.trackInfoAlbum     = trackInfo.album;
			this.owner.trackInfoYear      = trackInfo.year;
		} else {
			this.owner.trackInfoArtist    ="";
			this.owner.trackInfoAlbum     ="";
			this.owner.trackInfoYear      ="";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		// pendingItem is cleared only after all fields are set.
		this.owner.pendingItem = null;
		this.owner.showDialog(2);
	}
}
