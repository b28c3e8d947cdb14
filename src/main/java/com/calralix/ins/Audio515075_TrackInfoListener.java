/*
 * Listener for track info: it clears dialog 3, copies the item's title and description and any
 * artist, album and year onto its owner, refreshes the UI, then opens dialog 2.
 */
package com.calralix.ins;

	final class Audio515075_TrackInfoListener implements TrackInfoListener {
		final Audio515075 owner;
		final AudioItem item;
		Audio515075_TrackInfoListener(Audio515075 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}
		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			owner.removeDialog(3);
			owner.resetBlink();
			owner.trackInfoTitle = item.title;
			// A null result sets artist, album and year to empty strings, so the owner's fields
			// are never left null.
			if (trackInfo != null) {
				owner.trackInfoArtist = trackInfo.artist;
				owner.trackInfoAlbum = trackInfo.album;
				owner.trackInfoYear = trackInfo.year;
			} else {
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.refreshPlaybackUi();
			owner.showingTrackInfo = true;
			owner.syncPlaylistView();
			owner.showDialog(2);
		}
	}
