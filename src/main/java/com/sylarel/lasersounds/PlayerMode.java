/*
 * Lists the ways the player can play tracks; the only way is streaming.
 */
package com.sylarel.lasersounds;

/**
 * How the player plays remote tracks: it streams them.
 */
public enum PlayerMode {
    STREAM
}
