/*
 * Robolectric tests for rules of the shared AudioPlayer singleton and TimeFormat: time-text edge
 * cases, repeat-mode cycling and wrapping, seek clamping before playback, shuffle keeping the
 * current track, and listener de-duplication. Each player test installs a playlist through the
 * local helper, which builds tracks with NowPlayingActivityTest. tearDown resets the player and
 * library after every test so that playlist, repeat and shuffle state left on the singleton does
 * not leak into the next test.
 */
package com.lanmetra.thechurchapp.handlers.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.lanmetra.util.PlayerState;
import com.lanmetra.util.TimeFormat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * getInstance hands every test the same object, which is why tearDown must reset it.
     */
    private final AudioPlayer player = AudioPlayer.getInstance();

    @After
    public void tearDown() {
        NowPlayingActivityTest.resetPlayerAndLibrary();
    }

    /**
     * Builds count online tracks named t0, t1 and so on, each with length 60, and installs them as
     * the player's playlist.
     */
    private List<AudioTrack> playlist(int count) {
        List<AudioTrack> tracks = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            tracks.add(NowPlayingActivityTest.track("t" + i, 60, AudioTrack.DownloadState.ONLINE_FILE));
        }
        player.setPlaylist(tracks);
        return tracks;
    }

    @Test
    public void timeTextEdges() {
        // -1 gives the placeholder; 999 ms truncates to 0:00; 3723000 ms is 3723 s, so 1 h 2 min 3
        // s; passing false gives a minus-prefixed 1:05 for 65000 ms.
        assertEquals("--:--", TimeFormat.format(-1, true));
        assertEquals("0:00", TimeFormat.format(999, true));
        assertEquals("1:02:03", TimeFormat.format(3723000, true));
        assertEquals("-1:05", TimeFormat.format(65000, false));
    }

    @Test
    public void repeatStepsNoneAllOneAndOnlyAllWrapsTheEnds() {
        List<AudioTrack> tracks = playlist(2);
        // Under the default REPEAT_NONE, next from the last index 1 stays on track 1 instead of
        // wrapping.
        player.startPlaylistAtPosition(1, null);
        player.playNextAudioTrack();
        assertSame(tracks.get(1), player.getCurrentAudioTrack());
        // Each toggle steps NONE to ALL to ONE and back to NONE.
        player.toggleRepeatState();
        assertEquals(AudioPlayer.RepeatState.REPEAT_ALL, player.getRepeatState());
        // REPEAT_ALL wraps forward from index 1 to 0, then backward from 0 to 1.
        player.playNextAudioTrack();
        assertSame(tracks.get(0), player.getCurrentAudioTrack());
        player.playPreviousAudioTrack();
        assertSame(tracks.get(1), player.getCurrentAudioTrack());
        player.toggleRepeatState();
        assertEquals(AudioPlayer.RepeatState.REPEAT_ONE, player.getRepeatState());
        player.toggleRepeatState();
        assertEquals(AudioPlayer.RepeatState.REPEAT_NONE, player.getRepeatState());
        player.startPlaylistAtPosition(0, null);
        // Back under REPEAT_NONE, previous at index 0 stays on track 0.
        player.playPreviousAudioTrack();
        assertSame(tracks.get(0), player.getCurrentAudioTrack());
    }

    @Test
    public void seekBeforePreparingIsClampedToTheTrack() {
        AudioTrack track = playlist(1).get(0);
        // Seeks made before playback land on the track: -5000 clamps to 0, and 90000 clamps to the
        // track's 60000.
        player.seekToPosition(-5000);
        assertEquals(0, track.lastPlayedPosition);
        player.seekToPosition(90000);
        assertEquals(60000, track.lastPlayedPosition);
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndOffRestoresTheOrder() {
        List<AudioTrack> tracks = playlist(6);
        player.startPlaylistAtPosition(3, null);
        player.setShuffle(true);
        assertSame(tracks.get(3), player.getCurrentAudioTrack());
        assertEquals(6, player.getPlaylist().size());
        player.setShuffle(false);
        assertEquals(tracks, player.getPlaylist());
        assertSame(tracks.get(3), player.getCurrentAudioTrack());
    }

    @Test
    public void aListenerAddedTwiceIsToldOnce() {
        final List<Object> states = new ArrayList<>();
        AudioPlayer.AudioPlayerChangedListener listener = new AudioPlayer.AudioPlayerChangedListener() {
            public void onBufferedChanged(int percentComplete) {
            }

            public void onPlaybackComplete(AudioTrack track) {
            }

            public void onPlayerStateChanged(PlayerState state) {
                states.add(state);
            }

            public void onPositionChanged(AudioTrack track, int position, int duration) {
            }

            public void onSeekComplete(AudioPlayer player) {
            }
        };
        // The second add is ignored, so the first stop reports Stopped once; after removal the
        // second stop reports nothing, leaving exactly one entry.
        AudioPlayer.addAudioPlayerChangedListener(listener);
        AudioPlayer.addAudioPlayerChangedListener(listener);
        player.stop();
        AudioPlayer.removeAudioPlayerChangedListener(listener);
        player.stop();
        assertEquals(Arrays.<Object>asList(PlayerState.Stopped), states);
    }
}
