package com.calralix.ins;

/** Receives the tags a track-info task read, on the main thread; null when there are none. */
public interface TrackInfoListener {
    /**
     * Called with null when no tag was found or the source could not be read.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
