/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying track info could not be
 * obtained.
 */
package com.calralix.ins;

import android.widget.Toast;

	final class Audio515075_ErrorRunnable implements Runnable {
		final Audio515075 owner;
		Audio515075_ErrorRunnable(Audio515075 owner) {
			this.owner = owner;
		}
		@Override
		public final void run() {
			owner.removeDialog(3);
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
