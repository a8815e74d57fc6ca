/*
 * Adding constants before STREAM would change the ordinal that the PLAYER_TYPE extra carries.
 */
package com.mivorio.dev677517.app711689;

/**
 * How AudioService plays a track. Only streaming through MediaPlayer exists. The int PLAYER_TYPE
 * extra on the service's intents and broadcasts is the ordinal, so STREAM is 0.
 */
public enum PlayerType {
    STREAM
}
