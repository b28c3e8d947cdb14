/*
 * Checks that PlaylistAdapter, bound to a real RecyclerView under Robolectric, builds each row's
 * context menu from both the caller's listener and entries of its own that depend on the row's
 * track, and sends a row tap to the click listener with that row's position. The list is measured
 * and laid out at a fixed size so its rows exist as child views. Each row's menu is then built
 * through the framework, and the group ids of its entries are compared with a list expected for
 * that row.
 */
package com.calralix.ins;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    @Test
    public void rowsOfferTheEntriesThatApplyToTheirTrack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Three tracks of different kinds: an asset path, an HTTP .wav file and a stream typed
        // "live". The expected menus below differ from row to row accordingly.
        Playlist playlist = new Playlist.PlaylistBuilder("test/list", "Test").addTracks(
                new String[] {"Audio515067/morning_bells.ogg", "http://localhost:8777/episodes/1.wav",
                        "http://localhost:8777/live"},
                new String[] {"Bells", "Episode", "Live"}, new String[] {"", "", ""},
                new String[] {"audio", "audio", "live"}).build();
        playlist.setCurrentIndex(0);
        final List<Integer> clicked = new ArrayList<>();
        PlaylistAdapter adapter = new PlaylistAdapter(activity, new PlaylistAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                clicked.add(position);
            }
        }, new PlaylistAdapter.ContextMenuListener() {
            @Override
            public void onCreateItemContextMenu(ContextMenu menu, int position) {
                // Group 6 is the listener's own entry, and every expected list below starts with
                // 6, so the listener's entry must come before the adapter's.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
        }, playlist, R.layout.audio_list_row_audio515067);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        // A RecyclerView creates no child views until it is measured and laid out, so getChildAt
        // would return null without these two calls.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        // Row 0, the asset and current track, expects groups 6, 14, 16, 17 and 18; row 1, the
        // .wav, expects eight groups; row 2, the live stream, expects only 6 and 14.
        assertEquals(Arrays.asList(6, 14, 16, 17, 18), groups(list.getChildAt(0), 0));
        assertEquals(Arrays.asList(6, 11, 12, 13, 14, 15, 18, 19), groups(list.getChildAt(1), 1));
        assertEquals(Arrays.asList(6, 14), groups(list.getChildAt(2), 2));
        // The tap on row 1 must reach onItemClick exactly once, with position 1.
        list.getChildAt(1).performClick();
        assertEquals(Arrays.asList(1), clicked);
    }

    /** The context menu's groups, checking that each entry carries the row's position. */
    private static List<Integer> groups(View row, int position) {
        // createContextMenu lets the row's own onCreateContextMenu and its registered listener add
        // entries to this builder.
        ContextMenuBuilder menu = new ContextMenuBuilder(row.getContext());
        row.createContextMenu(menu);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            // Every entry's item id must equal the row position, so a chosen entry can be traced
            // back to its track.
            assertEquals(position, menu.getItem(i).getItemId());
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }
}
