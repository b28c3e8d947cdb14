package com.calralix.ins;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Reads the app file FILENAME into a new map, publishes it with
 * {@link AudioCacheService#putCacheMap}, then broadcasts LOADED; or FILE_NOT_FOUND or ERROR.
 * FILENAME and MERGE_AND_DELETE are sent back.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "FILE_NOT_FOUND";
        // A missing file is not an error. It is reported as FILE_NOT_FOUND, and no map is
        // published.
        if (getFileStreamPath(file).exists()) {
            try {
                // Bad JSON, a missing field or an unknown status name all end up as ERROR.
                AudioCacheService.putCacheMap(file, AudioCacheMap.read(this, file));
                result = "LOADED";
            } catch (Exception e) {
                result = "ERROR";
            }
        }
        Intent done = new Intent("com.calralix.ins.AudioCacheLoader.broadcast." + result);
        // All request extras are copied back, so receivers get FILENAME and MERGE_AND_DELETE.
        done.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
