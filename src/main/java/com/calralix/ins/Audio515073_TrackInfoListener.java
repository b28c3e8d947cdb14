/*
 * Track-info callback tied to one AudioItem: it removes the progress dialog, clears the task,
 * fills the dialog fields from the item's title and description plus the returned artist, album
 * and year, and then shows the track-info dialog.
 */
package com.calralix.ins;

final class Audio515073_TrackInfoListener implements TrackInfoListener
{
	final Audio515073 audio;
	final AudioItem item;
	Audio515073_TrackInfoListener(Audio515073 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		this.audio.removeDialog(Audio515073.DIALOG_TRACK_INFO_PROGRESS);
		this.audio.trackInfoTask = null;
		this.audio.trackInfoTitle = this.item.title;
		// A null result blanks artist, album and year, so values from a previous track are not
		// shown.
		if(info != null)
		{
			this.audio.trackInfoArtist = info.artist;
			this.audio.trackInfoAlbum = info.album;
			this.audio.trackInfoYear = info.year;
		}
		else
		{
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.trackInfoScrollY = 0;
		// Fields and the flag are set before showDialog so the dialog reads current values.
		this.audio.showingTrackInfo = true;
		this.audio.pendingTrack = null;
		this.audio.showDialog(Audio515073.DIALOG_TRACK_INFO);
	}
}
