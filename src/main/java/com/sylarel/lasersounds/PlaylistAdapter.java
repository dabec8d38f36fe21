/*
 * Shows a playlist's tracks in a RecyclerView in the playlist's shown order, so rows follow the
 * shuffle when it is on. Each row holder reports a tap or a context-menu request to the listeners
 * the owner passes in, with the row's adapter position as the track index. Because positions are
 * in the shown order, that index can go straight to the playlist's getItem or setCurrentIndex.
 * After the current track changes, the owner must ask for the rows to be redrawn so the bold row
 * moves.
 */
package com.sylarel.lasersounds;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with title and description, the current track in bold.
 * A tap on a row selects its track; a long press opens the row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface OnTrackSelectedListener {
        void onTrackSelected(int trackIndex);
    }

    public interface OnTrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int trackIndex);
    }

    /**
     * Package-private and may be null; getItemCount treats null as an empty list, so no row is
     * bound.
     */
    Playlist playlist;
    private final LayoutInflater inflater;
    private final OnTrackSelectedListener selectedListener;
    private final OnTrackMenuListener menuListener;

    public PlaylistAdapter(Context context, OnTrackSelectedListener selectedListener,
            OnTrackMenuListener menuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.selectedListener = selectedListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, because the new list may differ in size and order.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(R.layout.playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // position is below getItemCount, so getItem returns a track here.
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentTrack(position);
        holder.title.setText(item.title);
        // Sets the style on every bind, because recycled views keep the last row's bold.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // Marks the row as activated as well, so a background that depends on the activated state
        // shows the current track.
        holder.itemView.setActivated(current);
    }

    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            description = view.findViewById(R.id.description);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's place at the time of the tap, which is -1 when
            // the row is no longer in the list.
            selectedListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // Lets the owner fill the menu for this track; the menu shows only the items it adds.
            menuListener.onCreateTrackMenu(menu, getAdapterPosition());
        }
    }
}
