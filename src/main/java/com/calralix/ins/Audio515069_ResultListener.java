package com.calralix.ins;

final class Audio515069_ResultListener implements IcyLookupTask.ResultListener {
  final Audio515069 outer;
  final AudioItem item;

  Audio515069_ResultListener(Audio515069 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onResult(StreamStats info) { outer.showTrackInfo(item, info); }
  @Override
  public final void onError(String uri, int code) {
    // Only HTTP_ERROR and NOT_STATUS_PAGE keep the stream's address for later use. Other errors are
    // ignored.
    if (code == IcyLookupTask.HTTP_ERROR || code == IcyLookupTask.NOT_STATUS_PAGE)
      outer.lastBadHtml = uri;
  }
}
