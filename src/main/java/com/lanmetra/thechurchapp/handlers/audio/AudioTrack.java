package com.lanmetra.thechurchapp.handlers.audio;

import com.lanmetra.util.StringChecks;

import java.io.Serializable;

/**
 * One piece of audio: where it plays from, what it is called and how far it is downloaded.
 */
public class AudioTrack implements Serializable {

    /**
     * AudioLibrary takes a track out of its library on ONLINE_FILE and puts it in for the other
     * download states.
     */
    public enum DownloadState {
        /** A live stream: no seeking, no download. */
        ONLINE_STREAM, ONLINE_FILE, DOWNLOAD_PENDING, DOWNLOAD_IN_PROGRESS, DOWNLOADED
    }

    public final String url;
    public final String title;
    public final String artist;
    /** Length in seconds. */
    public final float duration;
    /**
     * AudioLibrary changes this, along with the two file paths, on the main thread.
     */
    public DownloadState downloadState;
    /** Milliseconds. */
    public int lastPlayedPosition;
    public String localFilePath;
    public String albumArtFilePath;
    private final String albumArtUrl;
    private final String[] alternativeRows;

    public AudioTrack(String url, String title, String artist, String albumArtUrl, float duration,
                      DownloadState downloadState, String... alternativeRows) {
        this.url = url;
        this.title = title;
        this.artist = artist;
        this.albumArtUrl = albumArtUrl;
        this.duration = duration;
        this.downloadState = downloadState;
        this.alternativeRows = alternativeRows;
    }

    public String getAlbumArtUrl() {
        return albumArtUrl;
    }

    /**
     * @return the row, or null past the last one.
     */
    public String getAlternativeRow(int index) {
        // Index from 0. An index at or past the number of rows gives null.
        return index < alternativeRows.length ? alternativeRows[index] : null;
    }

    /**
     * @return the downloaded art file when there is one, else the art URL.
     */
    public String getAlbumArtSource() {
        // An empty path counts as no file.
        return StringChecks.isNotEmpty(albumArtFilePath) ? albumArtFilePath : albumArtUrl;
    }

    public boolean isDownloadable() {
        return downloadState != DownloadState.ONLINE_STREAM;
    }

    public boolean isDownloadComplete() {
        return downloadState == DownloadState.DOWNLOADED;
    }

    /**
     * @return true when the other track plays the same audio.
     */
    public boolean matches(AudioTrack other) {
        // Compares URLs, not identity, so a copy of a track, such as one deserialized from an
        // intent, matches it.
        return other != null && url.equals(other.url);
    }
}
