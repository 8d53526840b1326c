package com.dravabex.diamondplatnumzsongs;

/**
 * The record an {@link AudioCacheMap} keeps for one track, keyed by the track's original URL: the
 * name of its local copy in the cache directory, whether that copy is complete, the state shown
 * for the track and its playback progress.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public volatile boolean cached;
    /**
     * The name of the local copy within {@link AudioCacheMap#getDirectory()}; empty while none is
     * assigned.
     */
    public volatile String filename = "";
    public volatile CacheState state = CacheState.NONE;
    volatile int progress;

    /**
     * A record with no local copy, not cached, in state NONE.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
