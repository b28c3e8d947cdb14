/*
 * Callback for an IcyLookupTask tied to one AudioItem. A result goes to the outer Audio515067's
 * showTrackInfo for that item, and some errors record the failing URI.
 */
package com.calralix.ins;

final class Audio515067_ResultListener implements IcyLookupTask.ResultListener {
  final Audio515067 outer;
  final AudioItem item;

  Audio515067_ResultListener(Audio515067 audio, AudioItem audioItem) {
    this.outer = audio;
    this.item = audioItem;
  }

  @Override
  public final void onResult(StreamStats trackInfo) {
    this.outer.showTrackInfo(this.item, trackInfo);
  }

  @Override
  public final void onError(String uri, int code) {
    // Only HTTP_ERROR and NOT_STATUS_PAGE store the URI in lastBadHtml; other codes are ignored.
    if ((code == IcyLookupTask.HTTP_ERROR) || (code == IcyLookupTask.NOT_STATUS_PAGE))
      this.outer.lastBadHtml = uri;
  }
}
