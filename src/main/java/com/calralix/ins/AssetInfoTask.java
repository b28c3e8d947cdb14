package com.calralix.ins;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/** Reads the tags (artist, album, year) of an asset file. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected Runnable doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor afd = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        TrackInfo info = null;
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            info = readTags(retriever);
        } catch (RuntimeException e) {
            // not a file the retriever can read: no tags
        } finally {
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // nothing more is read from it
            }
        }
        return deliver(listener, info);
    }
}
