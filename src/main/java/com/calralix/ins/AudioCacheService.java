/*
 * Keeps the in-memory map of audio items for one selected cache file and runs downloads,
 * deletions, saves and loads as separate services, turning their local broadcasts back into map
 * state and into its own broadcasts under the AudioCache action names. Requests arrive as start
 * commands or as calls on the bound instance. downloadFile raises a counter and enters the
 * foreground; each counted result lowers the counter, and the last one saves the map if it changed
 * and leaves the foreground. Maps for each cache file sit in a static registry that outlives the
 * service, so saver and loader requests carry only a file name. onCreate must register the
 * receivers before any result can be handled.
 */
package com.calralix.ins;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A service that keeps the map of cached audio items for the current cache file,
 * downloads items through {@link FileDownloader} and saves and loads cache files
 * through {@link AudioCacheSaver} and {@link AudioCacheLoader}.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Static registry from cache file name to its map, shared by every instance of the service and
     * kept for the life of the process. It stays null until the first putCacheMap, so every reader
     * checks for null first.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Installed on every map that becomes current. Each status change stamps modifiedTime, which
     * keeps isModified true until a later save is confirmed. It then broadcasts the change and
     * forwards it to the external listener when one is set.
     */
    private AudioCacheApi.StatusListener mapStatusListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState status) {
            // Compared with savedTime in isModified. For example, a change stamped at 5000 after a
            // save confirmed at 4000 marks the map as needing another save.
            modifiedTime = System.currentTimeMillis();
            broadcastChange(key, status);
            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Reports the outcome of a deletion done by the map itself. Success becomes a DELETED
     * broadcast with the key and path; failure becomes an ERROR broadcast with a localized message
     * naming the path.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {

        @Override
        public final void onDeleteResult(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Starts as an empty map wired to mapListener, and onCreate attaches the status listener. The
     * map is replaced whenever another file is selected or merged in, so code holding an old
     * reference sees a map that is no longer current.
     */
    AudioCacheMap currentMap = new AudioCacheMap(mapListener);

    /**
     * Created and registered in onCreate and unregistered in onDestroy. The null checks there keep
     * each receiver registered at most once per instance.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * A receiver for file download and progress updates.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Handles the downloader's five actions as independent branches. Each branch needs a
         * non-empty source uri and accepts the event only when the intent names the current cache
         * file or the current map already tracks that uri. The one exception is the DOWNLOADED
         * hand-off to the updater for other cache files.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Name of the cache file the download was started for, since downloadFile stores
            // currentFilename in the request. It can differ from the current file when another
            // file was selected while the download ran.
            final String currentCache = intent.getStringExtra("com.calralix.ins.extra.AUDIO_CACHE_FILENAME");
            // False when the extra is missing, so such events count only for keys the current map
            // tracks.
            final boolean isCacheCurrent = (currentCache != null && currentCache.equals(currentFilename));

            if ("com.calralix.ins.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.calralix.ins.extra.FROM_URI");
                // The key is also put into the pending set. Because it is a set, a key already
                // added by downloadFile is not counted twice.
                if (fromUri != null && fromUri.length() > 0 && (isCacheCurrent || currentMap.isTracked(fromUri))) {
                    final String toPath = intent.getStringExtra("com.calralix.ins.extra.TO_PATH");
                    currentMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(fromUri);
                    final Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction(BROADCAST_DOWNLOADING);
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.calralix.ins.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.calralix.ins.extra.TO_PATH", toPath);
                    // Re-sent under this service's own action name with the same uri and target
                    // path, for clients that listen only to the AudioCache broadcasts.
                    broadcaster.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.calralix.ins.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.calralix.ins.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCacheCurrent || currentMap.isTracked(fromUri)) {
                        final String toPath = intent.getStringExtra("com.calralix.ins.extra.TO_PATH");
                        currentMap.setDownloaded(fromUri, true);
                        currentMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // Autoplay fires only when the request asked for it and carried a
                        // PendingIntent. A cancelled PendingIntent is ignored, and the completion
                        // is handled normally.
                        final boolean autoplay = intent.getBooleanExtra("com.calralix.ins.extra.AUTOPLAY", false);
                        if (autoplay) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.calralix.ins.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try { autoplayIntent.send(); } catch (PendingIntent.CanceledException ignored) { }
                            }
                        }
                        // Computed before the key is removed from the pending set below. Checked
                        // afterwards, it would always find the key gone, and for a non-current
                        // file the counter would never drop, so the service would stay in the
                        // foreground.
                        final boolean wasPending = isCacheCurrent || isPendingDownload(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null; // release space, not needed when empty
                        }
                        // Sent for every accepted completion, whether or not it was counted.
                        broadcastDownloaded(fromUri, toPath);

                        // Only counted downloads lower the counter. For example, two started
                        // downloads give activeDownloads 2: the first result leaves 1 and the
                        // notification stays; the second reaches 0, saves the current file if it
                        // was modified and removes the notification. The clamp at zero keeps extra
                        // results from driving the counter negative.
                        if (wasPending) {
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                    // the download belongs to another cache file: let the updater record it there
                    if (!isCacheCurrent && currentCache != null && !currentCache.isEmpty()) {
                        // Read again here because this branch also runs when the current map did
                        // not track the uri, in which case toPath was not read above.
                        final String toPath = intent.getStringExtra("com.calralix.ins.extra.TO_PATH");
                        if (fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            // Copies every original extra, including the autoplay flag and
                            // PendingIntent when present. It then sets the cache file name, key
                            // and path that the updater receives.
                            Intent updateIntent = new Intent(UPDATE_ACTION_SET_DOWNLOADED, null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.calralix.ins.extra.AUDIO_CACHE_FILENAME", currentCache);
                            updateIntent.putExtra("com.calralix.ins.extra.KEY", fromUri);
                            updateIntent.putExtra("com.calralix.ins.extra.PATH", toPath);
                            // ContextCompat uses startForegroundService on API 26 and above and
                            // startService below. The updater's outcome comes back through
                            // AudioCacheUpdaterReceiver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }

            // Progress only refreshes the notification and touches neither the map nor the
            // counter. Posting under the same id passed to startForeground replaces the content of
            // the foreground notification instead of adding a second one. A target of
            // /files/audio/track.mp3 shows as track.mp3.
            if ("com.calralix.ins.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.calralix.ins.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCacheCurrent || currentMap.isTracked(fromUri))) {
                    final long progress = intent.getLongExtra("com.calralix.ins.extra.PROGRESS_BYTES", 0);
                    final long total = intent.getLongExtra("com.calralix.ins.extra.TOTAL_BYTES", 0);
                    final String toPath = intent.getStringExtra("com.calralix.ins.extra.TO_PATH");
                    final String filename = (toPath != null ? fileNameOf(toPath) : "");
                    Notification note = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, note);
                }
            }

            // A cancelled download gets state CANCELLED and, if it was counted, lowers the counter
            // like a completion does. It sends no DOWNLOADED broadcast. cancelDownload is one
            // source of this result.
            if ("com.calralix.ins.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.calralix.ins.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCacheCurrent || currentMap.isTracked(fromUri))) {
                    currentMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
                    if (isCacheCurrent || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null; // release space, not needed when empty
                        }
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }

            // An error that carries a message is re-broadcast with that message and with the uri
            // as FILE. Without a message, broadcastError sends an ERROR whose FILE extra is empty.
            // Counter handling matches the cancelled branch.
            if ("com.calralix.ins.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.calralix.ins.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCacheCurrent || currentMap.isTracked(fromUri))) {
                    currentMap.setState(fromUri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.calralix.ins.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage).putExtra("com.calralix.ins.extra.FILE", fromUri);
                        broadcaster.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (isCacheCurrent || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null; // release space, not needed when empty
                        }
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Frees savingFile on each of the saver's three results, so the same file can be saved again.
     */
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * A receiver for file saved notifications.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * Each result counts only when its file name equals savingFile, so results for saves this
         * service is not tracking are ignored. After any of the three outcomes the save slot is
         * freed, and a load recorded in pendingFilename, if any, starts.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.calralix.ins.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String currentCache = intent.getStringExtra(EXTRA_FILENAME);
                if (currentCache != null && currentCache.equals(savingFile)) {
                    // savedTime is stamped only on success. After a cancellation or error the map
                    // still counts as modified, so the next saveIfModified tries again.
                    savedTime = System.currentTimeMillis();
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, currentCache);
                    broadcaster.sendBroadcast(savedIntent);
                    savingFile = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            if ("com.calralix.ins.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String currentCache = intent.getStringExtra(EXTRA_FILENAME);
                if (currentCache != null && currentCache.equals(savingFile)) {
                    broadcastCancelled(currentCache);
                    savingFile = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            if ("com.calralix.ins.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String currentCache = intent.getStringExtra(EXTRA_FILENAME);
                if (currentCache != null && currentCache.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Frees loadingFile when a tracked load ends, so the same file can be loaded again.
     */
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * A receiver for file loaded notifications.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        /**
         * LOADED has two modes, chosen by the MERGE_AND_DELETE extra. A merge load, started by
         * mergeFromCache, folds the loaded file into the current map and removes that file. A
         * plain load is applied only when it is for the current file.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.calralix.ins.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String cacheFile = intent.getStringExtra(EXTRA_FILENAME);
                if (cacheFile != null && cacheFile.length() > 0) {
                    final boolean mergeAndDelete = intent.getBooleanExtra("com.calralix.ins.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (cacheFile != null && cacheFile.length() > 0 && !cacheFile.equals(currentFilename)) {
                            // The loaded map is looked up in the static registry under its own
                            // file name. If none is registered there, the event is dropped.
                            AudioCacheMap merging = getCacheMap(cacheFile);
                            if (merging != null) {
                                // The loaded map gets this service's listeners before it becomes
                                // current, so its later changes are stamped and broadcast like
                                // those of any current map.
                                merging.mapListener = mapListener;
                                merging.statusListener = mapStatusListener;

                                // merge from current
                                if (merging != currentMap && currentMap != null)
                                    merging.mergeFrom(currentMap);

                                // the merged map becomes current
                                currentMap = merging;
                                // Registered under the current file name, not the loaded one, so a
                                // lookup by the current name returns the combined map.
                                putCacheMap(currentFilename, currentMap);
                                // delete the merged file and mark it as not found
                                {
                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory.
                                    final File mergedFile = getFileStreamPath(cacheFile);
                                    final String pathToDelete = mergedFile.getAbsolutePath();

                                    // delete in background
                                    if (mergedFile.exists()) {
                                        // The deletion result is discarded. The file is marked not
                                        // found either way, so mergeFromCache skips it from then
                                        // on even if the delete failed.
                                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public final void onResult(boolean succeeded) {
                                                // result is ignored
                                            }
                                        });
                                        deleteTask.execute(pathToDelete);
                                    }
                                    markNotFound(AudioCacheService.this, cacheFile);
                                }
                                if (cacheFile != null && cacheFile.length() > 0) {
                                    // Drops the loaded file's own registry entry, because its
                                    // items now live in the current map.
                                    if (cacheMaps != null) cacheMaps.remove(cacheFile);
                                }
                                // Stamped so the merged result counts as modified and is written
                                // by the next saveIfModified. The LOADED broadcast names the file
                                // that was merged away.
                                modifiedTime = System.currentTimeMillis();
                                broadcastLoaded(cacheFile);
                            }
                        }
                    } else {
                        // A plain load is applied only while its file is still the current one. A
                        // load for a file that is no longer selected is ignored.
                        if (cacheFile.equals(currentFilename)) {
                            // currentFilename already equals cacheFile, so switchToFile only makes
                            // the registered map current and merges into it the items collected
                            // before the load. If no map is registered, switchToFile calls
                            // startLoading, but loadingFile still names this file, so no second
                            // load starts.
                            switchToFile(cacheFile, true);

                            if (cacheFile.equals(pendingFilename))
                                pendingFilename = "";
                            modifiedTime = System.currentTimeMillis();
                            broadcastLoaded(cacheFile);
                            // Cleared only after the switch. That order is what keeps switchToFile
                            // from starting the same load again.
                            loadingFile = "";
                        }
                    }
                }
            }
            // CANCELLED, FILE_NOT_FOUND and ERROR count only for the file named in loadingFile.
            // Merge loads never set loadingFile and are handled by their flag instead.
            if ("com.calralix.ins.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String cacheFile = intent.getStringExtra(EXTRA_FILENAME);
                if (cacheFile != null && cacheFile.equals(loadingFile)) {
                    broadcastCancelled(cacheFile);
                    loadingFile = "";
                }
            }
            if ("com.calralix.ins.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String cacheFile = intent.getStringExtra(EXTRA_FILENAME);
                final boolean mergeAndDelete = intent.getBooleanExtra("com.calralix.ins.extra.MERGE_AND_DELETE", false);
                // A missing merge source is remembered in the preferences so mergeFromCache skips
                // it later; no error is broadcast for it.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, cacheFile); // merged cache file was missing
                } else {
                    if (cacheFile != null && cacheFile.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
            if ("com.calralix.ins.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String cacheFile = intent.getStringExtra(EXTRA_FILENAME);
                final boolean mergeAndDelete = intent.getBooleanExtra("com.calralix.ins.extra.MERGE_AND_DELETE", false);
                // Errors of merge loads are dropped without a broadcast and without a not-found
                // mark. That file can therefore be merged again later.
                if (!mergeAndDelete) {
                    if (cacheFile != null && cacheFile.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Tracks results for downloads that were recorded in another cache file through
     * AudioCacheUpdater.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * A receiver for downloads recorded in other cache files.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        /**
         * Each result lowers the counter only if its key is still in the pending set. This is the
         * same rule the downloader branches apply to non-current files, so a key already released
         * there is not counted twice.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.calralix.ins.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.calralix.ins.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    final String toPath = intent.getStringExtra("com.calralix.ins.extra.PATH");
                    // Reads the same autoplay extras as the downloader branch and ignores a
                    // cancelled PendingIntent.
                    final boolean autoplay = intent.getBooleanExtra("com.calralix.ins.extra.AUTOPLAY", false);
                    if (autoplay) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.calralix.ins.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try { autoplayIntent.send(); } catch (PendingIntent.CanceledException ignored) { }
                        }
                    }
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null; // release space, not needed when empty
                        }
                        // DOWNLOADED is broadcast in both branches; only the counting differs.
                        broadcastDownloaded(fromUri, toPath);
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }
            // Cancelled or failed updates send no broadcast of their own. They only release the
            // pending key and the counter.
            if ("com.calralix.ins.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.calralix.ins.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null; // release space, not needed when empty
                        }
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.calralix.ins.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.calralix.ins.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null; // release space, not needed when empty
                        }
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Start-command actions read by onStartCommand. START only has to bring the service up, and
     * SET_ITEM is accepted without effect.
     */
    public static final String ACTION_SAVE_CACHE = "com.calralix.ins.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.calralix.ins.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.calralix.ins.AudioCache.action.SET_ITEM";
    public static final String ACTION_START = "com.calralix.ins.AudioCache.action.START";
    public static final String ACTION_DOWNLOAD = "com.calralix.ins.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.calralix.ins.AudioCache.action.DELETE";

    /**
     * Sent when a cache file has been saved; includes EXTRA_FILENAME.
     */
    public static final String BROADCAST_SAVED = "com.calralix.ins.AudioCache.broadcast.SAVED";

    /**
     * Sent when a cache file has been loaded; includes EXTRA_FILENAME.
     */
    public static final String BROADCAST_LOADED = "com.calralix.ins.AudioCache.broadcast.LOADED";

    /**
     * Carries the new state's enum constant name in the STATUS extra and the key in FILE.
     */
    public static final String BROADCAST_STATUS_CHANGE = "com.calralix.ins.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Carries the key and the path of the deleted file.
     */
    public static final String BROADCAST_DELETED = "com.calralix.ins.AudioCache.broadcast.DELETED";

    /**
     * Sent when a download has finished.
     * Includes the source uri and the target path.
     */
    public static final String BROADCAST_DOWNLOADED = "com.calralix.ins.AudioCache.broadcast.DOWNLOADED";

    /**
     * Sent when a download has started.
     * Includes the source uri and the target path.
     */
    public static final String BROADCAST_DOWNLOADING = "com.calralix.ins.AudioCache.broadcast.DOWNLOADING";

    /**
     * Sent when a requested download is already in the cache.
     * Includes the source uri and the target path.
     */
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.calralix.ins.AudioCache.broadcast.ALREADY_IN_CACHE";

    /**
     * Sent when loading or saving a cache file was cancelled.
     * Includes EXTRA_FILENAME
     */
    public static final String BROADCAST_CANCELLED = "com.calralix.ins.AudioCache.broadcast.CANCELLED";

    /**
     * Sent on a failure.
     * Includes the affected file and optionally EXTRA_ERROR_MESSAGE.
     */
    public static final String BROADCAST_ERROR = "com.calralix.ins.AudioCache.broadcast.ERROR";

    /**
     * Cache file name extra. It is used in start commands, in the saver and loader requests and
     * results, and in this service's SAVED, LOADED and CANCELLED broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.calralix.ins.extra.FILENAME";

    /**
     * boolean extra indicating to save only if modified. Default is false.
     */
    public static final String EXTRA_ONLY_IF_CHANGED = "com.calralix.ins.extra.ONLY_IF_CHANGED";

    /**
     * Action of the AudioCacheUpdater start intent that records a finished download in a cache
     * file other than the current one.
     */
    public static final String UPDATE_ACTION_SET_DOWNLOADED = "com.calralix.ins.AudioCacheUpdater.action.SET_DOWNLOADED";

    /**
     * Optional message extra of ERROR broadcasts; it is missing when the failure came without a
     * message.
     */
    public static final String EXTRA_ERROR_MESSAGE = "com.calralix.ins.extra.ERROR_MESSAGE";

    /**
     * SharedPreferences file that holds the not-found markers. Each key is NOTFOUND_PREFIX
     * followed by a cache file name.
     */
    public static final String PREFS = "AudioCacheService";
    public static final String NOTFOUND_PREFIX = "notfound_";

    /**
     * Empty until a file is selected. While it is empty, saveIfModified writes nothing, and the
     * next selectFile merges the items gathered in currentMap into the chosen file.
     */
    private String currentFilename = "";

    /**
     * Downloads handed to FileDownloader whose result has not arrived yet. The foreground
     * notification is held while this is above zero.
     */
    private int activeDownloads;

    /**
     * Wall-clock stamps; the map counts as modified when its last change is later than its last
     * confirmed save. Both start at 0, so a new instance is unmodified until its first change.
     */
    private long modifiedTime;
    private long savedTime;
    /**
     * Name of the save in flight, or empty. startSaving refuses a second save of the same name
     * while it is set.
     */
    private String savingFile;
    /**
     * Name of the plain load in flight, or empty. startLoading refuses a second load of the same
     * name while it is set.
     */
    private String loadingFile;

    /**
     * Cache file to load once the running save has finished.
     */
    private String pendingFilename = "";

    /**
     * Keys of the downloads in progress; null while empty.
     */
    private Set<String> pendingDownloads;

    /**
     * Process-local broadcasts. Both the results this service listens to and the broadcasts it
     * sends go through this manager.
     */
    LocalBroadcastManager broadcaster;

    private NotificationManager notificationManager;
    /**
     * Built once and reused, so each progress post only changes the text and the bar.
     */
    private NotificationCompat.Builder notificationBuilder;

    private AudioCacheApi.StatusListener externalListener;

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // The channel id "audio_cache" must match the id used in getNotificationBuilder, because
        // on API 26 and above a notification posted to a missing channel is not shown. Low
        // importance with lights, vibration and badge turned off keeps progress quiet, and
        // VISIBILITY_SECRET hides it on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            NotificationChannel mChannel = new NotificationChannel("audio_cache",
                    this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Configure the notification channel.
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);

            mChannel.enableLights(false);
            mChannel.enableVibration(false);

            notificationManager.createNotificationChannel(mChannel);
        }

        // Replaces a missing map or the static EMPTY instance, so the listener assignment below
        // never lands on the shared EMPTY map.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(mapListener);
        }

        currentMap.statusListener = mapStatusListener; // update status listener

        // Results sent before these registrations have no receiver and are lost, which is why
        // every handler depends on onCreate having run.
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.calralix.ins.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.calralix.ins.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.calralix.ins.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.calralix.ins.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.calralix.ins.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcaster.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.calralix.ins.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.calralix.ins.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.calralix.ins.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcaster.registerReceiver(saverReceiver, filter);
            // The file slots start as null and are reset to empty here together with their
            // receivers.
            savingFile = "";
        }

        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.calralix.ins.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.calralix.ins.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.calralix.ins.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.calralix.ins.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcaster.registerReceiver(loaderReceiver, filter);
            loadingFile = "";
        }

        if (updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.calralix.ins.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.calralix.ins.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.calralix.ins.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcaster.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Expects a non-null intent with an action. START_NOT_STICKY means that after the service
        // is killed, the system does not restart it with a null intent.
        final String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // nothing to do, starting the service is enough
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String file = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty file name falls back to the current file. If there is none
            // either, startSaving ignores the empty name.
            if ((file == null || file.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                file = currentFilename;
            final boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // With onlyIfChanged false, the save always starts, even for an unmodified map.
            if (!onlyIfChanged || isModified()) {
                saveFile(file);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String file = intent.getStringExtra(EXTRA_FILENAME);
            // Falls back to the current file in the same way. An empty result is ignored by
            // startLoading.
            if ((file == null || file.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                file = currentFilename;
            startLoading(file);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // not handled
        } else if (action.equals(ACTION_DOWNLOAD)) {
            final String fromUri = intent.getStringExtra("com.calralix.ins.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.calralix.ins.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.calralix.ins.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.calralix.ins.extra.AUTOPLAY_INTENT");
            // The OVERWRITE extra decides whether an existing cached copy is reused; downloadFile
            // applies that rule.
            downloadFile(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            final String key = intent.getStringExtra("com.calralix.ins.extra.FROM_URI");
            deleteFile(key);
        }

        return START_NOT_STICKY;
    }

    /**
     * Called when the last counted download ends and on destroy. It writes the current map under
     * currentFilename only if a change was stamped after the last confirmed save.
     */
    private void saveIfModified() {
        if (isModified()) {
            saveFile(currentFilename);
        }
    }

    private void saveFile(String file) {
        startSaving(file, currentMap);
    }

    /**
     * Skips a null or empty name, a null map and a name already being saved. For example, two
     * SAVE_CACHE requests for "a" in a row start one save, and the second is dropped until a saver
     * result clears savingFile. The saver request carries only the name, so the map is registered
     * under that name first.
     */
    private void startSaving(String file, AudioCacheMap saveMap) {
        if (file != null && file.length() > 0 &&
                saveMap != null &&
                !file.equals(savingFile)) {
            final Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(file, saveMap);
            saveIntent.putExtra(EXTRA_FILENAME, file);
            savingFile = file;
            // On API 26 and above, this starts the saver as a foreground service, which requires
            // the saver to call startForeground soon after it starts.
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * Starts loading {@code file} unless it is already being loaded.
     */
    final void startLoading(String file) {
        // Loads use plain startService. Clearing a matching pendingFilename keeps the next saver
        // result from starting the same load a second time.
        if (file != null && file.length() > 0 &&
                !file.equals(loadingFile)) {
            final Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra(EXTRA_FILENAME, file);
            loadingFile = file;

            startService(loadIntent);

            if (file.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * ConcurrentHashMap accepts no null values, which is why a null map removes the entry instead
     * of being stored. A null or empty name is ignored.
     */
    public static void putCacheMap(String cacheFile, AudioCacheMap map) {
        if (cacheFile != null && cacheFile.length() > 0) {
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            if (map != null) cacheMaps.put(cacheFile, map);
            else cacheMaps.remove(cacheFile);
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, and for a name that is
     * not registered.
     */
    public static AudioCacheMap getCacheMap(String cacheFile) {
        return (cacheFile != null && cacheFile.length() > 0 && cacheMaps != null ? cacheMaps.get(cacheFile) : null);
    }

    /**
     * Loads {@code fromCache} to merge it into the current map and delete it afterwards,
     * unless it is the current file or known to be missing.
     */
    public final void mergeFromCache(String fromCache) {
        // fromCache must be non-null. An empty name, the current file and a name marked not found
        // are skipped. The merge load sets no loadingFile, so it can run alongside another load,
        // and its results are told apart by the MERGE_AND_DELETE flag.
        if (fromCache.length() > 0) {
            final boolean knownAsNotFound = isNotFound(this, fromCache);
            if (!knownAsNotFound && !fromCache.equals(currentFilename)) {
                final Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra(EXTRA_FILENAME, fromCache);
                loadIntent.putExtra("com.calralix.ins.extra.MERGE_AND_DELETE", true);
                startService(loadIntent);
            }
        }
    }

    /**
     * Makes the map registered for cacheFile current, or a new empty map when none is registered,
     * and then sets currentFilename. With merge true, the previous map's items are merged into the
     * opened map, so items gathered before a file was chosen carry over.
     */
    private void switchToFile(String cacheFile, boolean merge) {
        AudioCacheMap opening = getCacheMap(cacheFile);
        if (opening == null) {
            // not in memory yet: start with an empty map and load the file
            opening = new AudioCacheMap(mapListener);
            if (merge && currentMap != null) opening.mergeFrom(currentMap);
            currentMap = opening;
            currentMap.statusListener = mapStatusListener;
            // Registered before the load starts, so until the loader's result arrives the registry
            // returns this map for the file.
            putCacheMap(cacheFile, opening);
            startLoading(cacheFile);
        } else {
            // A registered map may have been created elsewhere or lost its listeners in an earlier
            // onDestroy, so both listeners are attached again here.
            opening.mapListener = mapListener;
            opening.statusListener = mapStatusListener;
            // The identity check keeps a map from being merged into itself.
            if (merge && currentMap != null && opening != currentMap) {
                opening.mergeFrom(currentMap);
            }
            currentMap = opening;
        }
        currentFilename = cacheFile;
    }

    /**
     * Switches to the cache file {@code filename}, saving the current file first
     * and loading the new map if it is not in memory yet.
     */
    public final void selectFile(String filename) {
        // filename must be non-null, and an empty one is ignored. Reselecting the current name
        // does nothing. With no current name yet, the new file takes over the current items by
        // merging. Otherwise the current map is registered and saved under its own name, even when
        // unmodified, before switching without merging, so the two files' items stay separate.
        if (filename.length() > 0) {
            if (currentMap != null) {
                if (filename.equals(currentFilename)) return; // no change
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchToFile(filename, true);
                    return;
                }
                putCacheMap(currentFilename, currentMap);
                saveFile(currentFilename);
            }
            switchToFile(filename, false);
        }
    }

    private boolean isModified() {
        return this.modifiedTime > this.savedTime;
    }

    /**
     * The ArraySet is created on first use and set back to null when emptied, so a null set means
     * no downloads are pending.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * A null key and a null set both give false.
     */
    final boolean isPendingDownload(String key) {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    /**
     * @return true if the item is already cached or its download was started or is still running; else false
     */
    public final boolean requestDownload(String key) {
        // Same as downloadFile without overwrite or autoplay, so an existing cached copy is
        // reused.
        return downloadFile(key, false, false, null);
    }

    /**
     * Built on first use for the "audio_cache" channel, then reused. setOnlyAlertOnce keeps
     * repeated progress posts from alerting again, and setOngoing keeps the user from dismissing
     * the notification while downloads run.
     */
    private NotificationCompat.Builder getNotificationBuilder() {

        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when the key is already pending, already cached with its file present, or
     * handed to FileDownloader. Returns false for a null or empty key, a null current map, or when
     * caching is disabled. A cached entry whose file is missing falls through and is downloaded
     * again.
     */
    public final boolean downloadFile(String fromuri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        // already requested
        if (isPendingDownload(fromuri)) return true;

        if (currentMap != null && fromuri != null && fromuri.length() > 0) {
            if (!overwrite && currentMap.isCached(fromuri)) {
                final String path = currentMap.getPath(fromuri);
                if (new File(path).exists()) {
                    // Reusing the cached copy sends ALREADY_IN_CACHE instead of DOWNLOADED and
                    // leaves the counter and the notification untouched.
                    currentMap.setState(fromuri, CacheItem.CacheState.READY);
                    final Intent intent = new Intent();
                    intent.setAction(BROADCAST_ALREADY_IN_CACHE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.calralix.ins.extra.FROM_URI", fromuri);
                    intent.putExtra("com.calralix.ins.extra.TO_PATH", path);
                    this.broadcaster.sendBroadcast(intent);
                    return true;
                }
            }

            if (CachePreferences.isCacheEnabled()) {
                Notification note = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The counter and the foreground state are raised only for a download that is
                // handed to the downloader, whose result lowers them again.
                activeDownloads++;
                // Entering the foreground before the downloader starts means the service is
                // already foreground while the download runs. Later calls with the same id only
                // replace the notification.
                startForeground(R.id.audio_download_notification, note);
                currentMap.setState(fromuri, CacheItem.CacheState.QUEUED);

                final File cacheDir = new File(currentMap.getDirectory());
                cacheDir.mkdirs(); // make sure the directory exists before the downloader runs

                // makePath derives the target path, which is stored in the map before the
                // downloader starts so getFilePath returns it during the download.
                final String path = currentMap.makePath(fromuri);
                currentMap.setPath(fromuri, path);

                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.calralix.ins.extra.FROM_URI", fromuri);
                intent.putExtra("com.calralix.ins.extra.TO_PATH", currentMap.getPath(fromuri));
                // Asks for audio content and lists text/html as a type the downloader must not
                // accept.
                intent.putExtra("com.calralix.ins.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.calralix.ins.extra.AUTOPLAY", autoplay);
                // The current file name travels with the request and comes back in every result.
                // That is how the receiver tells whether a download still belongs to the current
                // file.
                intent.putExtra("com.calralix.ins.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.calralix.ins.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.calralix.ins.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.calralix.ins.extra.OVERWRITE", false);
                ArrayList<String> extraTypes = new ArrayList<String>();
                extraTypes.add("text/html");
                intent.putStringArrayListExtra("com.calralix.ins.extra.UNACCEPTABLE_MIME_TYPES", extraTypes);

                startService(intent);

                // Added after the downloader starts; the DOWNLOADING result later adds the same
                // key again without effect.
                addPendingDownload(fromuri);
                return true;
            }
        }
        return false;
    }

    /**
     * Cancels the download of {@code fromuri} in the current map if it is queued or downloading.
     */
    public final void cancelDownload(String fromuri) {
        // Only QUEUED or DOWNLOADING items get a cancel request. The outcome arrives as the
        // downloader's CANCELLED result, where the pending key and the counter are released.
        if (currentMap != null && fromuri != null && fromuri.length() > 0) {
            final CacheItem.CacheState state = currentMap.getState(fromuri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                final Intent intent = new Intent(FileDownloader.ACTION_CANCEL, null, this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.calralix.ins.extra.FROM_URI", fromuri);
                intent.putExtra("com.calralix.ins.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.calralix.ins.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Deletes the cached file of {@code fromuri} and marks the item as not downloaded.
     *
     * @return true if the item was cached
     */
    public final boolean deleteFile(String fromuri) {
        // Returns true whenever caching is enabled and the item is cached, even when its path is
        // empty or the delete later fails. Failures show up only as an ERROR broadcast.
        if (currentMap != null && fromuri != null && fromuri.length() > 0) {
            if (CachePreferences.isCacheEnabled() && currentMap.isCached(fromuri)) {
                final String path = currentMap.getPath(fromuri);
                if (path != null && path.length() > 0) {

                    final File toDelete = new File(path);
                    if (toDelete.exists()) {
                        final FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onResult(boolean succeeded) {
                                // On success the item is marked not downloaded and READY, and
                                // DELETED is broadcast. On failure the item keeps its state and an
                                // ERROR with a localized message naming the path is sent.
                                if (succeeded) {
                                    currentMap.setDownloaded(fromuri, false);
                                    currentMap.setState(fromuri, CacheItem.CacheState.READY);
                                    broadcastDeleted(fromuri, path);
                                } else {
                                    final String errorMessage = getString(R.string.unable_to_delete_file, path);
                                    broadcastErrorMessage(fromuri, errorMessage);
                                }
                            }
                        });
                        deleteTask.execute(path);
                    } else {
                        // A file that is already gone counts as deleted; the map is updated
                        // without a DELETED broadcast.
                        currentMap.setDownloaded(fromuri, false);
                        currentMap.setState(fromuri, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    public final CacheItem getItem(String key) {
        // The accessors below delegate to the current map and fall back to neutral values when it
        // is null, as it is after onDestroy: an empty item, false, no change, or an empty path.
        if (this.currentMap != null) return this.currentMap.getItem(key);
        else return CacheItem.empty();
    }

    public final boolean isTracked(String key) {
        if (this.currentMap != null) return this.currentMap.isTracked(key);
        else return false;
    }

    public final boolean isCached(String key) {
        if (this.currentMap != null) return this.currentMap.isCached(key);
        else return false;
    }

    public final void setDownloaded(String key, boolean downloaded) {
        if (this.currentMap != null) this.currentMap.setDownloaded(key, downloaded);
    }

    public final void setProgress(String key, int progress) {
        if (this.currentMap != null) this.currentMap.setProgress(key, progress);
    }

    public final void setStatus(String key, CacheItem.CacheState state) {
        if (this.currentMap != null) this.currentMap.setState(key, state);
    }

    public final String getFilePath(String key) {
        if (this.currentMap != null) return this.currentMap.getPath(key);
        else return "";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, for clients that bind again
        // after all clients have unbound.
        return true;
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calralix.ins.extra.FROM_URI", fromUri);
        intent.putExtra("com.calralix.ins.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastLoaded(String file) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, file);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String cancelledFile) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, cancelledFile);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calralix.ins.extra.FROM_URI", fromUri);
        intent.putExtra("com.calralix.ins.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Used for failures without a message of their own; its FILE extra is empty.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calralix.ins.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fromuri, String errorMessage) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra("com.calralix.ins.extra.FILE", fromuri);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastChange(String fromuri, CacheItem.CacheState status) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state goes out as its enum constant name, for example DOWNLOADED, which
        // CacheItem.CacheState.valueOf turns back into the constant.
        intent.putExtra("com.calralix.ins.extra.STATUS", status.name());
        intent.putExtra("com.calralix.ins.extra.FILE", fromuri);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no result arrives while the map is being released.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The final save runs before currentMap is cleared, because saveFile reads it.
        saveIfModified();

        // The listeners are detached because the map may stay in the static registry after this
        // instance is gone.
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.mapListener = null;
        }
        currentMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returns the part after the last forward slash, or else after the last backslash. For
     * example, /files/a.mp3 gives a.mp3, C:\x\b.ogg gives b.ogg, a name with no separator is
     * returned whole, and a path ending in a slash gives an empty string.
     */
    private static String fileNameOf(String path) {
        if (path == null) return "";
        int fileNameStart = path.lastIndexOf('/');
        if (fileNameStart < 0) {
            fileNameStart = path.lastIndexOf('\\');
        }
        if (fileNameStart >= 0) {
            fileNameStart++;
            return path.substring(fileNameStart);
        } else {
            return path;
        }
    }

    /**
     * Stores true under NOTFOUND_PREFIX plus the name; for example, list.cache becomes the key
     * notfound_list.cache. apply writes in the background, while later reads in this process
     * already see the value.
     */
    private static void markNotFound(Context context, String fromCache) {
        if (fromCache != null && fromCache.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    final String key = NOTFOUND_PREFIX + fromCache;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Gives false for a null or empty name and for a name that was never marked.
     */
    private static boolean isNotFound(Context context, String fromCache) {
        if (fromCache != null && fromCache.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            if (prefs != null) {
                final String key = NOTFOUND_PREFIX + fromCache;
                return prefs.getBoolean(key, false);
            }
        }
        return false;
    }

}
