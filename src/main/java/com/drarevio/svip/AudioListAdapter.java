package com.drarevio.svip;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;

class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {
    interface OnItemClickListener {
        void onItemClick(int position);
    }

    interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }

    AudioListAdapter(Context context, OnItemClickListener clickListener,
            OnItemContextMenuListener contextMenuListener, Playlist playlist) {
        // placeholder
    }

    void setPlaylist(Playlist playlist) {
        // placeholder
    }

    AudioItem getItem(int position) {
        return null; // placeholder
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return null; // placeholder
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // placeholder
    }

    @Override
    public int getItemCount() {
        return 0; // placeholder
    }
}
