/*
 * Keeps at most one MediaPlayer and a state field that moves from Stopped through Preparing to
 * Playing and Paused and back to Stopped. Every change goes through setState, which drives the
 * foreground notification, the half-second position broadcasts and STATE_CHANGED. A PLAY for a
 * playlist the service lacks sends the caller's load PendingIntent and parks the id and index; the
 * manager's later onPlaylistLoaded reaches the service through the static instance, is posted to
 * the main-thread handler, and finishes that PLAY. Playlist owns track selection (setCurrentIndex,
 * advance, previous, getCurrentItem), and start picks the data source: cache first, then asset,
 * then URL.
 */
package com.calralix.ins;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a screen's playlist with a MediaPlayer: asset tracks from the playlist's folder, a cached
 * download when the cache has one, else the track's URL. Screens bind it (action START) and
 * start it with the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions; it tells them what happens
 * through local broadcasts, and runs in the foreground with a notification while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared; hasTrack counts only Playing and Paused,
     * so duration, position and seeking are unavailable while Preparing.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PLAY = "com.calralix.ins.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.calralix.ins.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.calralix.ins.audio.action.STOP";
    private static final String ACTION_NEXT = "com.calralix.ins.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.calralix.ins.audio.action.PREVIOUS";
    /**
     * Extra and broadcast names are these prefixes plus a suffix, e.g. EXTRA + "TRACK_INDEX" gives
     * com.calralix.ins.extra.TRACK_INDEX; senders and receivers must build the same full names.
     */
    private static final String EXTRA = "com.calralix.ins.extra.";
    private static final String BROADCAST = "com.calralix.ins.broadcast.";
    /** The cache file every screen selects in AudioCacheService. */
    private static final String CACHE_FILE = "audio_cache.dat";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 515067;
    /**
     * Period of the POSITION_CHANGED broadcasts while Playing, and also the delay before the first
     * one.
     */
    private static final int POSITION_INTERVAL_MS = 500;

    /** The running service, for the playlist managers' static calls. */
    private static volatile AudioService instance;

    /** The track a PLAY without TRACK_INDEX plays. */
    public int startIndex;

    /**
     * Read only by setPlaylist: when set, handing the service a playlist while it is stopped
     * starts startIndex at once.
     */
    private boolean autoPlay;
    /**
     * Null until setPlaylist or a matching pending load; NEXT, PREVIOUS and end-of-track do
     * nothing without it.
     */
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * Set by start only when the track goes to the MediaPlayer as its raw uri, neither cached nor
     * an asset.
     */
    private boolean streaming;
    /**
     * The current MediaPlayer; releasePlayer nulls it, and the prepared and completion callbacks
     * ignore any other instance.
     */
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Kept across PLAYs: a PLAY without PLAYER_TYPE keeps the last value, and every STATE_CHANGED
     * broadcast carries it.
     */
    private int playerType;
    /**
     * Set while a PLAY waits for its playlist; onPlaylistLoaded acts only on a matching id, and
     * stop or any new PLAY clears it.
     */
    private String pendingPlaylistId;
    private int pendingIndex;
    private Handler handler;
    private LocalBroadcastManager broadcaster;

    /**
     * Reposts itself only while Playing; setState removes it on every change and posts it again on
     * Playing, so these paths leave at most one pending copy.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                broadcast(new Intent(BROADCAST + "POSITION_CHANGED")
                        .putExtra(EXTRA + "SEEK_POSITION", getCurrentPosition()));
                handler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Main-looper handler for the position ticks and for moving onPlaylistLoaded off the
        // manager's worker thread.
        handler = new Handler(Looper.getMainLooper());
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Channels exist only from API 26; below that, the channel id passed in buildNotification
        // has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.audio_service_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null; then no branch runs and only the return value matters.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            // PAUSE toggles: Playing pauses, Paused resumes, and Preparing or Stopped ignore it.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            } else if (state == PlaybackState.Paused) {
                resume();
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            // NEXT and PREVIOUS only move Playlist's current index; moved then starts the track
            // there, or stops when no current item is left.
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            moved();
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            playlist.previous();
            moved();
        }
        // Not sticky, so if the process is killed, the system does not recreate the service to
        // replay an old command.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The position ticks are removed as well, so none runs against a destroyed service.
        releasePlayer();
        handler.removeCallbacks(positionUpdater);
        // The static reference is cleared only if it still points here, so a newer instance
        // created meanwhile is kept.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /** The playlist manager read {@code loaded} from its file; a PLAY waiting for it plays now. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Read once into a local, because the volatile instance can be cleared by onDestroy
        // between two reads.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            // Managers call this from their worker thread.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // A load whose id no longer matches is dropped, because a later PLAY or stop
                    // replaced or cleared pendingPlaylistId; playlist is replaced only for the id
                    // still awaited.
                    if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        service.playlist = loaded;
                        service.playIndex(service.pendingIndex);
                    }
                }
            });
        }
    }

    /**
     * The playlist manager made {@code expanded}. The service keeps playing what it holds; the
     * screens hand it the expanded list (setPlaylist) when they adopt it.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Holds {@code playlist}; what plays goes on until a PLAY names another track. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Autoplay starts only when nothing is loaded or preparing, so a new list never interrupts
        // a running track.
        if (autoPlay && playlist != null && isStopped()) {
            playIndex(startIndex);
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A track is loaded: its duration and position are known. */
    public boolean hasTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    /** The current track plays from the network, not from an asset or a cached file. */
    public boolean isStreaming() {
        // The flag outlives stop; the Stopped check makes this false once playback has ended.
        return streaming && !isStopped();
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Repeat mode lives on the Playlist object, so it is ignored while no playlist is held,
        // and a replaced playlist brings its own.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void seekTo(int ms) {
        // Seeks are dropped while Preparing or Stopped, when the player is unprepared or null.
        if (hasTrack()) {
            player.seekTo(ms);
        }
    }

    /** In ms; -1 = unknown. */
    public int getDuration() {
        // -1 also covers Preparing, before the player can report a duration.
        return hasTrack() ? player.getDuration() : -1;
    }

    /** In ms; -1 = unknown. */
    public int getCurrentPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** PLAY: the track TRACK_INDEX, once the playlist PLAYLIST_ID is loaded if the service lacks it. */
    private void play(Intent intent) {
        // Example: a PLAY with PLAYLIST_ID "b" and a load intent while playlist "a" is held parks
        // "b" and the index, shows TITLE and sends the load; the track then starts in
        // onPlaylistLoaded.
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", startIndex);
        // A new PLAY abandons any earlier waiting load, even when it names the playlist already
        // held.
        pendingPlaylistId = null;
        String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        // Deferring needs both the id and the load intent; with either missing, the index plays
        // from whatever playlist is held.
        if (id != null && load != null && (playlist == null || !id.equals(playlist.id))) {
            pendingPlaylistId = id;
            pendingIndex = index;
            String title = intent.getStringExtra(EXTRA + "TITLE");
            if (title != null) {
                setNowPlayingText(title);
            }
            try {
                load.send();
            } catch (PendingIntent.CanceledException e) {
                pendingPlaylistId = null;
                error(getString(R.string.audio_service_unable_to_play, title != null ? title : id));
            }
            return;
        }
        playIndex(index);
    }

    /** Plays track {@code index}; the track already loaded resumes or plays on. */
    private void playIndex(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        // With no playlist, or no item at that index, playback is left as it is.
        if (item == null) {
            return;
        }
        // Asking again for the loaded track at the same index resumes it when Paused and leaves it
        // alone when Playing, instead of restarting it. All three checks are needed, because a
        // replaced playlist may hold a different item at that index.
        if (hasTrack() && playlist.isCurrentIndex(index) && AudioItem.areSame(item, currentItem)) {
            resume();
        } else {
            playlist.setCurrentIndex(index);
            start(item);
        }
    }

    /** After NEXT or PREVIOUS: the new current track plays; past the end (repeat OFF) it stops. */
    private void moved() {
        AudioItem item = playlist.getCurrentItem();
        if (item != null) {
            start(item);
        } else {
            stop();
        }
    }

    private void start(AudioItem item) {
        // Releasing the old player first means its late callbacks no longer match player and are
        // ignored.
        releasePlayer();
        currentItem = item;
        // Reset for every track; only the URL branch sets it again.
        streaming = false;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // A cached download wins over both the asset and the URL, whenever the cache map lists
            // the uri.
            String cached = cachedPath(item.uri);
            if (cached != null) {
                player.setDataSource(cached);
            } else if (item.isAsset()) {
                // Asset paths are relative to the playlist's folder: folder "jazz" and uri "a.mp3"
                // open "jazz/a.mp3", and an empty or null folder opens the uri as given.
                String folder = playlist.folder;
                AssetFileDescriptor afd = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                // setDataSource(AssetFileDescriptor) exists from API 24; earlier releases need the
                // descriptor with its offset and length, since an asset's descriptor can point
                // into the larger package file.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    player.setDataSource(afd);
                } else {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                // The descriptor can be closed once setDataSource returns; the player keeps its
                // own reference.
                afd.close();
            } else {
                player.setDataSource(item.uri);
                streaming = true;
            }
            // An empty or missing title falls back to the uri.
            setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
            broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
            // Set before prepareAsync, so onPrepared's Playing always comes after Preparing.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            error(getString(R.string.audio_service_unable_to_play, item.title));
        }
    }

    /** The downloaded file of {@code uri}, if the cache has one. */
    private static String cachedPath(String uri) {
        // A cache entry counts only if its file still exists on disk; otherwise the track loads
        // from assets or streams.
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
        if (cache != null && cache.isCached(uri)) {
            String path = cache.getPath(uri);
            if (path != null && new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void resume() {
        // Only Paused can resume: in Preparing the player has not started, and in Stopped it is
        // null.
        if (state == PlaybackState.Paused) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    private void stop() {
        // Also drops a waiting load, so a later onPlaylistLoaded does not restart playback.
        pendingPlaylistId = null;
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void error(String message) {
        // Unlike stop, this keeps the service started and the playlist held, so another track can
        // still be played.
        releasePlayer();
        // Stopped first: the screens clear the title on Stopped, then show the error in it.
        setState(PlaybackState.Stopped);
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The identity check skips callbacks from any player that is no longer the current one.
        if (mp == player) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    /** End of track: on per the playlist's repeat and shuffle modes, or stop past the end. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player || playlist == null) {
            return;
        }
        // Each next track, even a repeat of the same one, gets a fresh MediaPlayer through start.
        playlist.advance(Playlist.AdvanceReason.END_OF_TRACK);
        AudioItem next = playlist.getCurrentItem();
        if (next != null) {
            start(next);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        error(getString(R.string.audio_service_unable_to_play,
                currentItem != null ? currentItem.title : ""));
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    private void setNowPlayingText(String text) {
        // Stored for getNowPlayingText and broadcast for screens already listening.
        nowPlayingText = text;
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", text));
    }

    private void setState(PlaybackState newState) {
        state = newState;
        handler.removeCallbacks(positionUpdater);
        // Playing enters the foreground with a new notification, which refreshes its text each
        // time; Stopped leaves the foreground and removes the notification. Preparing and Paused
        // keep whatever foreground status the service had.
        if (newState == PlaybackState.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
            handler.postDelayed(positionUpdater, POSITION_INTERVAL_MS);
        } else if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        }
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
    }

    /** Shows the track playing; a tap opens the playlist's screen. */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setOngoing(true);
        // The tap target is the playlist's ownerClassName; without one, the notification opens
        // nothing.
        if (playlist != null && playlist.ownerClassName != null) {
            Intent open = new Intent().setClassName(this, playlist.ownerClassName)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras on each build; FLAG_IMMUTABLE is added only from API 23, where it exists.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT
                            | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0)));
        }
        return builder.build();
    }

    private void broadcast(Intent intent) {
        // Every broadcast gets CATEGORY_DEFAULT, so a receiver's filter must include that category
        // to match.
        broadcaster.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
