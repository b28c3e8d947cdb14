package com.calralix.ins;

/** How the service plays a track. */
public enum PlayerType {
    /**
     * The only constant, so every non-null PlayerType is STREAM.
     */
    STREAM
}
