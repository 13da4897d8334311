package com.lanmetra.thechurchapp.handlers.audio;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * The playlist's rows: each track's title, the current track's row activated.
 */
public class NowPlayingPlaylistAdapter extends ArrayAdapter<AudioTrack> {

    private final int dataSourceHash;

    public NowPlayingPlaylistAdapter(Context context, List<AudioTrack> tracks) {
        super(context, android.R.layout.simple_list_item_activated_1, tracks);
        // List.hashCode depends on the elements and their order, so a list with other tracks or
        // another order usually gives another hash.
        dataSourceHash = tracks.hashCode();
    }

    /**
     * @return true when the hash is that of the list the adapter was built with.
     */
    public boolean dataSourceMatchesHash(int hash) {
        return hash == dataSourceHash;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) super.getView(position, convertView, parent);
        AudioTrack track = getItem(position);
        row.setText(track.title);
        // matches compares URLs, so every row with the current track's URL is activated.
        row.setActivated(track.matches(AudioPlayer.getInstance().getCurrentAudioTrack()));
        return row;
    }
}
