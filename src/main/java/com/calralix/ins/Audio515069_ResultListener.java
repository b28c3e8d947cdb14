package com.calralix.ins;

final class Audio515069_ResultListener implements IcyLookupTask.ResultListener {
  final Audio515069 outer;
  final AudioItem item;

  Audio515069_ResultListener(Audio515069 outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onResult(StreamStats info) { outer.startTrackInfoLoad(item, info); }
  @Override
  public final void onError(String message, int error) {
    // Only errors -3 and -1 keep the message, as page HTML, for later use. Other errors are
    // ignored.
    if (error == -3 || error == -1)
      outer.lastBadHtml = message;
  }
}
