/*
 * Binds a Playlist to a RecyclerView: the row count and row data are read from the playlist on
 * each bind. Clicks and context-menu requests go back to the owner as adapter positions.
 * setPlaylist swaps the source and rebinds every row. A null playlist shows zero rows.
 */
package com.drarevio.svip;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track: its title, and its description where it has one. The playlist's current
 * track is shown activated.
 */
class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {
    interface OnItemClickListener {
        void onItemClick(int position);
    }

    interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    /**
     * Replaced by setPlaylist and may be null, which getItemCount treats as empty.
     */
    private Playlist playlist;

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;

        ViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.item_title);
            descriptionView = itemView.findViewById(R.id.item_description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
            // removed or laid out again, and that value is passed on unchanged.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The listener fills the menu for the pressed row; the position is read when the menu
            // opens, not when the row was bound.
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }

    AudioListAdapter(Context context, OnItemClickListener clickListener,
            OnItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, which also refreshes which row shows as activated.
        notifyDataSetChanged();
    }

    AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent only supplies the
        // layout parameters.
        return new ViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.titleView.setText(item.title);
        // A null or empty description hides its view (GONE), so the row shrinks to its title
        // alone.
        boolean hasDescription = item.description != null && item.description.length() > 0;
        holder.descriptionView.setText(item.description);
        holder.descriptionView.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
        // The activated state reflects the current track as of this bind.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    @Override
    public int getItemCount() {
        // RecyclerView binds only positions below this count, so onBindViewHolder runs only while
        // a playlist is set.
        return playlist != null ? playlist.size() : 0;
    }
}
