package com.dravabex.diamondplatnumzsongs;

/**
 * Holds the cache status of tracks, keyed by their original URLs.
 */
public interface CacheStatusHolder {

    /**
     * Told of every change to a track's record, with the record's state after the change.
     */
    interface Listener {
        void onStatusChanged(String fromUrlOrig, CacheItem.CacheState status);
    }
}
