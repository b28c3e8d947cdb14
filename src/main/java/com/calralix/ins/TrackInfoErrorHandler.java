/*
 * A Runnable that removes the activity's dialog 3 and shows a long toast saying the track info
 * could not be fetched.
 */
package com.calralix.ins;

import android.widget.Toast;

/* package */final class TrackInfoErrorHandler implements Runnable {
    final Audio515078 activity;

    TrackInfoErrorHandler(final Audio515078 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

}
