/*
 * Lists where a track's sound can come from. AudioItem tests for ASSET to choose between opening a
 * packaged file and reading a url.
 */
package com.sylarel.lasersounds;

/**
 * Where a track's sound comes from; the track types array names these constants.
 */
public enum AudioSourceType {
    /** A file among the app's assets. */
    ASSET,
    /** A file at a url, which can be streamed or downloaded. */
    REMOTE_FILE,
    /** A live stream at a url, such as a SHOUTcast server. */
    LIVE_STREAM;

    public boolean isLiveStream() {
        return this == LIVE_STREAM;
    }
}
