/*
 * Clears the outer object's pending task and item, fills track info from the item's title and
 * description with the other fields blank, resets the scroll, then swaps dialog 3 for dialog 2.
 */
package com.calralix.ins;

final class Audio515069_ShowInfoRunnable implements Runnable {
  final Audio515069 outer;
  final AudioItem item;

  Audio515069_ShowInfoRunnable(Audio515069 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    outer.pendingTask = null;
    outer.pendingItem = null;
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;

    outer.trackInfoScrollY = 0;

    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
