package com.calralix.ins;

/** A live stream's statistics, from its Shoutcast status page and its ICY headers. */
public class StreamStats {
    /**
     * Every caller of empty() gets this same object, so its public fields must not be changed.
     */
    private static final StreamStats EMPTY = new StreamStats();

    /** 0 = offline. */
    public int streamStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** kbit/s. */
    public int bitrate;
    /**
     * Starts as "" so getSongTitle gives "" rather than null until a title is set.
     */
    String songTitle = "";

    /** The shared "nothing known" value; screens compare it by reference. */
    public static StreamStats empty() {
        return EMPTY;
    }

    /** What the stream plays now, or "". */
    public String getSongTitle() {
        return songTitle;
    }
}
