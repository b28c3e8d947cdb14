/*
 * Connects a Playlist to a RecyclerView. Each row shows a track's title and description, with the
 * current track in bold. The click and context-menu listeners are attached once per created row
 * and read the row's adapter position when the event happens, so recycled rows report their
 * current track. A long press first lets the screen's ContextMenuListener add its entries, then
 * adds the track entries: the group id names the action and the item id carries the position, so
 * onContextItemSelected can recover both. setPlaylist swaps the list and redraws every row.
 */
package com.calralix.ins;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The track list: one row per track (title and description), the current track in bold. A tap
 * plays the track; a long press opens the screen's context menu, followed by the list's own
 * entries (groups 11 to 19, item id = position) that apply to the track.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.Row> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    static class Row extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        Row(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            description = (TextView) view.findViewById(R.id.description);
        }
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * May be null, in which case the list shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row because the whole list, including the current track, may have changed.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public Row onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is created once, and the listeners read getAdapterPosition at event time instead
        // of capturing a position, so a recycled row reports the track it currently shows.
        final Row row = new Row(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
        row.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is passed on as is; RecyclerView gives NO_POSITION (-1) while the
                // row is between layouts.
                clickListener.onItemClick(row.getAdapterPosition());
            }
        });
        row.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                int position = row.getAdapterPosition();
                menuListener.onCreateItemContextMenu(menu, position);
                addTrackEntries(menu, position);
            }
        });
        return row;
    }

    @Override
    public void onBindViewHolder(Row row, int position) {
        AudioItem item = getItem(position);
        row.title.setText(item.title);
        row.description.setText(item.description);
        // Only the row at currentIndex is bold, and -1 makes no row bold. A change of current
        // track shows only after the rows are bound again.
        row.title.setTypeface(null, position == playlist.getCurrentIndex() ? Typeface.BOLD : Typeface.NORMAL);
    }

    /** The entries the screen handles in onContextItemSelected that apply to the track. */
    private void addTrackEntries(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        // Downloads apply only to downloadable tracks that are not live streams.
        boolean downloadable = item.isDownloadable() && !item.source.isLiveStream();
        boolean current = playlist.isCurrentIndex(position);
        if (downloadable) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        // Play is always offered; pause and stop only for the current track; reset progress for a
        // downloadable or current track.
        menu.add(14, position, 0, R.string.audio_context_menu_play);
        if (downloadable) {
            menu.add(15, position, 0, R.string.audio_context_menu_stream);
        }
        if (current) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
        }
        if (downloadable || current) {
            menu.add(18, position, 0, R.string.audio_context_menu_reset_progress);
        }
        if (downloadable) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }
}
