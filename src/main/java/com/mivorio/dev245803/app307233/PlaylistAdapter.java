/*
 * Binds each Playlist entry to a row view for a list widget, reusing recycled rows and filling in
 * the title and description. Only the row at the playlist's current index shows the state icon,
 * and the icon is chosen from the playlist's player state. Replacing the playlist through
 * setPlaylist tells the list to rebuild its rows.
 */
package com.mivorio.dev245803.app307233;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a screen's station list: each track's title and description, and on the current
 * track a mark that tells whether it plays, is paused or stands still.
 */
class PlaylistAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final int rowLayout;
    /**
     * Not final so setPlaylist can swap it; may be null, in which case the adapter reports no
     * rows.
     */
    private Playlist playlist;

    PlaylistAdapter(Context context, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Makes the attached list ask again for getCount and getView, so the rows follow the new
        // playlist.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null playlist gives zero rows, so getView, which reads the playlist without a null
        // check, is not reached for it.
        return (playlist != null) ? playlist.getCount() : 0;
    }

    /** The AudioItem at the position. */
    @Override
    public Object getItem(int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The id is only the position, so a row's id changes when entries move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps the texts, icon and visibility of the row it last showed, so every
        // field below is set again on each call.
        View row = (convertView != null) ? convertView : inflater.inflate(rowLayout, parent, false);
        AudioItem item = playlist.getItem(position);
        ((TextView) row.findViewById(R.id.title_text)).setText(item.getTitle());
        ((TextView) row.findViewById(R.id.description_text)).setText(item.getDescription());

        ImageView state = row.findViewById(R.id.track_state);
        if (playlist.isCurrentIndex(position)) {
            // Preparing shares the playing icon; Paused gets its own; any other state marks the
            // row as current only.
            switch (playlist.getPlayerState()) {
                case Preparing:
                case Playing:
                    state.setImageResource(R.drawable.station_playing);
                    break;
                case Paused:
                    state.setImageResource(R.drawable.station_paused);
                    break;
                default:
                    state.setImageResource(R.drawable.station_current);
                    break;
            }
            state.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so titles line up whether or not
            // a row is current.
            state.setVisibility(View.INVISIBLE);
        }
        return row;
    }
}
