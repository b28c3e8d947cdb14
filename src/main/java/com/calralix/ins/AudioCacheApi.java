package com.calralix.ins;

/**
 * The cache service's interface; {@link AudioCacheService} implements it.
 */
public interface AudioCacheApi {

    /**
     * Told when the state of a cached item changes.
     */
    interface StatusListener {
        /**
         * Called after the item's status is set, with its key and the new state.
         */
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
