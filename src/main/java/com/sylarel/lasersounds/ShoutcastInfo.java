package com.sylarel.lasersounds;

/**
 * The status of a SHOUTcast stream server: whether the stream is on air, its listeners, bitrate
 * and the song playing, whose title is the description.
 */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    public String songTitle = "";

    /** What is known of a track that has no stream status. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getDescription() {
        return songTitle;
    }
}
