/*
 * Builds the now-playing screen from the serialized track list and sharing data in the intent; a
 * missing list becomes an empty one. On a fresh start it sets the download folder to the app's
 * files folder, plays the first track if there is one, and adds a NowPlayingFragment under a tag.
 * On re-creation it finds that fragment by the tag and gives it the newly built handler. The back
 * key goes to the fragment first.
 */
package com.lanmetra.thechurchapp.handlers.audio;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.lanmetra.util.SharingData;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher activity: shows the now-playing screen for the tracks in EXTRA_TRACKS and plays the first.
 */
public class NowPlayingActivity extends FragmentActivity {

    /** An ArrayList of AudioTrack. */
    public static final String EXTRA_TRACKS = "com.lanmetra.thechurchapp.EXTRA_TRACKS";
    /** The list's sharing data, a SharingData. */
    public static final String EXTRA_SHARING_DATA = "com.lanmetra.thechurchapp.EXTRA_SHARING_DATA";
    /**
     * Used both to add the fragment and to find it again in onCreate and onBackPressed.
     */
    private static final String NOW_PLAYING_TAG = "now_playing";

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<AudioTrack> tracks = (List<AudioTrack>) getIntent().getSerializableExtra(EXTRA_TRACKS);
        if (tracks == null) {
            tracks = new ArrayList<>();
        }
        AudioHandler handler = new AudioHandler(tracks,
                (SharingData) getIntent().getSerializableExtra(EXTRA_SHARING_DATA));
        // Null only on first creation, so a rotation does not restart playback.
        if (savedInstanceState == null) {
            AudioLibrary.setFolder(getFilesDir());
            if (!tracks.isEmpty()) {
                handler.play(0);
            }
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new NowPlayingFragment(handler), NOW_PLAYING_TAG).commit();
        } else {
            // the system re-creates the fragment through its no-argument constructor, without the handler
            ((NowPlayingFragment) getSupportFragmentManager().findFragmentByTag(NOW_PLAYING_TAG)).setHandler(handler);
        }
    }

    @Override
    public void onBackPressed() {
        NowPlayingFragment nowPlaying = (NowPlayingFragment) getSupportFragmentManager()
                .findFragmentByTag(NOW_PLAYING_TAG);
        // The default back handling runs only when there is no fragment or the fragment did not
        // handle the key.
        if (nowPlaying == null || !nowPlaying.onBackKeyPressed()) {
            super.onBackPressed();
        }
    }
}
