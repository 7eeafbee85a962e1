package com.obbevik.marshmello;

/**
 * What a live stream's status page tells of it.
 */
public class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata();

    /**
     * Non-zero when the stream is online.
     */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String streamTitle = "";

    /**
     * The one "nothing known" value; callers compare it by identity.
     */
    static TrackMetadata empty() {
        return EMPTY;
    }

    /**
     * The title of what the stream plays now; never null.
     */
    String getStreamTitle() {
        return streamTitle != null ? streamTitle : "";
    }
}
