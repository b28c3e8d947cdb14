/*
 * Runs two background tasks against local data and checks what reaches their listeners.
 * IcyLookupTask is pointed at a LocalAudioServer's live stream, once while a listener is connected
 * and once after the server is stopped. AssetInfoTask reads tags that the test first registers
 * with Robolectric's metadata retriever for one asset. Each task is started with execute and then
 * passed to finish, which waits for the background work and delivers the result on the main
 * thread.
 */
package com.calralix.ins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import com.calralix.ins.localserver.LocalAudioServer;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    /** What an IcyLookupTask told its listener. */
    static class IcyAnswer implements IcyLookupTask.ResultListener {
        /**
         * Holds whichever callback ran; the fields of the other callback keep their defaults, null
         * or 0.
         */
        StreamStats info;
        String badUri;
        int code;

        @Override
        public void onResult(StreamStats trackInfo) {
            info = trackInfo;
        }

        @Override
        public void onError(String html, int code) {
            badUri = html;
            this.code = code;
        }
    }

    /** Waits for the task's background work, then runs its answer on the main thread. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // get blocks until the background work ends, or throws TimeoutException after 30 s. The
        // listener is called from a step posted to the main looper, so idling the looper is what
        // delivers the result.
        task.get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void icyLookupReadsTheStatusPageAndTheStreamTitle() throws Exception {
        LocalAudioServer server = LocalAudioServer.start(0);
        String live = "http://localhost:" + server.getPort() + "/live";
        // The server counts a listener before it writes the first stream byte, so reading one byte
        // makes sure the count is 1 before the lookup runs.
        InputStream listener = new URL(live).openStream();
        try {
            listener.read();
            IcyAnswer answer = new IcyAnswer();
            finish(new IcyLookupTask(answer, null).execute(live));

            StreamStats info = answer.info;
            // The status page lists listeners, status, peak, maximum, clients, bitrate and title.
            // Here that gives 1, 1, 1, 100, 1, 128 and "song 1", since less than a minute has
            // passed since the server started.
            assertEquals(1, info.streamStatus);
            assertEquals(1, info.currentListeners);
            assertEquals(1, info.uniqueListeners);
            assertEquals(1, info.peakListeners);
            assertEquals(100, info.maxListeners);
            assertEquals(128, info.bitrate);
            assertEquals("Calralix Live song 1", info.getSongTitle());
        } finally {
            listener.close();
            server.stop();
        }
    }

    @Test
    public void icyLookupOfADeadStreamReportsAnIoErrorWithTheStreamUri() throws Exception {
        LocalAudioServer server = LocalAudioServer.start(0);
        String live = "http://localhost:" + server.getPort() + "/live";
        // Stopping the server first leaves nothing listening at the URI, so the lookup must fail.
        server.stop();
        IcyAnswer answer = new IcyAnswer();
        finish(new IcyLookupTask(answer, null).execute(live));

        assertNull(answer.info);
        assertEquals(live, answer.badUri);
        // onError receives the stream URI as its first argument and -2 as the code.
        assertEquals(-2, answer.code);
    }

    @Test
    public void assetInfoTaskReadsTheTags() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio515067/morning_bells.ogg");
        // The metadata is registered under this data source, built from the same descriptor,
        // offset and length that the task is given.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Calralix");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Mornings");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        // A one-element array lets the anonymous listener store its result for the assertions.
        final TrackInfo[] tags = new TrackInfo[1];
        finish(new AssetInfoTask(new TrackInfoListener() {
            @Override
            public void onTrackInfo(TrackInfo trackInfo) {
                tags[0] = trackInfo;
            }
        }).execute(afd));

        assertEquals("Calralix", tags[0].artist);
        assertEquals("Mornings", tags[0].album);
        assertEquals("2024", tags[0].year);
    }
}
