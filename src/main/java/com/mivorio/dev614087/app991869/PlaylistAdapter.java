/*
 * Adapts a Playlist to RecyclerView rows. Each row shows the title (or the URL when there is no
 * title), the description, and a state mark on the current track. Row taps go to
 * OnItemClickListener. A long press builds the player and cache menu entries at order 1 and then
 * hands the menu to OnContextMenuCreateListener, which may add or remove entries. Every entry uses
 * its group id for the action and its item id for the row position.
 */
package com.mivorio.dev614087.app991869;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: title, description and a play or pause mark on the current track. A tap
 * reaches the OnItemClickListener; a long press opens the context menu with the player and cache
 * entries (group = action, item id = position) followed by the screen's own entries.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnContextMenuCreateListener {
        void onContextMenuCreate(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnContextMenuCreateListener menuListener;
    private final int rowLayoutRes;
    /**
     * Null means no rows; setPlaylist swaps it and redraws every row.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener, OnContextMenuCreateListener menuListener,
                           Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // With a null list the count is 0, so onBindViewHolder is never asked for a row and may
        // read the list without a null check.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.url);
        holder.description.setText(item.description);
        String state = "";
        // Only the current row gets a mark, and only while playing or paused; every other row is
        // reset to an empty string because holders are reused.
        if (position == playlist.getCurrentIndex()) {
            if (playlist.playbackState == AudioService.PlaybackState.Playing) {
                state = "\u25B6";
            } else if (playlist.playbackState == AudioService.PlaybackState.Paused) {
                state = "\u2016";
            }
        }
        holder.state.setText(state);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (TextView) row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can return -1 for a row being removed; the listener receives it
            // as is and must check.
            clickListener.onItemClick(getAdapterPosition());
        }

        /** The player entries sort after the screen's (order 1); the cache entries only for files that can be downloaded. */
        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            AudioItem item = playlist.getItem(position);
            // Order 1 puts these entries after any the listener adds with order 0.
            menu.add(14, position, 1, R.string.audio_context_menu_play);
            if (position == playlist.getCurrentIndex()) {
                if (playlist.playbackState == AudioService.PlaybackState.Playing) {
                    // Pause is offered only while playing; stop is offered whenever the state is
                    // not stopped, and restart is always offered for the current row.
                    menu.add(16, position, 1, R.string.audio_context_menu_pause);
                }
                if (playlist.playbackState != AudioService.PlaybackState.Stopped) {
                    menu.add(17, position, 1, R.string.audio_context_menu_stop);
                }
                menu.add(18, position, 1, R.string.audio_context_menu_restart);
            }
            // Live streams and items that are not playable get no download, cancel or delete
            // entries.
            if (item.isPlayable() && !item.source.isLive()) {
                menu.add(11, position, 1, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 1, R.string.audio_context_menu_download);
                menu.add(13, position, 1, R.string.audio_context_menu_cancel_download);
                menu.add(19, position, 1, R.string.audio_context_menu_delete_download);
            }
            // Called last so the listener sees every entry above and can remove groups as well as
            // add them.
            menuListener.onContextMenuCreate(menu, position);
        }
    }
}
