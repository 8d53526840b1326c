/*
 * Binds a Playlist to a RecyclerView, one row per track, and reports clicks and context-menu
 * requests to the two listeners by adapter position. The playlist reference is shared with the
 * caller. Its current index and playbackState are read again at each bind, so a caller that
 * changes them must notify the adapter for rows to refresh. A null playlist shows an empty list.
 */
package com.dravabex.diamondplatnumzsongs;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows one row per playlist track. The current track's row is bold and marked playing or
 * paused from the playlist's playback state.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    public interface ItemClickListener {
        void onItemSelected(int position);
    }

    public interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu contextMenu, int itemPosition);
    }

    /**
     * Created once from the constructor's context and reused for every row.
     */
    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    /**
     * Package-private and not final, so it can be swapped through setPlaylist or directly.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
                           ItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full refresh, because the new playlist can differ in size and in current track.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Returning 0 for a null playlist means onBindViewHolder is never called without one.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A null item leaves the title empty instead of failing.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item != null ? item.title : null);
        boolean current = position == playlist.getCurrentIndex();
        holder.itemView.setSelected(current);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        AudioService.PlaybackState state = playlist.playbackState;
        // Preparing shows the play icon too, so a track that is still loading already looks like
        // it is playing.
        if (current && (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)) {
            holder.state.setImageResource(android.R.drawable.ic_media_play);
            holder.state.setVisibility(View.VISIBLE);
        } else if (current && state == AudioService.PlaybackState.Paused) {
            holder.state.setImageResource(android.R.drawable.ic_media_pause);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the icon's space in the layout, and clearing the drawable stops a
            // recycled row from keeping another row's icon.
            holder.state.setImageDrawable(null);
            holder.state.setVisibility(View.INVISIBLE);
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final ImageView state;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.playlist_item_title);
            state = itemView.findViewById(R.id.playlist_item_state);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the list is being
                // updated, and that value is passed through as is.
                clickListener.onItemSelected(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) {
                contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
