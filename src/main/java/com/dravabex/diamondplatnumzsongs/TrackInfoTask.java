package com.dravabex.diamondplatnumzsongs;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Fetches the info of one track off the main thread and hands it to the callback on the main
 * thread. A cancelled task does not call back.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, PlaylistResult> {

    public interface Callback {
        void onResult(PlaylistResult result);
    }

    private final Callback callback;

    protected TrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(PlaylistResult result) {
        if (callback != null) {
            callback.onResult(result);
        }
    }

    /**
     * The embedded title, artist, album and year of the retriever's source, one a line, with its
     * bitrate; {@link PlaylistResult#empty()} when the source has none of them.
     */
    static PlaylistResult readMetadata(MediaMetadataRetriever retriever) {
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
        String lineSep = System.getProperty("line.separator");
        StringBuilder text = new StringBuilder();
        for (int key : keys) {
            String value = retriever.extractMetadata(key);
            if (value != null && value.trim().length() > 0) {
                if (text.length() > 0) {
                    text.append(lineSep);
                }
                text.append(value.trim());
            }
        }
        if (text.length() == 0) {
            return PlaylistResult.empty();
        }
        int bitrate = 0;
        String bitsPerSecond = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        if (bitsPerSecond != null) {
            try {
                bitrate = Integer.parseInt(bitsPerSecond.trim()) / 1000;
            } catch (NumberFormatException e) {
                bitrate = 0;
            }
        }
        return new PlaylistResult(text.toString(), 0, 0, 0, 0, 0, bitrate);
    }
}
