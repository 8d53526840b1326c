/*
 * Reads the embedded metadata of the byte range an asset descriptor covers, and hands the
 * retriever to readMetadata to build the result. An unreadable source gives
 * PlaylistResult.empty(). The retriever is released and the descriptor closed whether or not
 * reading succeeds.
 */
package com.dravabex.diamondplatnumzsongs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the embedded metadata of an asset track from its file descriptor, and closes it.
 */
public class AssetLoadTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetLoadTask(Callback callback) {
        super(callback);
    }

    @Override
    protected PlaylistResult doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor fd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are needed because an asset descriptor may cover only part of a
            // larger file, such as the packed application.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            // not a media file the retriever can read
            e.printStackTrace();
            return PlaylistResult.empty();
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
            try {
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
