package com.calralix.ins;

/** A track's tags, as read from its file or URL. */
public class TrackInfo {
    /**
     * Any field is null when the source lacks that tag.
     */
    public String artist;
    public String album;
    public String year;
}
