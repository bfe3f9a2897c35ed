/*
 * Shows a playlist's tracks as RecyclerView rows and passes row clicks and context-menu requests
 * to the two listeners by adapter position. The playlist can be null, which means no rows, or
 * replaced through setPlaylist, which redraws every row. Each bind asks the playlist for the item
 * and whether it is the current index. It bolds and activates the current row, hides an empty
 * description, and picks a play or pause icon from the playlist's player state. Rows opt into the
 * divider decoration that the adapter adds when it is attached.
 */
package com.ixlevan.usanews;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows the tracks of a {@link Playlist}, one row per track from the station's row layout (views
 * row_title, row_description and row_state). The current track's row has a bold title and shows
 * the playlist's player state.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A new playlist can differ in size and in its current track, so every row is bound again
        // rather than only the changed ones.
        notifyDataSetChanged();
    }

    /** The AudioItem at position, or null for a bad position or no playlist. */
    public Object getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        // A count of 0 for a null playlist keeps RecyclerView from calling onBindViewHolder, which
        // reads the playlist without a null check.
        return playlist == null ? 0 : playlist.size();
    }

    /** No screen adds a divider to its list, so the adapter does. */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        recyclerView.addItemDecoration(
                new SelectiveDividerItemDecoration(context, null, LinearLayoutManager.VERTICAL));
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed so the row layout's layout params apply, and attachToRoot is false
        // because RecyclerView adds the row itself.
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item.title);
        // Rows are recycled, so each bind sets the typeface, visibility and activated state both
        // ways; otherwise a reused row keeps the bold title or icon from an earlier position.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
        holder.itemView.setActivated(current);
        // For the current row, Paused shows ic_media_pause, any other state except Stopped shows
        // ic_media_play, and Stopped hides the icon like a non-current row.
        if (current && playlist.playerState != AudioService.PlaybackState.Stopped) {
            holder.state.setImageResource(playlist.playerState == AudioService.PlaybackState.Paused
                    ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            holder.state.setVisibility(View.GONE);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener,
            SelectiveDividerItemDecoration.DividerAware {

        final TextView title;
        final TextView description;
        final ImageView state;

        RowHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            state = (ImageView) itemView.findViewById(R.id.row_state);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) if the row left the adapter
            // before the click is handled, and that value is passed on unchanged.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }

        @Override
        public boolean isDividerEnabled() {
            // Returns true for every row, so the divider decoration applies to each row of this
            // list.
            return true;
        }
    }
}
