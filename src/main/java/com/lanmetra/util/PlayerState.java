package com.lanmetra.util;

/**
 * The audio player's states.
 */
public enum PlayerState {
    /**
     * The constant order fixes each ordinal(), so reordering changes any ordinal that is compared
     * or stored.
     */
    Idle, Preparing, Prepared, Started, Paused, Stopped, PlaybackCompleted, Seeking, Error
}
