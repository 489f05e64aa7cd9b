/*
 * Shows a Playlist in a RecyclerView. The row count and the rows come from the playlist's size and
 * getItem, and rows are inflated from the layout given to the constructor. Each TrackHolder
 * reports a tap or a context-menu request to the two listeners as the row's current adapter
 * position. setPlaylist swaps the whole list and redraws every row; a null playlist shows no rows.
 */
package com.valterio.alanwalker.offlinelengkap;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist, one row per track with its title and description. A tap plays the track and a
 * long press opens the track's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int trackIndex);
    }

    public interface OnTrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int trackIndex);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * Read at bind time, so changes made to the same Playlist, such as a shuffle, appear only
     * after a notify call.
     */
    private Playlist playlist;

    /**
     * Either listener may be null; that kind of event is then ignored.
     */
    public PlaylistAdapter(Context context, OnTrackClickListener clickListener, OnTrackMenuListener menuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // There is no diff between the old and new lists, so every row is rebound.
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
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself.
        return new TrackHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = getItem(position);
        // Guards a position that is past the end of a playlist that shrank before the adapter was
        // notified.
        if (item == null) {
            return;
        }
        holder.title.setText(item.title);
        // Rows are recycled, so the description is made VISIBLE again here after a row without one
        // set it to GONE; GONE also frees its space.
        if (item.description != null && item.description.length() > 0) {
            holder.description.setText(item.description);
            holder.description.setVisibility(View.VISIBLE);
        } else {
            holder.description.setVisibility(View.GONE);
        }
    }

    final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackHolder(View itemView) {
            super(itemView);
            // The row layout must contain views with the ids title and description, or binding
            // fails on null.
            title = (TextView) itemView.findViewById(R.id.title);
            description = (TextView) itemView.findViewById(R.id.description);
            itemView.setOnClickListener(this);
            // Makes the row long-clickable: a long press shows this row's context menu.
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // NO_POSITION while the row is being removed or a data change awaits layout, so no
            // stale index is reported.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && clickListener != null) {
                clickListener.onTrackClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // The listener adds the items; it gets the track index, not the view.
            if (position != RecyclerView.NO_POSITION && menuListener != null) {
                menuListener.onCreateTrackMenu(menu, position);
            }
        }
    }
}
