/*
 * Handles only the set-downloaded action. It uses the map published for the named file, or else
 * reads that file from disk, or else starts an empty map. It then marks the key downloaded at the
 * given path and writes the file.
 */
package com.calralix.ins;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Records a finished download (KEY, PATH) in another cache file, AUDIO_CACHE_FILENAME, in memory
 * or on disk, saves that file, then broadcasts SAVED or ERROR with all the request's extras.
 * Runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!AudioCacheService.UPDATE_ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
        final String file = intent.getStringExtra("com.calralix.ins.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.calralix.ins.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(file);
            if (map == null) {
                // A map read or made here is only written back; it is not passed to putCacheMap.
                map = (getFileStreamPath(file).exists() ? AudioCacheMap.read(this, file) : new AudioCacheMap(null));
            }
            map.setDownloaded(key, true);
            map.setPath(key, intent.getStringExtra("com.calralix.ins.extra.PATH"));
            // setState also calls the map's status listener, which is unset on a map read or made
            // here.
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            map.write(this, file);
        } catch (Exception e) {
            result = "ERROR";
        }
        Intent done = new Intent("com.calralix.ins.AudioCacheUpdater.broadcast." + result);
        // Every request extra is copied, so a receiver can match the reply to its KEY and PATH.
        done.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
