package com.calralix.ins;

	final class Audio515075$18 implements Runnable {
		final Audio515075 owner;
		final AudioItem item;
		Audio515075$18(Audio515075 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}
		@Override
		public final void run() {
			owner.removeDialog(3);
			Audio515075.access$4500(owner);
			// This runs before the fields are filled in, which is the opposite order from
			// Audio515075$17.
			Audio515075.access$4700(owner);
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			Audio515075.access$4300(owner);
			owner.showingTrackInfo = true;
			owner.showDialog(2);
		}
	}
