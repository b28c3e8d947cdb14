/*
 * Turns a finished track info lookup into the activity's track info fields, then removes dialog 3
 * and shows dialog 2. The title and description always come from the item, while artist, album and
 * year come from the lookup.
 */
package com.calralix.ins;

/* package */final class TrackInfoLoadedListener implements TrackInfoListener {

    final Audio515078 activity;
    final AudioItem item;

    TrackInfoLoadedListener(final Audio515078 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;
        // A null lookup result still opens the dialog, with artist, album and year left blank and
        // only the item's own title and description filled.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingTrackItem = null;
        activity.showDialog(2);
    }

}
