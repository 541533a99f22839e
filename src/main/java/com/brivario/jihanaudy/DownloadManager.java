package com.brivario.jihanaudy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Copies what a URL answers into a file, reporting progress as it goes.
 */
public final class DownloadManager {

    public interface ProgressCallback {
        int getBufferSize();

        /**
         * Told the running total after each buffer; returning true stops the download and
         * deletes the part written.
         */
        boolean onProgress(long bytes);

        void setTotalBytes(long total);
    }

    private DownloadManager() {
    }

    /**
     * An HTTP error, or an answer whose type is unacceptable, is an IOException.
     */
    public static void download(String uri, File target, String acceptHeader,
                                Collection<String> unacceptableMimeTypes,
                                ProgressCallback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase();
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + mimeType);
            }
            callback.setTotalBytes(connection.getContentLength());
            byte[] buffer = new byte[callback.getBufferSize()];
            long total = 0;
            boolean stopped = false;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(target)) {
                for (int n = fill(in, buffer); n > 0; n = fill(in, buffer)) {
                    out.write(buffer, 0, n);
                    total += n;
                    if (callback.onProgress(total)) {
                        stopped = true;
                        break;
                    }
                }
            }
            if (stopped) {
                target.delete();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads until the buffer is full or the stream ends, and gives the count read.
     */
    private static int fill(InputStream in, byte[] buffer) throws IOException {
        int n = 0;
        for (int r; n < buffer.length && (r = in.read(buffer, n, buffer.length - n)) >= 0; ) {
            n += r;
        }
        return n;
    }
}
