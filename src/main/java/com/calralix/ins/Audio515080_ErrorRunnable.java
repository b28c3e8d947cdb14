/*
 * Removes dialog 3 from the owner, then shows the unable_to_get_track_info string there as a long
 * toast.
 */
package com.calralix.ins;

import android.widget.Toast;

final class Audio515080_ErrorRunnable implements Runnable {
	final Audio515080 owner;

	Audio515080_ErrorRunnable(Audio515080 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(
				owner,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
