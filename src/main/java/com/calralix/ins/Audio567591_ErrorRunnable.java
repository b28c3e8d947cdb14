/*
 * Closes dialog 3 on the activity and shows a long toast saying the track info could not be
 * fetched.
 */
package com.calralix.ins;

import android.widget.Toast;

final class Audio567591_ErrorRunnable implements Runnable {
    final Audio567591 audio;

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio567591_ErrorRunnable(Audio567591 audio) {
        this.audio = audio;
    }
}
