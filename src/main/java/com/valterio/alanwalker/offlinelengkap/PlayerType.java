/*
 * Playback kinds; STREAM is the only constant, at ordinal 0.
 */
package com.valterio.alanwalker.offlinelengkap;

/**
 * How tracks are played. The ordinal is the PLAYER_TYPE extra of the service intents.
 */
public enum PlayerType {
    STREAM
}
