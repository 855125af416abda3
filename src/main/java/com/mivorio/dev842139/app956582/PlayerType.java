/*
 * An enum with one constant, STREAM, whose ordinal is 0.
 */
package com.mivorio.dev842139.app956582;

/**
 * How a podcast screen plays its remote tracks. Its ordinal travels as the PLAYER_TYPE extra of
 * the audio service's intents and broadcasts.
 */
public enum PlayerType {
    STREAM
}
