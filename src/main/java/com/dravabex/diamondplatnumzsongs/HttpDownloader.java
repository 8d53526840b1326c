package com.dravabex.diamondplatnumzsongs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL over HTTP into a file.
 */
final class HttpDownloader {

    /**
     * Told the size of the download and, after each buffer written, the bytes copied so far.
     */
    interface ProgressListener {
        /**
         * The bytes copied between two progress reports.
         */
        int getBufferSize();

        /**
         * @return true to stop the download (it has been cancelled)
         */
        boolean onProgress(long bytesCopied);

        /**
         * The length the server gives, or 0 when it gives none.
         */
        void setTotalBytes(long totalBytes);
    }

    private HttpDownloader() {
    }

    /**
     * Downloads url into file, sending accept (if any) as the Accept header. An answer that is
     * not 2xx, or whose MIME type is one of unacceptableMimeTypes, is refused with an
     * IOException. The data goes to a ".part" file beside file, which replaces file only once
     * the download is complete; a download the listener stops leaves file as it was.
     */
    static void download(String url, File file, String accept, Collection<String> unacceptableMimeTypes,
                         ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode > 299) {
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage() + ": " + url);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unacceptable content type " + mimeType + ": " + url);
                    }
                }
            }
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));

            File partFile = new File(file.getPath() + ".part");
            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[listener.getBufferSize()];
                long bytesCopied = 0;
                boolean endOfStream = false;
                while (!endOfStream) {
                    // fill the buffer (or read to the end), write it and report
                    int filled = 0;
                    while (filled < buffer.length) {
                        int count = in.read(buffer, filled, buffer.length - filled);
                        if (count < 0) {
                            endOfStream = true;
                            break;
                        }
                        filled += count;
                    }
                    out.write(buffer, 0, filled);
                    bytesCopied += filled;
                    if (listener.onProgress(bytesCopied)) {
                        return;
                    }
                }
                out.close();
                if (file.exists() && !file.delete()) {
                    throw new IOException("Unable to replace " + file);
                }
                if (!partFile.renameTo(file)) {
                    throw new IOException("Unable to write " + file);
                }
                complete = true;
            } finally {
                in.close();
                out.close();
                if (!complete) {
                    partFile.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
