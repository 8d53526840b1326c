package com.dravabex.diamondplatnumzsongs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a stream's Shoutcast server for its v1 status page, /7.html on the stream's host and port,
 * and turns it into a {@link PlaylistResult}. The page's body is one comma list: current
 * listeners, stream status, peak listeners, max listeners, unique listeners, bitrate, song title.
 * A server that does not answer, or answers something else, gives {@link PlaylistResult#empty()}.
 */
public class StreamInfoTask extends TrackInfoTask<String> {

    private static final int TIMEOUT_MILLIS = 10000;

    public StreamInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected PlaylistResult doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(params[0]);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Shoutcast servers send the stream itself, not the page, to clients that are no browser
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return PlaylistResult.empty();
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    page.write(buffer, 0, count);
                }
                return parseStatusPage(page.toString("UTF-8"));
            } finally {
                in.close();
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return PlaylistResult.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The result of a status page, or {@link PlaylistResult#empty()} when the page's text, without
     * its tags, is not six whole numbers and a title separated by commas. The title may itself hold
     * commas.
     */
    static PlaylistResult parseStatusPage(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return PlaylistResult.empty();
        }
        int[] figures = new int[6];
        try {
            for (int i = 0; i < figures.length; i++) {
                figures[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return PlaylistResult.empty();
        }
        // the server's configured maximum is both the limit of "n of max" and the max shown;
        // unique listeners have no place on the screen
        return new PlaylistResult(fields[6].trim(), figures[1], figures[0], figures[3], figures[2],
                figures[3], figures[5]);
    }
}
