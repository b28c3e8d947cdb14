/*
 * Lookup callback tied to one AudioItem: a result is shown through showTrackInfo with that item,
 * while an error only records the URI in lastBadHtml, and only for two codes.
 */
package com.calralix.ins;

final class Audio515073_ResultListener implements IcyLookupTask.ResultListener
{
	final Audio515073 audio;
	final AudioItem item;
	Audio515073_ResultListener(Audio515073 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onResult(StreamStats track)
	{
		this.audio.showTrackInfo(this.item, track);
	}
	@Override
	public final void onError(String uri, int code)
	{
		/* Only these two result codes keep the stream's address. */
		if((code == IcyLookupTask.HTTP_ERROR) || (code == IcyLookupTask.NOT_STATUS_PAGE))
			this.audio.lastBadHtml = uri;
	}
}
