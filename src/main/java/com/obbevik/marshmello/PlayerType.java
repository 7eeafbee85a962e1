package com.obbevik.marshmello;

/**
 * How the audio is played. Only streaming through the app's own player exists.
 */
public enum PlayerType {
    STREAM
}
