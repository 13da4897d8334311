package com.lanmetra.thechurchapp.handlers.audio;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lanmetra.util.SharingData;
import com.lanmetra.util.StringChecks;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The tracks downloaded, or downloading, into the app's folder. Listeners are told of every change on the
 * main thread.
 */
public final class AudioLibrary {

    public interface AudioLibraryListener {

        void onLibraryChanged();

        void onLocalAudioTrackDeleted(AudioTrack track, AudioPlayer playingPlayer);

        void onTrackUpdated(AudioTrack track);
    }

    private static final String TAG = "AudioLibrary";
    /**
     * Both lists are read and changed without locks. The download thread reaches them only through
     * posts to the main handler.
     */
    private static final List<AudioLibraryListener> listeners = new ArrayList<>();
    private static final List<AudioTrack> tracks = new ArrayList<>();
    /**
     * One thread, so downloads run one at a time, in the order they were asked for.
     */
    private static final ExecutorService downloader = Executors.newSingleThreadExecutor();
    private static File folder;

    private AudioLibrary() {
    }

    /**
     * Sets the folder that downloads go into.
     */
    public static void setFolder(File libraryFolder) {
        folder = libraryFolder;
    }

    public static void addListener(AudioLibraryListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeListener(AudioLibraryListener listener) {
        listeners.remove(listener);
    }

    /**
     * @return the tracks downloaded or downloading.
     */
    public static List<AudioTrack> getTracks() {
        // This is a copy, so callers can walk it while listeners add or remove tracks.
        return new ArrayList<>(tracks);
    }

    /**
     * Downloads the track's audio, and its album art when it has an art URL, into the folder off the main
     * thread. A failure puts the track back online and out of the library.
     *
     * @param sharingData The sharing data of the list the track came from.
     */
    public static void downloadTrack(final AudioTrack track, SharingData sharingData) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // The pending state puts the track into the library at once, before the download thread
        // picks it up.
        update(track, AudioTrack.DownloadState.DOWNLOAD_PENDING);
        downloader.execute(new Runnable() {
            @Override
            public void run() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        update(track, AudioTrack.DownloadState.DOWNLOAD_IN_PROGRESS);
                    }
                });
                // Names come from the URL's hash, so a URL always maps to the same two files. A
                // repeat download overwrites them. A hash of -1 gives "ffffffff".
                String name = Integer.toHexString(track.url.hashCode());
                final File audio = new File(folder, name + ".audio");
                final File art = new File(folder, name + ".art");
                final boolean hasArt = StringChecks.isNotEmpty(track.getAlbumArtUrl());
                // The art is tried only after the audio copied. A track without an art URL needs
                // only the audio.
                boolean copied = copy(track.url, audio) && (!hasArt || copy(track.getAlbumArtUrl(), art));
                final AudioTrack.DownloadState result = copied ? AudioTrack.DownloadState.DOWNLOADED
                        : AudioTrack.DownloadState.ONLINE_FILE;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result == AudioTrack.DownloadState.DOWNLOADED) {
                            track.localFilePath = audio.getPath();
                            track.albumArtFilePath = hasArt ? art.getPath() : null;
                        } else {
                            audio.delete();
                            art.delete();
                        }
                        update(track, result);
                    }
                });
            }
        });
    }

    /**
     * Every IOException is logged and turned into false, so the download thread never throws.
     */
    private static boolean copy(String url, File target) {
        try (InputStream in = new URL(url).openStream()) {
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            Log.w(TAG, "download failed: " + url, e);
            return false;
        }
    }

    /**
     * Stops the player when it plays the track, deletes the track's files and takes it out of the library.
     */
    public static void deleteTrack(AudioTrack track) {
        AudioPlayer player = AudioPlayer.getInstance();
        // The player is stopped only when its current track has the same URL and it is prepared.
        if (track.matches(player.getCurrentAudioTrack()) && player.isPrepared()) {
            player.stop();
        }
        for (String path : new String[]{track.localFilePath, track.albumArtFilePath}) {
            if (path != null) {
                new File(path).delete();
            }
        }
        track.localFilePath = null;
        track.albumArtFilePath = null;
        track.downloadState = AudioTrack.DownloadState.ONLINE_FILE;
        tracks.remove(track);
        // Listeners are walked over a copy, so one may remove itself during the call.
        for (AudioLibraryListener listener : new ArrayList<>(listeners)) {
            listener.onLocalAudioTrackDeleted(track, player);
            listener.onLibraryChanged();
        }
    }

    /**
     * Sets the track's state, keeps the library's set in step and tells the listeners.
     */
    private static void update(AudioTrack track, AudioTrack.DownloadState state) {
        track.downloadState = state;
        boolean inLibrary = state != AudioTrack.DownloadState.ONLINE_FILE;
        // A track is added only when absent and counts as changed only when membership really
        // changes. Repeated states therefore fire onTrackUpdated alone.
        boolean changed = inLibrary ? !tracks.contains(track) && tracks.add(track) : tracks.remove(track);
        for (AudioLibraryListener listener : new ArrayList<>(listeners)) {
            listener.onTrackUpdated(track);
            if (changed) {
                listener.onLibraryChanged();
            }
        }
    }
}
