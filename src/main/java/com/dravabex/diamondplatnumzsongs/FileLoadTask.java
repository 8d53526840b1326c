package com.dravabex.diamondplatnumzsongs;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the embedded metadata of a track given by a file path or an http(s) url.
 */
public class FileLoadTask extends TrackInfoTask<String> {

    public FileLoadTask(Callback callback) {
        super(callback);
    }

    @Override
    protected PlaylistResult doInBackground(String... params) {
        String path = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (path.startsWith("http://") || path.startsWith("https://")) {
                retriever.setDataSource(path, new HashMap<String, String>());
            } else {
                retriever.setDataSource(path);
            }
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            // missing or unreadable file
            e.printStackTrace();
            return PlaylistResult.empty();
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
    }
}
