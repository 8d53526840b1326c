package com.dravabex.diamondplatnumzsongs;

/**
 * How the audio screen plays its tracks.
 */
public enum PlayerType {
    STREAM
}
