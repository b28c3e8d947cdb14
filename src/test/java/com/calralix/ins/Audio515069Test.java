package com.calralix.ins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Audio515069's own path: a stream whose server has no status page is not asked again. */
@RunWith(RobolectricTestRunner.class)
public class Audio515069Test {

    private ActivityController<Audio515069> controller;
    private HttpServer noStatusPage;

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        Host.stopServices();
        noStatusPage.stop(0);
    }

    @Test
    public void aStreamWithoutAStatusPageGetsTheItemsOwnInfoTheSecondTime() throws Exception {
        Host.server();
        Host.bindServices();
        final AtomicInteger asked = new AtomicInteger();
        noStatusPage = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        noStatusPage.createContext("/", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        noStatusPage.start();
        controller = Robolectric.buildActivity(Audio515069.class).setup().visible();
        final Audio515069 screen = controller.get();
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        Host.settle(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);
        int live = Arrays.asList(screen.getResources().getStringArray(R.array.Audio515069_track_types)).indexOf("live");
        AudioItem stream = ((PlaylistAdapter) list.getAdapter()).getItem(live);
        stream.uri = "http://localhost:" + noStatusPage.getAddress().getPort() + "/live";

        trackInfo(screen, live);
        String toast = screen.getString(R.string.unable_to_get_track_info);
        assertTrue(Host.settle(() -> toast.equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(1, asked.get());

        trackInfo(screen, live);
        assertTrue(Host.settle(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null));
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(stream.title, ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(stream.description, ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(1, asked.get());
    }

    private static void trackInfo(Audio515069 screen, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
    }
}
