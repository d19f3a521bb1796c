/*
 * Fetches and parses the status page on an AsyncTask. doInBackground builds the page URL from the
 * stream's own scheme, host and port, strips HTML tags from the reply and splits it into a
 * LoadResult; on failure it records a code in a field instead. onPostExecute then runs on the main
 * thread and reads that code and the stream url, both stored by doInBackground before it returned.
 */
package com.mivorio.dev614087.app991869;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its SHOUTcast server: the page /7.html on the stream's host
 * and port holds one line, CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
 * UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
public class Loader extends MetadataTask<String, LoadResult> {
    public interface ItemCallback {
        void onLoaded(LoadResult result);

        /**
         * streamUrl: the stream whose status page failed; code -1: the page could not be fetched,
         * -3: it held no status line.
         */
        void onError(String streamUrl, int code);
    }

    private final ItemCallback callback;
    private String streamUrl;
    private int errorCode;

    public Loader(ItemCallback callback) {
        this.callback = callback;
    }

    @Override
    protected LoadResult doInBackground(String... urls) {
        streamUrl = urls[0];
        String body;
        try {
            Uri stream = Uri.parse(streamUrl);
            // A stream url without a port gives -1, which makes URL use the scheme's default port.
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getScheme(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // SHOUTcast servers answer the status page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                // Example: "<body>12,1,30,100,9,128,Artist - Song, Live</body>" becomes
                // "12,1,30,100,9,128,Artist - Song, Live".
                body = bytes.toString("UTF-8").replaceAll("<[^>]*>", "").trim();
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            // Runtime errors such as a null stream url land here too, so no failure escapes the
            // background thread.
            errorCode = -1;
            return null;
        }
        // The limit of 7 leaves commas in the title alone: the example yields fields[6] = "Artist
        // - Song, Live".
        String[] fields = body.split(",", 7);
        try {
            // Fewer than seven fields, or a count that is not a number, throws and lands in the -3
            // branch.
            LoadResult result = new LoadResult(fields[6]);
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.online = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
            return result;
        } catch (RuntimeException e) {
            errorCode = -3;
            return null;
        }
    }

    /** A failure is reported, then answered with LoadResult.none(), so the waiting dialog always closes. */
    @Override
    protected void onPostExecute(LoadResult result) {
        if (result == null) {
            callback.onError(streamUrl, errorCode);
            result = LoadResult.none();
        }
        callback.onLoaded(result);
    }
}
