/*
 * Shows dialog 2 with only the item's title and description, after removing dialog 3 and clearing
 * the fetching state and pending item.
 */
package com.calralix.ins;

final class Audio515080_ShowInfoRunnable implements Runnable {
	final Audio515080 owner;
	final AudioItem item;

	Audio515080_ShowInfoRunnable(Audio515080 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.dismissFetchingState();
		owner.clearPendingItem();
		owner.trackInfoTitle = item.title;
		// These are blanked so values from an earlier lookup do not carry over.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
