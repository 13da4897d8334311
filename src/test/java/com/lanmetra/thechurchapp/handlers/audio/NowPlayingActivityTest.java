/*
 * Drives NowPlayingActivity under Robolectric against the process-wide AudioPlayer, with a
 * ShadowMediaPlayer MediaInfo registered for each track URL. The tests check what the screen shows
 * and which PlayerState the player reaches after clicks, touches, list taps and player callbacks.
 * Helpers build tracks whose URLs point into the app cache dir, launch the activity with a track
 * list and SharingData as intent extras, and advance the paused main looper by set amounts so that
 * delayed UI and playback work runs. The player and AudioLibrary outlive each activity, so
 * tearDown resets them after every test.
 */
package com.lanmetra.thechurchapp.handlers.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.lanmetra.thechurchapp.s_WWZZWM.R;
import com.lanmetra.util.PlayerState;
import com.lanmetra.util.SharingData;
import com.lanmetra.widgets.PopupList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NowPlayingActivityTest {

    private static final AudioTrack.DownloadState FILE = AudioTrack.DownloadState.ONLINE_FILE;
    private ActivityController<NowPlayingActivity> controller;
    private NowPlayingActivity activity;
    private final AudioPlayer player = AudioPlayer.getInstance();

    /**
     * Registers media so that a player given this URL prepares with this duration and no
     * preparation delay. A negative duration marks a live stream, and the caller can schedule
     * further events on the returned info.
     */
    static ShadowMediaPlayer.MediaInfo media(String url, int durationMs) {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(durationMs, 0);
        if (durationMs < 0) {
            // a live stream: the shadow would complete at once without a later event
            info.scheduleInfoAtOffset(3600000, 0, 0);
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), info);
        return info;
    }

    /**
     * Registers the media before building the track, so the player finds it when it opens the URL.
     * A stream is registered with -1 ms and any other track with seconds * 1000, so 95 s gives
     * 95000 ms. The rows varargs are passed on to AudioTrack, and
     * shorterTrackHidesTheRowsItDoesNotFill shows them in the alt rows.
     */
    static AudioTrack track(String name, float seconds, AudioTrack.DownloadState state, String... rows) {
        String url = new File(RuntimeEnvironment.getApplication().getCacheDir(), name).toURI().toString();
        media(url, state == AudioTrack.DownloadState.ONLINE_STREAM ? -1 : (int) (seconds * 1000));
        return new AudioTrack(url, name, "By " + name, null, seconds, state, rows);
    }

    /**
     * With no tracks, neither extra is put in the intent, which is the case
     * startedWithoutExtrasShowsNothingAndPlaysNothing checks. setup() runs create, start, resume
     * and visible. The 300 ms idle afterwards lets the first posted work run.
     */
    private void start(String link, AudioTrack... tracks) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NowPlayingActivity.class);
        if (tracks.length > 0) {
            intent.putExtra(NowPlayingActivity.EXTRA_TRACKS, new ArrayList<>(Arrays.asList(tracks)));
            intent.putExtra(NowPlayingActivity.EXTRA_SHARING_DATA, new SharingData("Sunday", link));
        }
        controller = Robolectric.buildActivity(NowPlayingActivity.class, intent).setup();
        activity = controller.get();
        idle(300);
    }

    private void start(AudioTrack... tracks) {
        start("http://example.invalid/sunday", tracks);
    }

    /**
     * The main looper only runs what falls due within this span. The 300 ms that most helpers use
     * is longer than the 250 ms fade in ViewUtils.setVisible.
     */
    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id) {
        view(id).performClick();
        idle(300);
    }

    /**
     * Down and up are sent holdMs apart in looper time. A hold of 0 gives a tap, while
     * longPressScansUntilRelease holds 1000 ms to get a long press.
     */
    private void touch(int id, long holdMs) {
        View button = view(id);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        idle(holdMs);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idle(300);
    }

    /**
     * Takes the first fragment of the activity and then that fragment's first child. Both casts
     * fail if the fragment nesting changes.
     */
    private NowPlayingUIFragment ui() {
        NowPlayingFragment host = (NowPlayingFragment) activity.getSupportFragmentManager().getFragments().get(0);
        return (NowPlayingUIFragment) host.getChildFragmentManager().getFragments().get(0);
    }

    /**
     * Returns the resource id the drawable was created from, read through its Robolectric shadow,
     * so button icons can be compared with R.drawable ids.
     */
    private int imageOf(int id) {
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    /** Leaves the process-wide player and library as a test found them. */
    static void resetPlayerAndLibrary() {
        AudioPlayer player = AudioPlayer.getInstance();
        // Playback is stopped before the playlist is emptied.
        player.stop();
        player.setPlaylist(new ArrayList<AudioTrack>());
        player.setShuffle(false);
        // Repeat is only ever toggled here, so the loop cycles it until REPEAT_NONE comes round.
        while (player.getRepeatState() != AudioPlayer.RepeatState.REPEAT_NONE) {
            player.toggleRepeatState();
        }
        // Deleting each library track also removes the file it wrote;
        // deletingTheCurrentTrackRefreshesTheScreen asserts that the file is gone.
        for (AudioTrack track : AudioLibrary.getTracks()) {
            AudioLibrary.deleteTrack(track);
        }
    }

    @After
    public void tearDown() {
        resetPlayerAndLibrary();
    }

    @Test
    public void opensForPlaylistAndPlaysFirstTrack() {
        start(track("one", 95, FILE, "Row"), track("two", 60, FILE));
        assertEquals("one", text(R.id.nowplaying_title));
        assertEquals("By one", text(R.id.nowplaying_subtitle));
        assertEquals(View.VISIBLE, view(R.id.nowplaying_secondary_content).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.nowplaying_content_scroll_view).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.logo_loader_container).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.nowplaying_playlist).getVisibility());
        assertEquals(R.drawable.nowplaying_button_next, imageOf(R.id.nowplaying_forward));
        assertEquals(R.drawable.nowplaying_button_pause, imageOf(R.id.nowplaying_play));
        // About two seconds of playback shows as "0:02" because only whole seconds are shown. The
        // seek bar's max is the duration in ms: 95 s gives 95000.
        idle(2000);
        assertEquals(PlayerState.Started, player.getState());
        assertEquals("0:02", text(R.id.nowplaying_elapsed));
        assertEquals(95000, ((SeekBar) view(R.id.nowplaying_seek)).getMax());
    }

    @Test
    public void startedWithoutExtrasShowsNothingAndPlaysNothing() {
        start();
        assertEquals("", text(R.id.nowplaying_title));
        // With no playlist, a play click leaves the player with no current track.
        click(R.id.nowplaying_play);
        assertEquals(null, player.getCurrentAudioTrack());
        assertFalse(player.isPlaying());
    }

    @Test
    public void recreatedScreenShowsThePlayingTrack() {
        start(track("one", 95, FILE), track("two", 60, FILE));
        controller.recreate();
        activity = controller.get();
        idle(300);
        assertEquals("one", text(R.id.nowplaying_title));
        assertTrue(player.isPlaying());
        click(R.id.nowplaying_play);
        assertEquals(PlayerState.Paused, player.getState());

        // the system re-creates the screen from its saved state through the no-argument constructors
        Bundle state = new Bundle();
        // The old activity is taken down after its state is saved. setup(state) then restores that
        // state into a new activity.
        controller.saveInstanceState(state).pause().stop().destroy();
        controller = Robolectric.buildActivity(NowPlayingActivity.class, activity.getIntent()).setup(state);
        activity = controller.get();
        idle(300);
        ((ListView) view(R.id.nowplaying_track_list)).performItemClick(null, 1, 1);
        idle(300);
        assertEquals("two", player.getCurrentAudioTrack().title);
        assertEquals("Sunday http://example.invalid/sunday", player.getSharingData().getShareText());
    }

    @Test
    public void playPausesAndLiveStreamStops() {
        start(track("one", 95, FILE));
        click(R.id.nowplaying_play);
        assertEquals(PlayerState.Paused, player.getState());
        assertEquals(R.drawable.nowplaying_button_play, imageOf(R.id.nowplaying_play));
        click(R.id.nowplaying_play);
        assertEquals(PlayerState.Started, player.getState());

        // No idle follows this click, so the state is read before the queued preparation work can
        // run.
        player.playCurrentTrack();
        view(R.id.nowplaying_play).performClick();
        assertEquals(PlayerState.Preparing, player.getState());

        // A stream is registered with -1 ms: the seek bar is disabled, forward becomes disabled
        // once the stream has played a while, and play stops it instead of pausing.
        start(track("live", 0, AudioTrack.DownloadState.ONLINE_STREAM));
        assertFalse(view(R.id.nowplaying_seek).isEnabled());
        idle(1000);
        assertFalse(view(R.id.nowplaying_forward).isEnabled());
        click(R.id.nowplaying_play);
        assertEquals(PlayerState.Stopped, player.getState());
    }

    @Test
    public void rewindAndForwardSeekOneTrackAndStepThroughAPlaylist() {
        start(track("one", 95, FILE));
        int before = player.getCurrentPosition();
        touch(R.id.nowplaying_forward, 0);
        // Forward is expected to land 15300 ms past the starting position, and rewind 600 ms past
        // it, within 100 ms. Each touch ends with a 300 ms idle.
        assertEquals(before + 15300, player.getCurrentPosition(), 100);
        touch(R.id.nowplaying_rewind, 0);
        assertEquals(before + 600, player.getCurrentPosition(), 100);

        // With two tracks, a tap on forward or rewind steps between tracks instead of seeking.
        start(track("one", 95, FILE), track("two", 60, FILE));
        touch(R.id.nowplaying_forward, 0);
        assertEquals("two", text(R.id.nowplaying_title));
        touch(R.id.nowplaying_rewind, 0);
        assertEquals("one", text(R.id.nowplaying_title));
    }

    @Test
    public void longPressScansUntilRelease() {
        start(track("one", 95, FILE), track("two", 60, FILE));
        View forward = view(R.id.nowplaying_forward);
        forward.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // A 1000 ms hold lets the long press fire, and scanning starts.
        idle(1000);
        assertTrue(player.isScanning());
        // No idle follows the release, so scanning is seen to stop at once. The position is at
        // least 10000 after a 1000 ms hold, and the title shows scanning stays within track one.
        forward.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertFalse(player.isScanning());
        assertEquals("one", text(R.id.nowplaying_title));
        assertTrue(player.getCurrentPosition() >= 10000);
    }

    @Test
    public void scrubbingMovesTheTimesAndSeeksOnRelease() {
        start(track("one", 95, FILE));
        SeekBar bar = view(R.id.nowplaying_seek);
        // The fragment's SeekBar callbacks are called directly. setProgress from code would report
        // fromUser as false, so onProgressChanged is also called with true to act as a drag.
        ui().onStartTrackingTouch(bar);
        assertEquals(View.VISIBLE, view(R.id.now_playing_scrub_indicator).getVisibility());
        bar.setProgress(30000);
        ui().onProgressChanged(bar, 30000, true);
        // Three seconds pass during the scrub, but the scrub time keeps following the bar: 30000
        // ms shows as "0:30". The remaining time is 95000 - 30000 = 65000 ms, shown signed as
        // "-1:05".
        idle(3000);
        assertEquals("0:30", text(R.id.nowplaying_elapsed_scrub));
        assertEquals("-1:05", text(R.id.nowplaying_remaining));
        ui().onStopTrackingTouch(bar);
        idle(300);
        // The seek to 30000 happens only on release, within 500 ms.
        assertEquals(30000, player.getCurrentPosition(), 500);
        assertEquals(View.INVISIBLE, view(R.id.now_playing_scrub_indicator).getVisibility());
    }

    @Test
    public void playlistShowsHidesAndPlaysTheTappedTrack() {
        start(track("one", 95, FILE), track("two", 60, FILE));
        ListView list = view(R.id.nowplaying_track_list);
        click(R.id.nowplaying_playlist);
        assertEquals(View.VISIBLE, list.getVisibility());
        // On a phone layout, back hides the open playlist instead of finishing the activity.
        activity.onBackPressed();
        idle(300);
        assertEquals(View.INVISIBLE, list.getVisibility());
        assertFalse(activity.isFinishing());

        click(R.id.nowplaying_playlist);
        list.performItemClick(null, 1, 1);
        idle(300);
        assertEquals("two", player.getCurrentAudioTrack().title);
        assertTrue(player.isPlaying());
        // Tapping the track that is already playing pauses it.
        list.performItemClick(null, 1, 1);
        idle(300);
        assertEquals(PlayerState.Paused, player.getState());
    }

    @Test
    public void shuffleAndRepeatCheckBoxes() {
        start(track("one", 95, FILE), track("two", 60, FILE), track("three", 60, FILE));
        click(R.id.nowplaying_shuffle);
        assertTrue(player.isShuffle());
        assertTrue(((android.widget.CheckBox) view(R.id.nowplaying_shuffle)).isChecked());
        // After shuffling, row 0 of the list is the same object as the player's first playlist
        // entry, so the list shows the shuffled order.
        assertSame(player.getPlaylist().get(0), ((ListView) view(R.id.nowplaying_track_list)).getAdapter().getItem(0));
        // The first repeat click from REPEAT_NONE gives REPEAT_ALL.
        click(R.id.nowplaying_repeat);
        assertEquals(AudioPlayer.RepeatState.REPEAT_ALL, player.getRepeatState());
        assertTrue(((android.widget.CheckBox) view(R.id.nowplaying_repeat)).isChecked());
    }

    @Test
    public void audioActionMenuKeepsOpenForSettingsAndClosesForShare() {
        start(track("one", 95, FILE));
        click(R.id.nowplaying_audioaction);
        PopupList menu = (PopupList) ShadowListPopupWindow.getLatestListPopupWindow();
        assertEquals(4, menu.getItemCount());
        // Items 0 and 1 change settings, and the menu stays open, so the listener returned true.
        // Item 2 starts an activity and closes the menu, so it returned false.
        menu.performItemClick(0);
        assertTrue(player.isShuffle());
        assertTrue(menu.isShowing());
        menu.performItemClick(1);
        // The 100 ms idle lets the refreshed rows be drawn before row 1's text is read.
        idle(100);
        assertEquals(AudioPlayer.RepeatState.REPEAT_ALL, player.getRepeatState());
        assertEquals("Repeat all", ((TextView) menu.getListView().getChildAt(1)).getText().toString());
        menu.performItemClick(2);
        assertFalse(menu.isShowing());
        assertTrue(shadowOf(activity).getNextStartedActivity() != null);

        // A null link makes SharingData.isSharingAllowed false, because
        // StringChecks.isNotEmpty(null) is false. The share button is then GONE and the menu holds
        // 2 items instead of 4.
        start((String) null, track("live", 0, AudioTrack.DownloadState.ONLINE_STREAM));
        assertEquals(View.GONE, view(R.id.nowplaying_share).getVisibility());
        click(R.id.nowplaying_audioaction);
        assertEquals(2, ((PopupList) ShadowListPopupWindow.getLatestListPopupWindow()).getItemCount());
    }

    @Test
    public void shareOpensChooserWithEmailAndSmsTargets() {
        start(track("one", 95, FILE));
        click(R.id.nowplaying_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Sunday http://example.invalid/sunday", send.getStringExtra(Intent.EXTRA_TEXT));
        // The chooser's initial intents hold SMS first and email second, each keeping the bare
        // scheme URI from ShareTargets.
        Intent sms = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Intent email = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[1];
        assertEquals("smsto:", sms.getData().toString());
        assertEquals("mailto:", email.getData().toString());
    }

    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Each pass sleeps 10 ms of wall time, so work on other threads can go on, and then runs
        // 10 ms of main-looper time. After 300 passes, about 3 s, it returns without failing, and
        // the caller's next assertions report the failure.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(10);
        }
    }

    private AudioTrack downloadCurrent(String name) throws Exception {
        // The track's URL is this cache file, so the three bytes written here are what the
        // download must copy to localFilePath.
        Files.write(new File(RuntimeEnvironment.getApplication().getCacheDir(), name).toPath(), new byte[]{1, 2, 3});
        start(track(name, 95, FILE), track("other", 60, FILE));
        final AudioTrack current = player.getCurrentAudioTrack();
        view(R.id.nowplaying_download).performClick();
        // The downloading indicator shows at once, before any download work has been idled
        // through.
        assertEquals(R.drawable.indicator_overlay_trackdownloadstate_downloading,
                imageOf(R.id.nowplaying_download_indicator));
        await(() -> current.downloadState == AudioTrack.DownloadState.DOWNLOADED);
        return current;
    }

    private ListView downloadsList() {
        return view(R.id.downloads_list);
    }

    @Test
    public void downloadTakesTheTrackToAFileAndThenShowsTheDownloadsTab() throws Exception {
        AudioTrack current = downloadCurrent("sermon.mp3");
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(current.localFilePath).toPath()));
        assertEquals(R.drawable.indicator_overlay_trackdownloadstate_downloaded,
                imageOf(R.id.nowplaying_download_indicator));
        click(R.id.nowplaying_audioaction);
        PopupList menu = (PopupList) ShadowListPopupWindow.getLatestListPopupWindow();
        idle(100);
        assertEquals("Downloaded", ((TextView) menu.getListView().getChildAt(3)).getText().toString());
        menu.dismiss();

        // Clicking download on a track that is already downloaded opens tab 1, the downloads list,
        // which names the file.
        click(R.id.nowplaying_download);
        assertEquals(1, ((TabHost) view(android.R.id.tabhost)).getCurrentTab());
        assertEquals("sermon.mp3", downloadsList().getAdapter().getItem(0));

        // The local path is registered at 42000 ms instead of 95000, so a duration of 42000 shows
        // that playback now opens the downloaded file.
        media(current.localFilePath, 42000);
        player.playCurrentTrack();
        idle(300);
        assertEquals(42000, player.getDuration());

        // "other" has no cache file behind it, so its download ends back in ONLINE_FILE. The
        // library keeps only the one earlier track, and the indicator is hidden.
        touch(R.id.nowplaying_forward, 0);
        final AudioTrack missing = player.getCurrentAudioTrack();
        click(R.id.nowplaying_download);
        await(() -> missing.downloadState == AudioTrack.DownloadState.ONLINE_FILE);
        assertEquals(1, AudioLibrary.getTracks().size());
        assertEquals(View.INVISIBLE, view(R.id.nowplaying_download_indicator).getVisibility());
    }

    @Test
    public void deletingTheCurrentTrackRefreshesTheScreen() throws Exception {
        AudioTrack current = downloadCurrent("psalm.mp3");
        String path = current.localFilePath;
        // Deleting from the library, not through the screen, checks that the activity reacts: the
        // player stops, the file is removed, and the indicator, play icon and downloads list all
        // reset.
        AudioLibrary.deleteTrack(current);
        idle(300);
        assertEquals(PlayerState.Stopped, player.getState());
        assertFalse(new File(path).exists());
        assertEquals(View.INVISIBLE, view(R.id.nowplaying_download_indicator).getVisibility());
        assertEquals(R.drawable.nowplaying_button_play, imageOf(R.id.nowplaying_play));
        assertEquals(0, downloadsList().getAdapter().getCount());
    }

    @Test
    public void playerEventsMoveOnRepeatAndEndInAllDoneOrErrorTexts() {
        start(track("a", 3, FILE), track("b", 3, FILE));
        // Buffering reported at 50 percent of a 3000 ms track sets the secondary progress to 1500.
        player.onBufferingUpdate(null, 50);
        assertEquals(1500, ((SeekBar) view(R.id.nowplaying_seek)).getSecondaryProgress());
        // 3500 ms is longer than the 3 s track, so "a" ends and "b" follows.
        idle(3500);
        assertEquals("b", text(R.id.nowplaying_title));
        // After two toggles from REPEAT_NONE, "b" plays again when it ends. After a third toggle,
        // "b" ends and forward leads to the all-done panel with the controls hidden.
        player.toggleRepeatState();
        player.toggleRepeatState();
        idle(3500);
        assertEquals("b", text(R.id.nowplaying_title));
        assertTrue(player.isPlaying());
        player.toggleRepeatState();
        idle(3500);
        touch(R.id.nowplaying_forward, 0);
        assertEquals(View.VISIBLE, view(R.id.nowplaying_alldone).getVisibility());
        assertEquals("All done", text(R.id.nowplaying_alldone_title));
        assertEquals(View.INVISIBLE, view(R.id.nowplaying_controls_container).getVisibility());

        AudioTrack broken = track("broken", 10, FILE);
        // An error is scheduled 1000 ms into playback. By 1500 ms the player is in Error, and the
        // panel shows the error texts instead of "All done".
        ShadowMediaPlayer.getMediaInfo(DataSource.toDataSource(broken.url)).scheduleErrorAtOffset(1000, 1, 0);
        start(broken);
        idle(1500);
        assertEquals(PlayerState.Error, player.getState());
        assertEquals("Something went wrong", text(R.id.nowplaying_alldone_title));
        assertEquals("This audio could not be played.", text(R.id.nowplaying_alldone_subtitle));
    }

    /**
     * track() is called only to register the media and make the URL. The returned track is rebuilt
     * with the art URL and no subtitle.
     */
    private static AudioTrack artTrack(String name, String art) {
        return new AudioTrack(track(name, 60, FILE).url, name, null, art, 60, FILE);
    }

    @Test
    public void albumArtSquareWideWithBlurAndFailedWithLogoLoader() throws Exception {
        start(artTrack("square", getClass().getResource("/art_square.png").toString()),
                artTrack("wide", getClass().getResource("/art_wide.png").toString()),
                artTrack("lost", "file:/nonexistent/art.png"));
        final ImageView art = view(R.id.nowplaying_albumart);
        // A non-null tag is the sign that the art loaded; ViewUtils.clearImage nulls it. Square
        // art shows no blurred background, wide art does, and a missing file shows the logo loader
        // with the art hidden.
        await(() -> art.getTag() != null);
        assertEquals(View.VISIBLE, art.getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.nowplaying_albumart_blurred).getVisibility());
        assertEquals(View.GONE, view(R.id.nowplaying_albumart_loading).getVisibility());

        touch(R.id.nowplaying_forward, 0);
        await(() -> art.getTag() != null);
        assertEquals(View.VISIBLE, view(R.id.nowplaying_albumart_blurred).getVisibility());

        touch(R.id.nowplaying_forward, 0);
        final View logoLoader = view(R.id.logo_loader_container);
        await(() -> logoLoader.getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, art.getVisibility());
        assertEquals(View.GONE, view(R.id.nowplaying_albumart_loading).getVisibility());
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tabletLandscapeShowsPlaylistBesideTheArt() {
        start(track("one", 95, FILE), track("two", 60, FILE));
        ListView list = view(R.id.nowplaying_track_list);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(498, list.getLayoutParams().width);
        assertEquals(356, list.getLayoutParams().height);
        assertEquals(393, view(R.id.nowplaying_albumart_container).getLayoutParams().width);
        assertEquals(289, view(R.id.nowplaying_albumart_container).getLayoutParams().height);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pausedSeekBarKeepsTheFractionOfASecond() {
        // 95.6 s is registered as 95600 ms. A max of 95600 after pausing and stepping forward
        // shows the fraction is kept, not cut to 95000.
        start(track("one", 95.6f, FILE));
        click(R.id.nowplaying_play);
        touch(R.id.nowplaying_forward, 0);
        assertEquals(95600, ((SeekBar) view(R.id.nowplaying_seek)).getMax());
    }

    @Test
    public void shorterTrackHidesTheRowsItDoesNotFill() {
        // The first track fills all three alt rows. The second track has one row, so alt2 and alt3
        // become GONE instead of keeping the earlier text.
        start(track("five", 60, FILE, "r1", "r2", "r3"), track("three", 60, FILE, "r1"));
        assertEquals(View.VISIBLE, view(R.id.nowplaying_alt3).getVisibility());
        touch(R.id.nowplaying_forward, 0);
        assertEquals("r1", text(R.id.nowplaying_alt1));
        assertEquals(View.GONE, view(R.id.nowplaying_alt2).getVisibility());
        assertEquals(View.GONE, view(R.id.nowplaying_alt3).getVisibility());
    }
}
