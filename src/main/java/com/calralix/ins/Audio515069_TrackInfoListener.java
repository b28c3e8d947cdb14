package com.calralix.ins;

final class Audio515069_TrackInfoListener implements TrackInfoListener {
  final Audio515069 outer;
  final AudioItem item;

  Audio515069_TrackInfoListener(Audio515069 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo track) {
    // Closes dialog 3 before dialog 2 opens with the fetched details.
    outer.removeDialog(3);
    outer.pendingTask = null;

    outer.trackInfoTitle = item.title;
    //Assign the track properties to trackInfo{Artist, Album, Year}.
    if (track != null) {
      outer.trackInfoArtist = track.artist;
      outer.trackInfoAlbum = track.album;
      outer.trackInfoYear = track.year;
    }
    else {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    // The Shoutcast field is always cleared, since track metadata does not supply it.
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;

    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;

    outer.pendingItem = null;

    //Display a dialog with this track info.
    outer.showDialog(2);
  } // public final void onTrackInfo(TrackInfo track) {
}
