package com.calralix.ins;

/**
 * One entry of an {@link AudioCacheMap}: the state and the cached file of one source URI.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean downloaded;
    public CacheState status = CacheState.NONE;
    /** The name part of {@link #filePath}. */
    public String fileName = "";
    public String filePath = "";
    /** The playback position. */
    public int progress;

    /**
     * Each call returns a new item with status NONE and empty name and path, so callers may change
     * it freely.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
