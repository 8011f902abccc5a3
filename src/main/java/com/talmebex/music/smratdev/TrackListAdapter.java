/*
 * Backs a RecyclerView with the tracks of a Playlist, using plain TextView rows built in code.
 * Each bind sets the row's title, and for the playlist's current index it also sets the selected
 * state, bold type and the theme's control-highlight background. Clicks and long-press context
 * menus on a row are forwarded to the two listeners with the row's adapter position, so the caller
 * decides what to play or show. setPlaylist swaps the data and redraws every row.
 */
package com.talmebex.music.smratdev;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's titles, one TextView row per track, and marks the current track.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * May be null, in which case getItemCount reports no rows and no row is bound.
     */
    Playlist playlist;

    private final OnTrackClickListener clickListener;
    private final OnTrackMenuListener menuListener;
    private final int highlightColor;

    public TrackListAdapter(Context context, OnTrackClickListener clickListener, OnTrackMenuListener menuListener, Playlist playlist) {
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        // Resolved once from the constructor's context. It is 0, which is fully transparent, when
        // the theme lacks the attribute.
        highlightColor = ThemeUtils.resolveColor(context, R.attr.colorControlHighlight);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView row = new TextView(parent.getContext());
        // Converts 16dp to pixels: at density 2.0 the padding is 32 px on each side.
        int padding = (int) (16 * parent.getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding, padding, padding);
        row.setTextSize(16);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new TrackHolder(row);
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        TextView row = (TextView) holder.itemView;
        boolean current = playlist.isCurrentIndex(position);
        row.setText(playlist.getItem(position).title);
        // The selected state, typeface and background are set both ways because holders are
        // recycled. Otherwise a row that was once current would keep its bold text and highlight
        // when bound to another track.
        row.setSelected(current);
        row.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        row.setBackgroundColor(current ? highlightColor : Color.TRANSPARENT);
    }

    /**
     * A row: a click plays the track, a long press opens its context menu.
     */
    class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

        TrackHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at click time rather than stored at bind time, so it reflects
            // moves made since the last bind.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
