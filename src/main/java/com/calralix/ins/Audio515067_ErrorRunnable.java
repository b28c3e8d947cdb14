package com.calralix.ins;

import android.widget.Toast;

final class Audio515067_ErrorRunnable implements Runnable {
  final Audio515067 outer;

  Audio515067_ErrorRunnable(Audio515067 audio) {
    this.outer = audio;
  }

  @Override
  public final void run() {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
