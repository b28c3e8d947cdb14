/*
 * Listener that receives a TrackInfo lookup result for one AudioItem and fills the outer
 * Audio515067's track info fields. The title and description come from the item, while artist,
 * album and year come from the result. It then clears the task and pending item, removes dialog 3
 * and shows dialog 2.
 */
package com.calralix.ins;

final class Audio515067_TrackInfoListener implements TrackInfoListener {
  final Audio515067 outer;
  final AudioItem item;

  Audio515067_TrackInfoListener(Audio515067 audio, AudioItem audioItem) {
    this.outer = audio;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.outer.removeDialog(3);
    this.outer.trackInfoTask = null;
    this.outer.trackInfoTitle = this.item.title;
    // A null result leaves artist, album and year as empty strings, so values from an earlier item
    // are not shown.
    if (trackInfo != null) {
      this.outer.trackInfoArtist = trackInfo.artist;
      this.outer.trackInfoAlbum = trackInfo.album;
      this.outer.trackInfoYear = trackInfo.year;
    } else {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    // This path never supplies a shoutcast value, so the field is always blank here.
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.trackInfoScrollY = 0;
    // Set before showDialog, so the dialog opens with the fields just filled.
    this.outer.showingTrackInfo = true;
    this.outer.pendingItem = null;
    this.outer.showDialog(2);
  }
}
