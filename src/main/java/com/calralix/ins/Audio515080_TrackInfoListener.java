/*
 * Takes a track-info lookup result for one item, copies it into the owner's track-info fields and
 * switches from dialog 3 to dialog 2.
 */
package com.calralix.ins;

final class Audio515080_TrackInfoListener implements TrackInfoListener {
	final Audio515080 owner;
	final AudioItem item;

	Audio515080_TrackInfoListener(Audio515080 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.dismissFetchingState();
		owner.trackInfoTitle = item.title;
		// A null result blanks artist, album and year so earlier values do not remain; title and
		// description come from the item either way.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		// Runs after the scroll reset, unlike the no-result runnable, which clears it before filling
		// in the fields.
		owner.clearPendingItem();
		owner.showDialog(2);
	}
}
