/*
 * Opens an HttpURLConnection and rejects error statuses and listed content types before anything
 * is written. It then streams the body into the target file. The listener is called on the
 * caller's thread: onContentLength runs once, then onProgress at intervals the listener picks
 * until it asks to stop or the body ends.
 */
package com.mivorio.dev614087.app991869;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/** Downloads a url to a file over HTTP(S), reporting progress to a listener. */
final class UrlDownloader {
    interface ProgressListener {
        void onContentLength(long contentLength);

        /** Called with the bytes received so far; returning true cancels the download. */
        boolean onProgress(long bytes);

        /** Bytes between two onProgress calls. */
        int getProgressInterval();
    }

    private UrlDownloader() {
    }

    /**
     * Writes the body of url to target. A refused content type or a failure throws IOException, and
     * a cancel returns; either way no partial file is left.
     */
    static void download(String url, File target, String acceptHeader, Collection<String> unacceptableMimeTypes,
                         ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            // Any status of 400 or above fails before the target file is created or touched.
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null
                    && unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + type + ": " + url);
            }
            // The length is -1 when the server sends none.
            listener.onContentLength(connection.getContentLength());
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long reported = 0;
                // cancelled is checked before each read, so no more bytes are read once onProgress
                // returns true.
                for (int n; !cancelled && (n = in.read(buffer)) >= 0; ) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    // Progress is reported once at least one interval has passed since the last
                    // report. With an interval of 10000 and full 8192-byte reads, reports come at
                    // 16384 and then 32768. A trailing remainder shorter than the interval is
                    // never reported, and an interval of 0 or less reports after every read.
                    if (bytes - reported >= listener.getProgressInterval()) {
                        reported = bytes;
                        cancelled = listener.onProgress(bytes);
                    }
                }
            } catch (IOException e) {
                // The try-with-resources has closed both streams by this point, so a closed
                // partial file is deleted before the exception is rethrown.
                target.delete();
                throw e;
            }
            if (cancelled) {
                // A cancel returns normally, so the caller learns of it only from its own
                // onProgress answer.
                target.delete();
            }
        } finally {
            // This runs on every path, failures included, and releases the connection.
            connection.disconnect();
        }
    }
}
