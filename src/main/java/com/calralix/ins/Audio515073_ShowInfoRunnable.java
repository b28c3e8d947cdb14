/*
 * Runnable that shows the track-info dialog from the item's own title and description alone; it
 * removes the progress dialog, clears the lookup task and pending track, blanks artist, album,
 * year and shoutcast, and scrolls back to the top.
 */
package com.calralix.ins;

final class Audio515073_ShowInfoRunnable implements Runnable
{
	final Audio515073 audio;
	final AudioItem item;
	Audio515073_ShowInfoRunnable(Audio515073 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void run()
	{
		this.audio.removeDialog(Audio515073.DIALOG_TRACK_INFO_PROGRESS);
		this.audio.trackInfoTask = null;
		// Cleared before the fields are set, unlike the lookup listener, which clears it after.
		this.audio.pendingTrack = null;
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(Audio515073.DIALOG_TRACK_INFO);
	}
}
