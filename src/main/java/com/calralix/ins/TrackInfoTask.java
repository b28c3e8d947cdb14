package com.calralix.ins;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the track-info lookups: the work runs off the main thread and returns the call that
 * hands its answer to the listener, which runs on the main thread.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Runnable> {

    /**
     * Runs on the main thread, so the listener is always called there.
     */
    @Override
    protected void onPostExecute(Runnable delivery) {
        // doInBackground must never return null; subclasses return deliver(...) even when there
        // are no tags.
        delivery.run();
    }

    /** The tags of the retriever's source, or null when it has none. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Null only when all three tags are missing, so a non-null result carries at least one.
        return (info.artist == null && info.album == null && info.year == null) ? null : info;
    }

    /**
     * Errors from release are swallowed so a call from finally cannot replace the task's result.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // already released
        }
    }

    static Runnable deliver(final TrackInfoListener listener, final TrackInfo info) {
        return new Runnable() {
            @Override
            public void run() {
                listener.onTrackInfo(info);
            }
        };
    }
}
