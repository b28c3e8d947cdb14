/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.calralix.ins;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio515070 owner;
	
	TrackInfoErrorRunnable(Audio515070 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
