/*
 * Closes dialog 3, clears the pending lookup on the owner, fills the track info fields from the
 * item's title and description with the other fields set to empty strings, then shows dialog 2.
 */
package com.calralix.ins;

final class ClearTrackInfoRunnable implements Runnable {
	final Audio515070 owner;
	final AudioItem item;
	
	ClearTrackInfoRunnable(Audio515070 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.infoTask = null;
		this.owner.pendingItem = null;
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist ="";
		this.owner.trackInfoAlbum ="";
		this.owner.trackInfoYear ="";
		this.owner.trackInfoShoutcast ="";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
