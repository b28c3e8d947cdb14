package com.calralix.ins;

/* package */final class TrackInfoLoadedListener implements TrackInfoListener {

    final Audio515078 activity;
    final AudioItem item;

    TrackInfoLoadedListener(final Audio515078 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Fills the activity's track info fields and shows dialog 2; a null trackInfo leaves artist,
     * album and year empty rather than null.
     */
    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);
        activity.clearTrackInfoDialog();
        activity.trackInfoTitle = item.title;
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
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showTrackInfoPanel();
        activity.showDialog(2);
    }

}
