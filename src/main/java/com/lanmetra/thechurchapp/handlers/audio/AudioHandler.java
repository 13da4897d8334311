package com.lanmetra.thechurchapp.handlers.audio;

import com.lanmetra.util.SharingData;

import java.util.List;

/**
 * The audio content being shown: its tracks and the list's sharing data.
 */
public class AudioHandler {

    public final SharingData sharingData;
    private final List<AudioTrack> tracks;

    public AudioHandler(List<AudioTrack> tracks, SharingData sharingData) {
        this.tracks = tracks;
        this.sharingData = sharingData;
    }

    /**
     * Hands the tracks to the player and plays the one at the position.
     */
    public void play(int position) {
        AudioPlayer player = AudioPlayer.getInstance();
        // setPlaylist releases the playing track and resets the position to 0, so the start
        // position can only be given after it.
        player.setPlaylist(tracks);
        player.startPlaylistAtPosition(position, sharingData);
    }
}
