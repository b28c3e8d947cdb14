package com.calralix.ins;

	final class Audio515075_ShowInfoRunnable implements Runnable {
		final Audio515075 owner;
		final AudioItem item;
		Audio515075_ShowInfoRunnable(Audio515075 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}
		@Override
		public final void run() {
			owner.removeDialog(3);
			owner.resetBlink();
			// This runs before the fields are filled in, which is the opposite order from
			// Audio515075_TrackInfoListener.
			owner.syncPlaylistView();
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.refreshPlaybackUi();
			owner.showingTrackInfo = true;
			owner.showDialog(2);
		}
	}
