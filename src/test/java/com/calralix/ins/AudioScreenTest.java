/*
 * Each test opens one screen class by name, with its services bound and the local server up. It
 * then drives the screen through taps, buttons, menu items and context-menu items, and waits
 * through Host.settle until the player, the list or a dialog reaches the state it checks. The
 * expected list comes from the screen's own resource arrays, with the podcast entry expanded to
 * the feed's two episodes and the rows after it shifted down by one. Robolectric's shadow media
 * player gives each track 3000 ms, so times and seek positions follow the main looper's clock.
 * After each test the screen is torn down, the services are stopped and the two cache maps are
 * cleared.
 */
package com.calralix.ins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of every audio screen, each through the screen's own code as the app joins it: the
 * screen from its launcher entry, its bound AudioService and AudioCacheService, its playlist
 * manager, and the local server for the live stream and the feed. Each screen is one parameter.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Activity class names in the app's package; each name also prefixes the screen's resource
        // arrays, its playlist manager class and its saved files.
        return Arrays.asList(new Object[][] {
                {"Audio515067"},
                {"Audio515069"},
                {"Audio515073"},
                {"Audio515075"},
                {"Audio515078"},
                {"Audio515070"},
                {"Audio567591"},
                {"Audio515080"},
                {"Audio551889"},
        });
    }

    /**
     * The length, in ms, of every track under the shadow player; 3000 ms shows as "0:03".
     */
    private static final int DURATION = 3000;
    private final String name;
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    public AudioScreenTest(String name) {
        this.name = name;
    }

    @Before
    public void setUp() throws Exception {
        Host.server();
        // The phone's media player: every track plays for three seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        Host.bindServices();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // The full chain runs the screen's own pause and stop steps before destroy, as Android
            // would.
            controller.pause().stop().destroy();
        }
        Host.stopServices();
        // Putting null drops the in-memory map of the shared cache file and of this screen's file,
        // so the next test starts with nothing cached.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap(name + "_cache.dat", null);
    }

    // The screen, as the launcher opens it -------------------------------------------------------

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> type() throws Exception {
        // The parameter is a class name in the app's package, so a screen that is missing fails
        // here with ClassNotFoundException.
        return (Class<? extends Activity>) Class.forName("com.calralix.ins." + name);
    }

    private void open() throws Exception {
        // setup runs the screen through create, start and resume; open returns once the list shows
        // the expected titles.
        controller = Robolectric.buildActivity(type()).setup().visible();
        screen = controller.get();
        Host.settle(() -> rowTitles().equals(expectedTitles()));
    }

    private void restart() throws Exception {
        controller.pause().stop().destroy();
        open();
    }

    private int res(String which) {
        // Looks up, for example, "<name>_track_files" as an array resource; getIdentifier gives 0
        // when there is none.
        return app.getResources().getIdentifier(name + "_track_" + which, "array", app.getPackageName());
    }

    private String[] array(String which) {
        return app.getResources().getStringArray(res(which));
    }

    /** The titles the list should show: the arrays' tracks with the feed's episodes in its place. */
    private List<String> expectedTitles() {
        // For types asset, podcast, live, the list is the first title, "Episode 1", "Episode 2",
        // then the third title.
        List<String> titles = new ArrayList<>();
        String[] types = array("types");
        for (int i = 0; i < types.length; i++) {
            if ("podcast".equals(types[i])) {
                titles.addAll(Arrays.asList("Episode 1", "Episode 2"));
            } else {
                titles.add(array("titles")[i]);
            }
        }
        return titles;
    }

    private int row(String type) {
        String[] types = array("types");
        int row = Arrays.asList(types).indexOf(type);
        // The podcast entry fills two rows, so an entry after it sits one row lower: types asset,
        // podcast, live put live at index 2 and at row 3.
        return row > Arrays.asList(types).indexOf("podcast") ? row + 1 : row;
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private PlaylistAdapter adapter() {
        return (PlaylistAdapter) list().getAdapter();
    }

    private List<String> rowTitles() {
        List<String> titles = new ArrayList<>();
        // adapter() is null until the list is set up; that gives an empty list, which keeps the
        // settle condition false.
        for (int i = 0; adapter() != null && i < adapter().getItemCount(); i++) {
            titles.add(adapter().getItem(i).title);
        }
        return titles;
    }

    private AudioService player() {
        return Host.service(AudioService.class);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void tapRow(int row) throws Exception {
        // findViewHolderForAdapterPosition gives null for a row that isn't laid out, so the screen
        // is laid out first.
        Host.layout(screen);
        list().findViewHolderForAdapterPosition(row).itemView.performClick();
        // Waits until the player plays the tapped row, so that the title, the time and the seek
        // bar can follow it.
        Host.settle(() -> player().isPlaying() && row == player().getPlaylist().getCurrentIndex());
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
    }

    private boolean menu(int id) {
        return screen.onOptionsItemSelected(new RoboMenuItem(id));
    }

    private void rowMenu(int group, int row) {
        // The row goes in as the item id and the action as its group; these tests use group 1 for
        // the ringtone, 4 for share, 6 for track info and 12 for download.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    private static void wait(int ms) {
        // Advances the main looper's clock by ms and runs what falls due, so the player's position
        // and the screen's timers move on.
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Records the playlist manager's broadcasts of one kind until the receiver is unregistered. */
    private BroadcastReceiver listen(String broadcast, List<Intent> received) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        };
        // Action names carry the screen's name, so each screen's manager broadcasts apart from the
        // others.
        IntentFilter filter = new IntentFilter("com.calralix.ins." + name + ".PlaylistManager.broadcast." + broadcast);
        // As in every filter here, the default category is listed so that broadcasts carrying it
        // still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        return receiver;
    }

    // The jobs -----------------------------------------------------------------------------------

    @Test
    public void aScreenStoppedBeforeItsServicesConnectUnbindsThemAndBindsAgainOnStart() throws Exception {
        // Only created and started, without idling, so the service connections haven't been made
        // when the screen stops.
        controller = Robolectric.buildActivity(type()).create().start();
        int bound = shadowOf(app).getBoundServiceConnections().size();
        assertTrue(bound > 0);
        controller.stop();
        // Stopping drops every binding, though none had connected.
        assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
        controller.restart();
        // On restart the screen binds the same number of services again.
        assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void listShowsTheTracksWithTheFeedExpanded() throws Exception {
        open();
        assertEquals(expectedTitles(), rowTitles());
    }

    @Test
    public void tappingATrackPlaysItAndTheTitleTimeAndSeekBarFollow() throws Exception {
        open();
        tapRow(1);
        assertTrue(text(R.id.track_title).contains(array("titles")[1]));
        // 1100 ms into a 3000 ms track: 1100 / 1000 = 1 whole second, shown as "0:01", and 3000
        // gives a total of "0:03".
        wait(1100);
        assertEquals("0:01", text(R.id.time_current));
        assertEquals("0:03", text(R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The seek bar's maximum is the duration in ms, and its progress is at least the 1000 ms
        // played.
        assertEquals(DURATION, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 1000);
    }

    @Test
    public void aRotationKeepsTheListAndThePlayingTrack() throws Exception {
        open();
        tapRow(1);
        wait(1100);
        // recreate stands for a rotation: the activity is destroyed and built again while the
        // bound player keeps playing.
        controller.recreate();
        screen = controller.get();
        Host.settle(() -> rowTitles().equals(expectedTitles()));
        assertEquals(expectedTitles(), rowTitles());
        // Still on row 1, and past the 1000 ms played before the rotation.
        assertEquals(1, player().getPlaylist().getCurrentIndex());
        assertTrue(player().isPlaying() && player().getCurrentPosition() >= 1000);
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumesAndStopStops() throws Exception {
        open();
        tapRow(0);
        click(R.id.pause);
        Host.settle(() -> player().isPaused());
        View time = screen.findViewById(R.id.time_current);
        boolean hidden = false;
        boolean shown = false;
        // Four samples 500 ms apart, over 2 s; a blinking time shows both states among them.
        for (int i = 0; i < 4; i++) {
            wait(500);
            hidden |= time.getVisibility() == View.INVISIBLE;
            shown |= time.getVisibility() == View.VISIBLE;
        }
        assertTrue(hidden && shown);
        click(R.id.play);
        Host.settle(() -> player().isPlaying());
        // Once playing again, the time stays visible at each sample.
        for (int i = 0; i < 4; i++) {
            wait(500);
            assertEquals(View.VISIBLE, time.getVisibility());
        }
        menu(R.id.stop);
        Host.settle(() -> player().isStopped());
        // Stopping resets the shown position to zero.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void aTrackThatFailsToPlayShowsItsError() throws Exception {
        int live = Arrays.asList(array("types")).indexOf("live");
        // The shadow player throws this IOException when the live stream's file is set as its
        // source.
        ShadowMediaPlayer.addException(DataSource.toDataSource(array("files")[live]), new IOException("unreachable"));
        open();
        Host.layout(screen);
        list().findViewHolderForAdapterPosition(row("live")).itemView.performClick();
        // The expected text is the failure string formatted with the track's title; the
        // assertion's message shows the title actually shown.
        String error = app.getString(R.string.audio_service_unable_to_play, array("titles")[live]);
        assertTrue(text(R.id.track_title), Host.settle(() -> text(R.id.track_title).contains(error)));
    }

    @Test
    public void nextAndPreviousMoveThroughTheList() throws Exception {
        open();
        tapRow(0);
        click(R.id.next);
        Host.settle(() -> player().getPlaylist().getCurrentIndex() == 1 && player().isPlaying());
        assertEquals(array("titles")[1], player().getCurrentItem().title);
        click(R.id.prev);
        Host.settle(() -> player().getPlaylist().getCurrentIndex() == 0 && player().isPlaying());
        assertEquals(array("titles")[0], player().getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenuAreKeptAcrossARestart() throws Exception {
        open();
        click(R.id.indicator_shuffle);
        // Each button steps through its modes and toasts the new one: shuffle goes from off to on,
        // and repeat to the current song.
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // The menu sets repeat to all and shuffle to off; after the restart the repeat button
        // moves from all to off and shuffle from off to on, which shows the menu's choices were
        // kept.
        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_off);
        restart();
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsThePlayingTrackFromTheMenuAndARowsTrack() throws Exception {
        open();
        int live = row("live");
        // Playing the live row makes it the current track for the share menu item.
        tapRow(live);
        menu(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        String liveUrl = array("files")[Arrays.asList(array("types")).indexOf("live")];
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains(liveUrl));
        // Group 4 on row 0 shares that row's track, not the one playing.
        rowMenu(4, 0);
        sent = shadowOf(screen).getNextStartedActivity();
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains(array("titles")[0]));
    }

    private View trackInfo() throws Exception {
        // Waits for a showing dialog with a title view, whichever track-info dialog it is.
        Host.settle(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @Test
    public void trackInfoShowsAnAssetsTagsAndTheLiveStreamsListeners() throws Exception {
        // Tags set for the first file, then read back through the track-info dialog.
        Host.tagAsset(array("files")[0], MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tagged Artist");
        Host.tagAsset(array("files")[0], MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        open();
        rowMenu(6, 0);
        View info = trackInfo();
        assertEquals("Tagged Artist", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("2019", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        // Robolectric prepares a managed dialog only when it creates it, where Android prepares it
        // at each show: the closed dialog is removed so that the next one is prepared.
        screen.removeDialog(2);

        // The live row's dialog shows the stream statistics from the local server: online, at 128
        // kbit/s.
        rowMenu(6, row("live"));
        View live = trackInfo();
        String stats = ((TextView) live.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(stats, stats.contains(app.getString(R.string.metadata_status_online)));
        assertTrue(stats, stats.contains(app.getString(R.string.metadata_bitrate, "128")));
    }

    @Test
    public void aRotationWhileAnAssetsTrackInfoLoadsShowsItOnceTheScreenIsBack() throws Exception {
        open();
        // The info request is made before recreate, so its answer arrives once the new screen is
        // up.
        rowMenu(6, 0);
        controller.recreate();
        screen = controller.get();
        // Android restores the waiting dialog (3) before the list has loaded again; Robolectric
        // keeps managed dialogs apart and restores none, so the host's part is done here.
        screen.showDialog(3);
        View info = trackInfo();
        // The dialog shows the first row's title.
        assertEquals(array("titles")[0], ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    public void aFailedStreamLookupShowsTheToast() throws Exception {
        open();
        // With the server stopped, the stream lookup fails and the screen is expected to toast.
        Host.server().stop();
        rowMenu(6, row("live"));
        String toast = app.getString(R.string.unable_to_get_track_info);
        assertTrue(Host.settle(() -> toast.equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void aStreamWithoutAStatusPageIsRememberedAndNotAskedAgain() throws Exception {
        // Counts the requests made to the status-page server.
        AtomicInteger asked = new AtomicInteger();
        HttpServer noStatusPage = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        noStatusPage.createContext("/", exchange -> {
            asked.incrementAndGet();
            // Every request gets a 404 with no body, so the stream has no status page.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        noStatusPage.start();
        try {
            open();
            int live = row("live");
            AudioItem stream = adapter().getItem(live);
            // Points the live row at this server before asking for its info.
            stream.uri = "http://localhost:" + noStatusPage.getAddress().getPort() + "/live";
            rowMenu(6, live);
            String toast = app.getString(R.string.unable_to_get_track_info);
            // The first lookup gets the 404 and leads to the failure toast.
            assertTrue(Host.settle(() -> toast.equals(ShadowToast.getTextOfLatestToast())));
            rowMenu(6, live);
            View info = trackInfo();
            assertEquals(stream.title, ((TextView) info.findViewById(R.id.title_text)).getText().toString());
            // The second lookup shows the dialog with the title and makes no new request, so there
            // is one request in all.
            assertEquals(1, asked.get());
        } finally {
            noStatusPage.stop(0);
        }
    }

    @Test
    public void setAsRingtoneAsksForStorageFirstThenSetsTheSound() throws Exception {
        // External storage is mounted, so only the missing permission stands in the way.
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        open();
        rowMenu(1, 0);
        // Without the permission nothing is started, and request code 1 is asked for.
        assertNull(shadowOf(app).peekNextStartedService());
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        rowMenu(1, 0);
        // After the grant, the same item sets the default ringtone.
        assertTrue(Host.settle(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null));
    }

    @Test
    public void refreshSavesTheExpandedPlaylistAndARestartLoadsIt() throws Exception {
        List<Intent> saves = new ArrayList<>();
        BroadcastReceiver receiver = listen("PLAYLIST_SAVED", saves);
        // The first expansion's save comes after its list shows; the refresh's is the second.
        open();
        // The first save follows the list's first expansion.
        assertTrue(Host.settle(() -> saves.size() == 1));
        File saved = app.getFileStreamPath(name + "_playlist.json");
        // The file is deleted, so its existence afterwards proves that the refresh wrote it.
        saved.delete();
        menu(R.id.refresh);
        assertTrue(Host.settle(() -> saves.size() == 2));
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        assertTrue(saved.exists());
        // With the server down, the restart can't fetch the feed, so the titles have to come from
        // the saved playlist.
        Host.server().stop();
        restart();
        assertEquals(expectedTitles(), rowTitles());
    }

    @Test
    public void anExpandAfterACancelReportsOnlyTheCancellation() throws Exception {
        open();
        String prefix = "com.calralix.ins." + name + ".PlaylistManager.";
        List<Intent> errors = new ArrayList<>();
        BroadcastReceiver receiver = listen("ERROR", errors);
        Class<?> manager = Class.forName("com.calralix.ins." + name + "_PlaylistManager");
        // CANCEL, then EXPAND, go straight to the screen's playlist manager, the second with the
        // four resource ids an expand needs.
        app.startService(new Intent(prefix + "action.CANCEL", null, app, manager));
        app.startService(new Intent(prefix + "action.EXPAND", null, app, manager)
                .putExtra("com.calralix.ins.PlaylistManager.extra.FILES_RES_ID", res("files"))
                .putExtra("com.calralix.ins.PlaylistManager.extra.TITLES_RES_ID", res("titles"))
                .putExtra("com.calralix.ins.PlaylistManager.extra.DESCRIPTIONS_RES_ID", res("descriptions"))
                .putExtra("com.calralix.ins.PlaylistManager.extra.TRACK_TYPES_RES_ID", res("types")));
        Host.settle(() -> !errors.isEmpty());
        // After the first error the test sleeps and settles again, so that a second error
        // broadcast, if any came, would be counted.
        Thread.sleep(200);
        Host.settle(() -> true);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        assertEquals(1, errors.size());
        // The one error carries the cancellation status.
        assertEquals("CANCELLED_EXPANDING", errors.get(0).getStringExtra("com.calralix.ins.PlaylistManager.extra.STATUS"));
    }

    @Test
    public void downloadFromARowsMenuReachesTheCache() throws Exception {
        open();
        // An episode row from the feed; its URI names the file to cache.
        int episode = rowTitles().indexOf("Episode 1");
        String uri = adapter().getItem(episode).uri;
        // Group 12 on that row asks for a download, which reaches the bound cache service.
        rowMenu(12, episode);
        AudioCacheService cache = Host.service(AudioCacheService.class);
        assertTrue(Host.settle(() -> cache.isCached(uri)));
        assertNotNull(cache.getFilePath(uri));
        // The cached file exists at the path the cache reports.
        assertTrue(new File(cache.getFilePath(uri)).exists());
    }
}
