/*
 * A Runnable that fills the activity's track info fields from the item alone, blanking artist,
 * album, year and shoutcast. It clears the pending task and item, resets the scroll position to
 * zero, and replaces dialog 3 with dialog 2.
 */
package com.calralix.ins;

/** Shows the track info dialog with only the current item's title and description */
/* package */ final class TrackInfoFallback implements Runnable {
    final AudioItem item;
    final Audio515078 activity;

    TrackInfoFallback(final Audio515078 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.pendingTrackItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

}
