/*
 * Runnable that shows track info for one AudioItem using only the item's title and description. It
 * removes dialog 3, clears the pending lookup state and shows dialog 2.
 */
package com.calralix.ins;

final class Audio515067_ShowInfoRunnable implements Runnable {
  final Audio515067 outer;
  final AudioItem item;

  Audio515067_ShowInfoRunnable(Audio515067 audio, AudioItem audioItem) {
    this.outer = audio;
    this.item = audioItem;
  }

  @Override
  public final void run() {
    this.outer.removeDialog(3);
    // Clearing the task and pending item marks that no lookup is in progress.
    this.outer.trackInfoTask = null;
    this.outer.pendingItem = null;
    this.outer.trackInfoTitle = this.item.title;
    // Artist, album, year and shoutcast fields are blanked so no values from an earlier item
    // remain.
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.trackInfoScrollY = 0;
    // The flag and fields are set before showDialog, so the dialog reads current values.
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
