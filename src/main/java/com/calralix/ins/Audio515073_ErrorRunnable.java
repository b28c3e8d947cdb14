/*
 * Runnable that removes Audio515073's track-info progress dialog and shows a long toast saying
 * track info could not be fetched.
 */
package com.calralix.ins;

final class Audio515073_ErrorRunnable implements Runnable
{
	final Audio515073 audio;
	Audio515073_ErrorRunnable(Audio515073 audio)
	{
		this.audio = audio;
	}
	@Override
	public final void run()
	{
		this.audio.removeDialog(Audio515073.DIALOG_TRACK_INFO_PROGRESS);
		android.widget.Toast.makeText(this.audio, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
	}
}
