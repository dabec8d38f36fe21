package com.sylarel.lasersounds;

/**
 * How remote tracks are played: streamed, or downloaded into the cache first.
 */
public enum PlayerMode {
    STREAM,
    DOWNLOAD
}
