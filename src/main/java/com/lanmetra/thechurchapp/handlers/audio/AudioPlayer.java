/*
 * A single process-wide player that plays a list of tracks, in order or shuffled, with a new
 * MediaPlayer for each track. playCurrentTrack frees any earlier MediaPlayer, builds a fresh one
 * with this object as its five callbacks, and prepares it asynchronously. onPrepared then seeks to
 * the track's saved position and starts, and onCompletion repeats, advances or finishes according
 * to the repeat state. Two main-thread runnables share one handler: one reports the position each
 * second while started, and the other steps the position while scanning. State is only assigned in
 * setState, which notifies a snapshot of the static listeners. setPlaylist is expected before
 * startPlaylistAtPosition, whose position indexes that playlist.
 */
package com.lanmetra.thechurchapp.handlers.audio;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lanmetra.util.PlayerState;
import com.lanmetra.util.SharingData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The one audio player: plays a playlist's tracks through android.media.MediaPlayer, a fresh one for each
 * track, and tells its listeners of every change on the main thread. Its trackAnalyticsEvent is a stand-in
 * for the analytics service, which this project does not hold: it writes to the log.
 */
public class AudioPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnBufferingUpdateListener {

    /**
     * toggleRepeatState cycles these in declaration order, so reordering them changes that cycle.
     */
    public enum RepeatState {
        REPEAT_NONE, REPEAT_ALL, REPEAT_ONE
    }

    /**
     * Each callback is called on a copy of the listener list, so a listener may add or remove
     * itself while it is being called.
     */
    public interface AudioPlayerChangedListener {

        void onBufferedChanged(int percentComplete);

        void onPlaybackComplete(AudioTrack track);

        void onPlayerStateChanged(PlayerState state);

        void onPositionChanged(AudioTrack track, int position, int duration);

        void onSeekComplete(AudioPlayer player);
    }

    private static final String TAG = "AudioPlayer";
    private static final int POSITION_INTERVAL_MS = 1000;
    /**
     * A scan tick every 250 ms that moves 5000 ms steps through the media about twenty times
     * faster than normal playback.
     */
    private static final int SCAN_INTERVAL_MS = 250;
    private static final int SCAN_STEP_MS = 5000;
    /**
     * Static so listeners can register before the instance exists; addAudioPlayerChangedListener
     * refuses duplicates.
     */
    private static final List<AudioPlayerChangedListener> listeners = new ArrayList<>();
    private static AudioPlayer instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * tracks keeps the given order; playlist is the same list object unless shuffle is on, and
     * then it is a shuffled copy; position always indexes playlist.
     */
    private List<AudioTrack> tracks = new ArrayList<>();
    private List<AudioTrack> playlist = tracks;
    private int position;
    private SharingData sharingData;
    private MediaPlayer mediaPlayer;
    /**
     * True only between onPrepared and release; it guards the MediaPlayer calls that need a
     * prepared player, and mediaPlayer is null whenever it is false after a release.
     */
    private boolean prepared;
    private PlayerState state = PlayerState.Idle;
    /**
     * The state to restore when a seek completes.
     */
    private PlayerState stateBeforeSeek;
    private boolean shuffle;
    private RepeatState repeatState = RepeatState.REPEAT_NONE;
    private boolean playbackCompleted;
    private boolean unrecoverableError;
    /**
     * The last percent from onBufferingUpdate, reset to 0 for each new track.
     */
    private int bufferedPercent;
    private boolean scanning;
    private boolean scanBackward;

    /**
     * Reposts itself only while Started with a current track, so after a pause or stop the loop
     * ends at its next run. Each run also saves the position into the track, so a later
     * playCurrentTrack resumes from there.
     */
    private final Runnable positionTick = new Runnable() {
        @Override
        public void run() {
            AudioTrack track = getCurrentAudioTrack();
            if (state == PlayerState.Started && track != null) {
                track.lastPlayedPosition = getCurrentPosition();
                for (AudioPlayerChangedListener listener : listeners()) {
                    listener.onPositionChanged(track, track.lastPlayedPosition, getDuration());
                }
                handler.postDelayed(this, POSITION_INTERVAL_MS);
            }
        }
    };

    /**
     * Reposts itself unconditionally; only endScan removes it. Because seekToPosition clamps, a
     * scan that reaches either end keeps seeking to that bound until ended.
     */
    private final Runnable scanTick = new Runnable() {
        @Override
        public void run() {
            seekToPosition(getCurrentPosition() + (scanBackward ? -SCAN_STEP_MS : SCAN_STEP_MS));
            handler.postDelayed(this, SCAN_INTERVAL_MS);
        }
    };

    private AudioPlayer() {
    }

    /**
     * Synchronized so that two threads cannot create two instances.
     */
    public static synchronized AudioPlayer getInstance() {
        if (instance == null) {
            instance = new AudioPlayer();
        }
        return instance;
    }

    public static void addAudioPlayerChangedListener(AudioPlayerChangedListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeAudioPlayerChangedListener(AudioPlayerChangedListener listener) {
        listeners.remove(listener);
    }

    /**
     * A copy, so a listener can unregister during a callback without disturbing the iteration.
     */
    private static List<AudioPlayerChangedListener> listeners() {
        return new ArrayList<>(listeners);
    }

    /**
     * Does nothing unless prepared and playing. Once the state leaves Started, positionTick stops
     * at its next run.
     */
    public static void pause() {
        AudioPlayer player = getInstance();
        if (player.isPlaying()) {
            player.mediaPlayer.pause();
            player.setState(PlayerState.Paused);
        }
    }

    /**
     * Hands the player a new list of tracks, in order, and stops what played.
     */
    public void setPlaylist(List<AudioTrack> newTracks) {
        // Frees the old MediaPlayer but leaves state untouched; listeners hear of the new track
        // when playCurrentTrack sets Preparing.
        release();
        tracks = new ArrayList<>(newTracks);
        playlist = tracks;
        position = 0;
        // Position is 0 here, so setShuffle keeps the first given track current within the new
        // shuffled order.
        if (shuffle) {
            setShuffle(true);
        }
    }

    /**
     * @return the tracks in playing order, shuffled while shuffle is on.
     */
    public List<AudioTrack> getPlaylist() {
        return playlist;
    }

    public AudioTrack getCurrentAudioTrack() {
        // Null when position is past the end, as it is for an empty playlist.
        return position < playlist.size() ? playlist.get(position) : null;
    }

    public SharingData getSharingData() {
        return sharingData;
    }

    /**
     * With shuffle on, position picks from the shuffled order.
     */
    public void startPlaylistAtPosition(int position, SharingData sharingData) {
        this.sharingData = sharingData;
        this.position = position;
        playCurrentTrack();
    }

    /**
     * Prepares the current track, its downloaded file when there is one, and starts it where it was left.
     */
    public void playCurrentTrack() {
        AudioTrack track = getCurrentAudioTrack();
        // Returns without releasing, so whatever was playing keeps playing.
        if (track == null) {
            return;
        }
        release();
        playbackCompleted = false;
        unrecoverableError = false;
        bufferedPercent = 0;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        try {
            // A downloaded track plays from its local file; any other track streams from its url.
            mediaPlayer.setDataSource(track.isDownloadComplete() ? track.localFilePath : track.url);
        } catch (IOException e) {
            // A bad data source takes the same path as a media error: the player is released and
            // the state becomes Error.
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return;
        }
        // Preparing is announced before prepareAsync, so listeners always see it before Prepared.
        setState(PlayerState.Preparing);
        mediaPlayer.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Must be set before start(), which ignores calls until the player is prepared.
        prepared = true;
        setState(PlayerState.Prepared);
        AudioTrack track = getCurrentAudioTrack();
        // This seek does not go through seekToPosition, so the state never becomes Seeking;
        // onSeekComplete then only notifies listeners.
        if (track != null && track.lastPlayedPosition > 0) {
            mp.seekTo(track.lastPlayedPosition);
        }
        start();
    }

    /**
     * Removing positionTick before posting it keeps a single tick loop, even when start is called
     * while already started.
     */
    public void start() {
        if (prepared) {
            mediaPlayer.start();
            setState(PlayerState.Started);
            handler.removeCallbacks(positionTick);
            handler.postDelayed(positionTick, POSITION_INTERVAL_MS);
        }
    }

    /**
     * Position and the track's lastPlayedPosition are kept, so a later playCurrentTrack resumes
     * where playback stopped.
     */
    public void stop() {
        release();
        setState(PlayerState.Stopped);
    }

    /**
     * Ends scanning and position ticks, then frees the MediaPlayer. It may be called when there is
     * no player.
     */
    private void release() {
        endScan();
        handler.removeCallbacks(positionTick);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
    }

    public PlayerState getState() {
        return state;
    }

    /**
     * Listeners are notified even when the new state equals the old one.
     */
    private void setState(PlayerState newState) {
        state = newState;
        for (AudioPlayerChangedListener listener : listeners()) {
            listener.onPlayerStateChanged(newState);
        }
    }

    public boolean isPlaying() {
        // prepared is checked first because mediaPlayer is null after a release.
        return prepared && mediaPlayer.isPlaying();
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaybackCompleted() {
        return playbackCompleted;
    }

    public boolean isUnrecoverableError() {
        return unrecoverableError;
    }

    /**
     * @return milliseconds: what the media says once prepared (negative for a live stream), else the track's.
     */
    public int getDuration() {
        if (prepared) {
            return mediaPlayer.getDuration();
        }
        AudioTrack track = getCurrentAudioTrack();
        // Converts the track's seconds to milliseconds; for example, 90.5 s gives 90500.
        return track != null ? (int) (track.duration * 1000) : 0;
    }

    public int getCurrentPosition() {
        if (prepared) {
            return mediaPlayer.getCurrentPosition();
        }
        AudioTrack track = getCurrentAudioTrack();
        // Before preparation, this returns the saved position so a screen can show where playback
        // will resume.
        return track != null ? track.lastPlayedPosition : 0;
    }

    /**
     * @return the milliseconds buffered: all of a downloaded file, else the buffered percent of the duration.
     */
    public int getBuffered() {
        AudioTrack track = getCurrentAudioTrack();
        if (track != null && track.isDownloadComplete()) {
            return getDuration();
        }
        // The multiplication is done in long so it cannot overflow for long media. For example,
        // 300000 ms at 40 percent gives 120000 ms.
        return (int) ((long) getDuration() * bufferedPercent / 100);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        bufferedPercent = percent;
        for (AudioPlayerChangedListener listener : listeners()) {
            listener.onBufferedChanged(percent);
        }
    }

    /**
     * Seeks within the track; before it is prepared, moves where it will start.
     */
    public void seekToPosition(int positionMs) {
        // Clamps to 0 through the duration. With a 60000 ms duration, a forward scan from 58000
        // asks for 63000 and gets 60000. With a negative duration the target is always 0.
        int target = Math.max(0, Math.min(positionMs, getDuration()));
        if (prepared) {
            // During overlapping seeks, only the first one saves the prior state, so Seeking is
            // never saved as the state to return to.
            if (state != PlayerState.Seeking) {
                stateBeforeSeek = state;
                setState(PlayerState.Seeking);
            }
            mediaPlayer.seekTo(target);
        } else if (getCurrentAudioTrack() != null) {
            // The player is not yet prepared, so onPrepared will seek to this stored position.
            getCurrentAudioTrack().lastPlayedPosition = target;
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Restores the state from before seekToPosition began.
        if (state == PlayerState.Seeking) {
            setState(stateBeforeSeek);
        }
        for (AudioPlayerChangedListener listener : listeners()) {
            listener.onSeekComplete(this);
        }
    }

    /**
     * Moves the position a fixed step on a timer, backward or forward, until endScan().
     */
    public void scan(boolean backward) {
        // Ending any earlier scan first ensures only one scanTick loop runs; the first step runs
        // at once.
        endScan();
        scanning = true;
        scanBackward = backward;
        handler.post(scanTick);
    }

    /**
     * The state is left as is; the last seek's completion restores it.
     */
    public void endScan() {
        scanning = false;
        handler.removeCallbacks(scanTick);
    }

    public boolean isScanning() {
        return scanning;
    }

    /**
     * Plays the next track; past the last only with repeat all, which wraps to the first.
     */
    public void playNextAudioTrack() {
        // For example, with three tracks at position 2, this wraps to 0 under REPEAT_ALL and
        // otherwise does nothing.
        if (position + 1 < playlist.size()) {
            position++;
        } else if (repeatState == RepeatState.REPEAT_ALL && !playlist.isEmpty()) {
            position = 0;
        } else {
            return;
        }
        playCurrentTrack();
    }

    /**
     * Plays the previous track; before the first only with repeat all, which wraps to the last.
     */
    public void playPreviousAudioTrack() {
        if (position > 0) {
            position--;
        } else if (repeatState == RepeatState.REPEAT_ALL && !playlist.isEmpty()) {
            // With three tracks at position 0, this wraps to 2 under REPEAT_ALL.
            position = playlist.size() - 1;
        } else {
            return;
        }
        playCurrentTrack();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        AudioTrack track = getCurrentAudioTrack();
        handler.removeCallbacks(positionTick);
        if (track != null) {
            // The saved position is reset so the finished track starts from the beginning the next
            // time it plays.
            track.lastPlayedPosition = 0;
        }
        for (AudioPlayerChangedListener listener : listeners()) {
            listener.onPlaybackComplete(track);
        }
        // REPEAT_ONE replays the same track, and REPEAT_ALL lets playNextAudioTrack wrap around.
        // For example, the last of three tracks finishing under REPEAT_NONE ends in
        // PlaybackCompleted.
        if (repeatState == RepeatState.REPEAT_ONE) {
            playCurrentTrack();
        } else if (position + 1 < playlist.size() || repeatState == RepeatState.REPEAT_ALL) {
            playNextAudioTrack();
        } else {
            playbackCompleted = true;
            setState(PlayerState.PlaybackCompleted);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.w(TAG, "MediaPlayer error " + what + ", " + extra);
        // Returning true tells MediaPlayer the error was handled, so onCompletion is not also
        // called. Both flags stay set until the next playCurrentTrack.
        release();
        unrecoverableError = true;
        playbackCompleted = true;
        setState(PlayerState.Error);
        return true;
    }

    public boolean isShuffle() {
        return shuffle;
    }

    /**
     * On: plays a shuffled copy of the tracks, the current track staying current. Off: back to their order.
     */
    public void setShuffle(boolean shuffle) {
        // Shuffling works on a copy, so tracks keeps its order for turning shuffle off. indexOf
        // keeps the current track current: with A, B, C at position 1 shuffled to B, A, C, the
        // position becomes 0. For an empty playlist it becomes 0.
        this.shuffle = shuffle;
        AudioTrack current = getCurrentAudioTrack();
        if (shuffle) {
            playlist = new ArrayList<>(tracks);
            Collections.shuffle(playlist);
        } else {
            playlist = tracks;
        }
        position = current != null ? playlist.indexOf(current) : 0;
    }

    public RepeatState getRepeatState() {
        return repeatState;
    }

    /**
     * Steps none, all, one, none.
     */
    public void toggleRepeatState() {
        // The ordinal plus one, modulo 3; REPEAT_ONE (2) becomes 3 % 3 = 0, which is REPEAT_NONE.
        repeatState = RepeatState.values()[(repeatState.ordinal() + 1) % RepeatState.values().length];
    }

    /**
     * Stand-in for the analytics service, which is not part of this project: writes the event to the log.
     */
    public void trackAnalyticsEvent(String event) {
        // Writes the event to the info log, with the current track's title when there is one.
        AudioTrack track = getCurrentAudioTrack();
        Log.i(TAG, "analytics event: " + event + (track != null ? " (" + track.title + ")" : ""));
    }
}
