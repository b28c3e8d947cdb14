/*
 * Removes dialog 3 from the stored audio object, then shows the unable_to_get_track_info string as
 * a long toast.
 */
package com.calralix.ins;

import android.widget.Toast;

final class Audio551889_ErrorRunnable implements Runnable {
	
	final Audio551889 audio;
	
	Audio551889_ErrorRunnable(Audio551889 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG)
				.show();
	}
}
