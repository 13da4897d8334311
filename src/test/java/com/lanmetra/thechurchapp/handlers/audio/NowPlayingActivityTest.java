package com.lanmetra.thechurchapp.handlers.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lanmetra.thechurchapp.s_WWZZWM.R;
import com.lanmetra.util.aj;
import com.lanmetra.util.ar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NowPlayingActivityTest {

    private NowPlayingActivity activity;

    private static AudioTrack track(String name, int seconds, AudioTrack.DownloadState state, String... rows) {
        String url = "http://127.0.0.1:1/" + name + ".mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url),
                new ShadowMediaPlayer.MediaInfo(state == AudioTrack.DownloadState.ONLINE_STREAM ? -1 : seconds * 1000, 0));
        return new AudioTrack(url, name, "Artist " + name, null, seconds, state, rows);
    }

    private NowPlayingActivity start(AudioTrack... tracks) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NowPlayingActivity.class);
        intent.putExtra(NowPlayingActivity.EXTRA_TRACKS, new ArrayList<>(Arrays.asList(tracks)));
        intent.putExtra(NowPlayingActivity.EXTRA_SHARING_DATA, new ar("Sunday", "http://example.invalid/list"));
        activity = Robolectric.buildActivity(NowPlayingActivity.class, intent).setup().get();
        idle(100);
        return activity;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @After
    public void tearDown() {
        AudioPlayer player = AudioPlayer.getInstance();
        player.stop();
        player.setPlaylist(new ArrayList<AudioTrack>());
    }

    @Test
    public void opensForPlaylist() {
        start(track("one", 95, AudioTrack.DownloadState.ONLINE_FILE), track("two", 60, AudioTrack.DownloadState.ONLINE_FILE));
        assertEquals("one", text(R.id.nowplaying_title));
        assertEquals(aj.Started, AudioPlayer.getInstance().getState());
        idle(2100);
        assertEquals("0:02", text(R.id.nowplaying_elapsed));
        assertEquals("-1:32", text(R.id.nowplaying_remaining));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nowplaying_content_scroll_view).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nowplaying_playlist).getVisibility());
    }
}
