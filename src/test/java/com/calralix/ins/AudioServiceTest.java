/*
 * Tests the audio playback service under Robolectric by binding it the way a screen does, then
 * driving it with start intents and checking its state, its local broadcasts, its foreground
 * notification and the simulated player's clock. setUp registers every track with the shadow
 * MediaPlayer and listens for five broadcast actions. It then binds the service and hands it a
 * three-track playlist. tearDown destroys the service and clears the receiver and the cache map,
 * because both live for the whole process. Each intent goes through send, which drains the main
 * looper, so every assertion sees the service after the intent has been handled.
 */
package com.calralix.ins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefixes joined with a suffix, so ACTION + "PLAY" gives the full action string the service
     * matches.
     */
    private static final String ACTION = "com.calralix.ins.audio.action.";
    private static final String EXTRA = "com.calralix.ins.extra.";
    private static final String BROADCAST = "com.calralix.ins.broadcast.";
    /**
     * The simulated length of each track in milliseconds; playToEnd advances the clock by exactly
     * this much so the completion fires.
     */
    private static final int DURATION = 2000;
    /**
     * The first two entries are asset paths with no scheme and the third is a URL, so index 2 is
     * the track that streams; TITLES matches these by index.
     */
    private static final String[] FILES = {"Audio515067/morning_bells.ogg", "Audio515067/evening_hum.ogg",
            "http://localhost:8777/episodes/1.wav"};
    private static final String[] TITLES = {"Morning bells", "Evening hum", "Episode 1"};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast caught, in arrival order; last scans it for the newest intent of one action.
     */
    private final List<Intent> received = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    /**
     * Rises once per send so each startCommand gets a fresh start id.
     */
    private int startId;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() throws IOException {
        // Zero preparation delay, so a track is prepared as soon as the looper idles.
        for (String file : FILES) {
            Host.registerMedia(file, DURATION, 0);
        }
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(BROADCAST + b);
        }
        // An intent's categories must all be in the filter, so this lets broadcasts that carry the
        // default category match too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        // Bound as the screens bind it, and driven through its binder and start intents.
        Intent bind = new Intent(ACTION + "START", null, app, AudioService.class).putExtra(EXTRA + "PLAYER_TYPE", 0);
        controller = Robolectric.buildService(AudioService.class, bind).create();
        // The binder holds the service instance, and the tests call that instance directly.
        service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(bind)).serviceReference.get();
        playlist = playlist("test/playlist");
        // The foreground notification's content intent opens this class, as the first test checks.
        playlist.ownerClassName = DashboardActivity.class.getName();
        service.setPlaylist(playlist);
    }

    /** The broadcast manager and the cache maps are the process's, so they are left clean. */
    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // A null map clears the cache entry that urlsStreamUnlessTheCacheHasTheFile installs.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    private static Playlist playlist(String id) {
        return new Playlist.PlaylistBuilder(id, "Test")
                .addTracks(FILES, TITLES, new String[] {"", "", ""}, new String[] {"audio", "audio", "audio"}).build();
    }

    /**
     * A negative trackIndex leaves out the TRACK_INDEX extra, as STOP, PAUSE, NEXT and PREVIOUS
     * are sent.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(ACTION + action, null, app, AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
        }
        send(intent);
    }

    private void send(Intent intent) {
        controller.withIntent(intent).startCommand(0, ++startId);
        // Idling runs what the command posted, such as preparation, the start of playback and the
        // broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the current track play to its end. */
    private void playToEnd() {
        shadowOf(Looper.getMainLooper()).idleFor(DURATION, TimeUnit.MILLISECONDS);
    }

    private String title() {
        return service.getCurrentItem().title;
    }

    private Intent last(String broadcast) {
        // Keeps overwriting so the newest match wins; null if none arrived, which makes lastState
        // throw.
        Intent found = null;
        for (Intent intent : received) {
            if ((BROADCAST + broadcast).equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    private String lastState() {
        return last("STATE_CHANGED").getStringExtra(EXTRA + "STATE");
    }

    @Test
    public void playPlaysTheTrackInTheForegroundAndTellsTheScreen() throws Exception {
        send("PLAY", 1);

        assertTrue(service.isPlaying());
        assertEquals("Evening hum", title());
        assertEquals("Playing", lastState());
        assertEquals("Evening hum", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
        assertEquals("Evening hum", service.getNowPlayingText());
        assertEquals(DURATION, service.getDuration());
        assertFalse(service.isStreaming());

        // Advancing 600 ms lets position updates report at least 500 ms played.
        shadowOf(Looper.getMainLooper()).idleFor(600, TimeUnit.MILLISECONDS);
        assertTrue(last("POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", -1) >= 500);

        // The notification opens the playlist's screen.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(DashboardActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void urlsStreamUnlessTheCacheHasTheFile() throws Exception {
        send("PLAY", 2);
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());

        // A real one-byte file, registered with the shadow player so it can prepare it, and marked
        // as downloaded for the URL in the cache map.
        File file = new File(app.getCacheDir(), "1.wav");
        Files.write(file.toPath(), new byte[] {1});
        Host.registerMedia(file.getPath(), DURATION, 0);
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setPath(FILES[2], file.getPath());
        cache.setDownloaded(FILES[2], true);
        AudioCacheService.putCacheMap("audio_cache.dat", cache);
        // Stopping first makes the next PLAY open the source afresh, so the cache lookup is
        // redone.
        send("STOP", -1);
        send("PLAY", 2);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
    }

    @Test
    public void endOfTrackFollowsRepeatAndShuffle() {
        send("PLAY", 0);
        // With repeat off, the end of track 0 moves on to track 1.
        playToEnd();
        assertEquals("Evening hum", title());
        send("PLAY", 2);
        // Track 2 is the last one, so with repeat off playback stops instead of wrapping.
        playToEnd();
        assertTrue(service.isStopped());
        assertEquals("Stopped", lastState());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send("PLAY", 1);
        playToEnd();
        assertTrue(service.isPlaying());
        assertEquals("Evening hum", title());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps from index 2 back to index 0.
        send("PLAY", 2);
        playToEnd();
        assertTrue(service.isPlaying());
        assertEquals("Morning bells", title());

        // Shuffled, each track plays once in the playlist's order, then playback stops.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        playlist.setCurrentIndex(0);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        List<String> order = new ArrayList<>();
        // Starts at index 0 and advances manually until the current index is -1, recording the
        // shuffled order that automatic playback must follow.
        for (int i = 0; i != -1; playlist.advance(Playlist.AdvanceReason.MANUAL), i = playlist.getCurrentIndex()) {
            order.add(TITLES[i]);
        }
        List<String> played = new ArrayList<>();
        send("STOP", -1);
        send("PLAY", 0);
        while (service.isPlaying()) {
            played.add(title());
            playToEnd();
        }
        assertEquals(order, played);
        // Together with the order check, this shows each of the three titles played once.
        assertTrue(played.containsAll(Arrays.asList(TITLES)));
    }

    @Test
    public void pauseResumesNextPreviousAndStop() {
        send("PLAY", 0);
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        send("PAUSE", -1);
        assertTrue(service.isPaused());
        assertEquals("Paused", lastState());
        // The position must not move while paused, even with 500 ms of clock passing.
        int position = service.getCurrentPosition();
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        assertEquals(position, service.getCurrentPosition());

        // The screen's play button resumes the paused track; PAUSE toggles.
        send("PLAY", 0);
        assertTrue(service.isPlaying());
        assertTrue(service.getCurrentPosition() >= position);
        send("PAUSE", -1);
        // Two PAUSEs toggle to paused and back, so the last state is Playing again.
        send("PAUSE", -1);
        assertEquals("Playing", lastState());

        send("NEXT", -1);
        assertEquals("Evening hum", title());
        send("PREVIOUS", -1);
        assertEquals("Morning bells", title());
        assertTrue(service.isPlaying());

        send("STOP", -1);
        assertTrue(service.isStopped());
        assertEquals("Stopped", lastState());
        // A stopped service reports -1 as its position.
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void playOfAnotherPlaylistLoadsItFirst() {
        // Playing an ID other than the current playlist's sends this load intent through the
        // PendingIntent and stays stopped until the playlist arrives.
        Intent load = new Intent("com.calralix.ins.Audio515067.PlaylistManager.action.LOAD")
                .setClassName(app, "com.calralix.ins.Audio515067_PlaylistManager");
        Intent play = new Intent(ACTION + "PLAY", null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1)
                .putExtra(EXTRA + "PLAYLIST_ID", "other/playlist")
                .putExtra(EXTRA + "TITLE", "Evening hum")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        send(play);
        assertTrue(service.isStopped());
        // Robolectric records the service started by the PendingIntent, so its action shows the
        // load was requested.
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());

        Playlist other = playlist("other/playlist");
        // The static callback hands over the loaded playlist; idling lets the service play the
        // requested track 1.
        AudioService.onPlaylistLoaded(other);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(other, service.getPlaylist());
        assertTrue(service.isPlaying());
        assertEquals("Evening hum", title());
    }

    @Test
    public void aSourceThatFailsBroadcastsError() {
        // Makes setting the URL as the data source throw, so PLAY fails and the service reports
        // it.
        ShadowMediaPlayer.addException(DataSource.toDataSource(FILES[2]), new IOException("unreachable"));
        send("PLAY", 2);
        assertTrue(service.isStopped());
        assertEquals("Unable to play Episode 1", last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals("Stopped", lastState());
    }
}
