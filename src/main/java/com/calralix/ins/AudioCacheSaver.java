package com.calralix.ins;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the cache map published under FILENAME (see {@link AudioCacheService#getCacheMap}) to
 * that app file, then broadcasts SAVED or ERROR with FILENAME. Runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of the cache file services while they run in the foreground. */
    static Notification notification(Context context) {
        // The saver and the updater share this notification on the "audio_cache" channel.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before onHandleIntent runs on the worker. The
        // service is therefore in the foreground for the whole write.
        startForeground(R.id.audio_cache_notification, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(file);
            // A file with no published map is reported as ERROR and not written. Its saved
            // contents are never replaced by an empty map.
            if (map != null) {
                map.write(this, file);
                result = "SAVED";
            }
        } catch (Exception e) {
            // reported as ERROR
        }
        Intent done = new Intent("com.calralix.ins.AudioCacheSaver.broadcast." + result);
        // Only FILENAME is sent back. The loader and the updater return every extra.
        done.putExtra(AudioCacheService.EXTRA_FILENAME, file);
        LocalBroadcastManager.getInstance(this).sendBroadcast(done);
    }
}
