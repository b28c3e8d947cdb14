/*
 * Exercises Playlist's navigation, shuffle, persistence and building. advance and previous are
 * checked under each repeat mode, where -1 after the last track means no track is current.
 * Shuffled and fresh lists are compared by three equality methods. A list is saved and reloaded
 * through PlaylistFile in the app's storage. Podcast entries are expanded from a LocalAudioServer
 * on a free port, and a list is built from the app's string-array resources.
 */
package com.calralix.ins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import com.calralix.ins.localserver.LocalAudioServer;
import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Three plain audio tracks with empty descriptions, so each test starts from a newly built
     * list.
     */
    private static Playlist threeTracks() {
        return new Playlist.PlaylistBuilder("test/list", "Test")
                .addTracks(new String[] {"a.ogg", "b.ogg", "c.ogg"}, new String[] {"A", "B", "C"},
                        new String[] {"", "", ""}, new String[] {"audio", "audio", "audio"})
                .build();
    }

    @Test
    public void advanceAndPreviousFollowRepeatMode() {
        Playlist playlist = threeTracks();
        // On a fresh list the first MANUAL advance lands on 0, while a later one from index 1 goes
        // to 2. The expected values therefore depend on starting from a new list.
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        // Under the default repeat mode, previous from the first track stays at 0 rather than
        // wrapping.
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        // END_OF_TRACK from the last track gives -1 when nothing repeats.
        playlist.advance(Playlist.AdvanceReason.END_OF_TRACK);
        assertEquals(-1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(1);
        // ONE_TRACK replays index 1 only for END_OF_TRACK. The MANUAL advance that follows still
        // moves on to 2.
        playlist.advance(Playlist.AdvanceReason.END_OF_TRACK);
        assertEquals(1, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps forward from 2 to 0, and previous wraps back from 0 to 2.
        playlist.advance(Playlist.AdvanceReason.END_OF_TRACK);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndVisitsEachOnce() {
        Playlist playlist = threeTracks();
        playlist.setCurrentIndex(1);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling must leave index 1 as the current track, so only the order of the other tracks
        // can change.
        playlist.shuffle();
        assertEquals(1, playlist.getCurrentIndex());
        Set<Integer> seen = new HashSet<>();
        // Three END_OF_TRACK advances must visit three different indices and then reach -1. The
        // shuffled order covers each track once, and the default repeat mode still stops after the
        // last one.
        for (int i = 0; i < 3; i++) {
            seen.add(playlist.getCurrentIndex());
            playlist.advance(Playlist.AdvanceReason.END_OF_TRACK);
        }
        assertEquals(3, seen.size());
        assertEquals(-1, playlist.getCurrentIndex());

        Playlist other = threeTracks();
        // isSameAs holds between the shuffled list and a fresh one with the same tracks, but
        // matches fails and isSameOrder fails from the fresh list's side. Each of the three holds
        // between a list and itself.
        assertTrue(playlist.isSameAs(other));
        assertFalse(playlist.matches(other));
        assertTrue(playlist.matches(playlist));
        assertFalse(other.isSameOrder(playlist));
        assertTrue(playlist.isSameOrder(playlist));
    }

    @Test
    public void fileRoundTripKeepsTracksModesAndOrder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist playlist = threeTracks();
        // Every field set here is checked after the reload, so the file must carry the artist,
        // repeat mode, player state, current index and shuffled order.
        playlist.getItem(0).artist = "Artist";
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.playerState = AudioService.PlaybackState.Paused;
        playlist.setCurrentIndex(2);
        // After shuffle the order need not be the order of addition, so isSameOrder below checks
        // that the saved order is read back.
        playlist.shuffle();
        new Playlist.PlaylistFile(playlist).save(context, "test_playlist.json");

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(context, "test_playlist.json");
        Playlist read = file.getPlaylist(context);
        assertTrue(read.isSameAs(playlist));
        assertTrue(read.isSameOrder(playlist));
        assertEquals(2, read.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals(AudioService.PlaybackState.Paused, read.playerState);
        assertEquals("Artist", read.getItem(0).artist);
        // load must fill lastModified with a positive value.
        assertTrue(file.lastModified > 0);

        try {
            // Loading a name that was never saved must throw FileNotFoundException; fail catches a
            // load that returns quietly.
            new Playlist.PlaylistFile().load(context, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void expanderPutsEpisodesInTheFeedsPlaceAndLeavesOutADeadFeed() throws Exception {
        // Port 0 takes a free port, so every URL below is built from getPort.
        LocalAudioServer server = LocalAudioServer.start(0);
        try {
            String base = "http://localhost:" + server.getPort();
            Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder("test/list", "Test");
            // A new builder is pending. After build it is neither pending nor running, so build
            // returns only once the feed lookups have ended.
            assertTrue(expander.isPending());
            // Four entries go in and four come out. feed.rss expands into Episode 1 and Episode 2,
            // while gone.rss gets a 404 from the server and is left out. The result is A, Live,
            // Episode 1 and Episode 2.
            Playlist playlist = expander.addTracks(
                    new String[] {"a.ogg", base + "/live", base + "/feed.rss", base + "/gone.rss"},
                    new String[] {"A", "Live", "Feed", "Gone"}, new String[] {"", "", "", ""},
                    new String[] {"audio", "live", "podcast", "podcast"}).build();
            assertFalse(expander.isPending() || expander.isRunning());
            assertEquals(4, playlist.size());
            assertEquals("A", playlist.getItem(0).title);
            assertTrue(playlist.getItem(1).source.isLiveStream());
            assertEquals("Episode 1", playlist.getItem(2).title);
            assertEquals(base + "/episodes/2.wav", playlist.getUri(3));
            // An episode taken from the feed is downloadable.
            assertTrue(playlist.getItem(3).isDownloadable());
        } finally {
            server.stop();
        }
    }

    @Test
    public void screenArraysBuildTheUnexpandedList() {
        Context context = RuntimeEnvironment.getApplication();
        // The screen's type and file arrays count as expandable, yet the list built from them
        // below is not expanded.
        assertTrue(Playlist.isExpandable(context, R.array.Audio515067_track_types, R.array.Audio515067_track_files));
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context).fromResources(context,
                R.array.Audio515067_track_files, R.array.Audio515067_track_titles,
                R.array.Audio515067_track_descriptions, R.array.Audio515067_track_types);
        // The id is set after fromResources and before build; the resulting folder is expected to
        // be empty.
        builder.id = "Audio515067/playlist_954202_834511_515067";
        Playlist playlist = builder.build();
        assertEquals(4, playlist.size());
        assertTrue(playlist.getItem(0).isAsset());
        assertEquals("Morning Bells", playlist.getItem(0).title);
        assertTrue(playlist.getItem(2).source.isLiveStream());
        assertFalse(playlist.getItem(2).isDownloadable());
        // The podcast entry keeps source PODCAST and is not downloadable, because no expansion
        // took place.
        assertEquals(AudioItem.Source.PODCAST, playlist.getItem(3).source);
        assertFalse(playlist.getItem(3).isDownloadable());
        assertEquals("", playlist.folder);
    }
}
