/*
 * Dismisses dialog 3 of the outer Audio515069 and shows a long toast saying track info is
 * unavailable.
 */
package com.calralix.ins;

import android.widget.Toast;

final class Audio515069_ErrorRunnable implements Runnable {
  final Audio515069 outer;

  Audio515069_ErrorRunnable(Audio515069 outer) {
    this.outer = outer;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
