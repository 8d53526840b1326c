package com.dravabex.diamondplatnumzsongs;

/**
 * What a track info task found out about a track: for a stream, the figures of its server's status
 * page and the song title it is playing; for a file, its embedded metadata and its bitrate. The
 * one instance returned by {@link #empty()} means that nothing was found.
 */
public class PlaylistResult {

    private static final PlaylistResult EMPTY = new PlaylistResult("", 0, 0, 0, 0, 0, 0);

    /**
     * 1 while the stream is up, 0 when it is down.
     */
    public final int online;
    public final int currentListeners;
    /**
     * The number of listeners the server admits.
     */
    public final int listenerLimit;
    public final int peakListeners;
    public final int maxListeners;
    /**
     * In kbps.
     */
    public final int bitrate;
    private final String description;

    PlaylistResult(String description, int online, int currentListeners, int listenerLimit,
                   int peakListeners, int maxListeners, int bitrate) {
        this.description = description != null ? description : "";
        this.online = online;
        this.currentListeners = currentListeners;
        this.listenerLimit = listenerLimit;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
    }

    /**
     * The shared instance that stands for no data. Callers compare against it by reference.
     */
    public static PlaylistResult empty() {
        return EMPTY;
    }

    /**
     * The song title or the metadata text; never null, "" when there is none.
     */
    public String getDescription() {
        return description;
    }
}
