package com.calralix.ins;

import android.media.MediaMetadataRetriever;
import java.util.HashMap;

/** Reads the tags (artist, album, year) of a file at a URL. */
public class StreamInfoTask extends TrackInfoTask<String> {
    private final TrackInfoListener listener;

    public StreamInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected Runnable doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        TrackInfo info = null;
        try {
            // The overload with a headers map is the one for network URLs; the map is empty
            // because no headers are sent.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            info = readTags(retriever);
        } catch (RuntimeException e) {
            // unreachable or unreadable: no tags
        } finally {
            // In finally so the retriever is released when reading fails too.
            release(retriever);
        }
        return deliver(listener, info);
    }
}
