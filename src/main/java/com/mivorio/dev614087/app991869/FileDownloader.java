package com.mivorio.dev614087.app991869;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An IntentService subclass for handling asynchronous download requests in a
 * service on a separate handler thread.
 *
 * To use this class, send an Intent with extras EXTRA_FROM_URI and EXTRA_TO_PATH.
 *
 * The action ACTION_BROADCAST_DOWNLOADED will be broadcast after successful download
 * with extra data EXTRA_FROM_URI and EXTRA_TO_PATH.
 *
 * The action ACTION_BROADCAST_DOWNLOADING will be broadcast at the start of download
 * with extra data EXTRA_FROM_URI and EXTRA_TO_PATH.
 *
 * The action ACTION_BROADCAST_PROGRESS will be broadcast during file transfer
 * with extra data EXTRA_FROM_URI, EXTRA_PROGRESS_BYTES and EXTRA_TOTAL_BYTES.
 *
 * The action ACTION_BROADCAST_ERROR will be broadcast with extra data
 * EXTRA_FROM_URI and EXTRA_ERROR_MESSAGE.
 *
 * If the target file already exists, the behaviour is controlled by EXTRA_OVERWRITE.
 *
 * If the target path is a directory, the file name is derived from EXTRA_FROM_URI. If this call is
 * successful, the ACTION_BROADCAST_DOWNLOADED intent will be broadcast with the full file path in
 * EXTRA_TO_PATH.
 *
 * Downloads are cancelable. To cancel a download, send an Intent with ACTION_CANCEL and extra
 * data EXTRA_FROM_URI that matches the current download (or no EXTRA_FROM_URI at all). When cancelled,
 * the ACTION_BROADCAST_CANCELLED action will be broadcast.
 *
 * If both the cancel request and the current download carry a non-zero EXTRA_TIMESTAMP, the cancel
 * request is ignored when its timestamp is older than the one of the current download.
 */
public class FileDownloader extends IntentService {

    // Intent actions:
    public static final String ACTION_CANCEL = "com.mivorio.dev614087.app991869.FileDownloader.action.CANCEL";

    // Intent-sent broadcast actions:
    private static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev614087.app991869.FileDownloader.broadcast.ERROR";
    private static final String ACTION_BROADCAST_DOWNLOADING = "com.mivorio.dev614087.app991869.FileDownloader.broadcast.DOWNLOADING";
    private static final String ACTION_BROADCAST_DOWNLOADED = "com.mivorio.dev614087.app991869.FileDownloader.broadcast.DOWNLOADED";
    private static final String ACTION_BROADCAST_PROGRESS = "com.mivorio.dev614087.app991869.FileDownloader.broadcast.PROGRESS";
    private static final String ACTION_BROADCAST_CANCELLED = "com.mivorio.dev614087.app991869.FileDownloader.broadcast.CANCELLED";

    // Intent data extras:
    public static final String EXTRA_FROM_URI = "com.mivorio.dev614087.app991869.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev614087.app991869.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev614087.app991869.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev614087.app991869.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev614087.app991869.extra.OVERWRITE";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev614087.app991869.extra.TIMESTAMP";

    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev614087.app991869.extra.ERROR_MESSAGE";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev614087.app991869.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev614087.app991869.extra.TOTAL_BYTES";

    // Intent category (on all responses):
    public static final String CATEGORY_FILE_DOWNLOADER = Intent.CATEGORY_DEFAULT;

    LocalBroadcastManager broadcastManager;
    /**
     * Set true on the main thread by a cancel or by onDestroy and read on the worker thread, hence
     * volatile.
     */
    private volatile boolean cancelled;
    /**
     * Set per request in onHandleIntent so that a cancel arriving on the main thread can be
     * matched against the running download.
     */
    private volatile String url;
    private volatile long timestamp;
    ProgressBroadcaster reporter;

    /**
     * Reports the progress of the current download and tells the download whether it was cancelled.
     */
    private final class ProgressBroadcaster implements UrlDownloader.ProgressListener {
        private Intent originalIntent;
        private String fromUri;
        private long totalBytes;
        /**
         * Set from the main thread by a cancel or onDestroy and read on the worker thread, hence
         * volatile; once true, progress broadcasts stop.
         */
        volatile boolean cancelled;

        ProgressBroadcaster(String fromUri, Intent originalIntent){
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final void onContentLength(long contentLength){
            totalBytes = contentLength;
        }

        @Override
        public final boolean onProgress(long progressBytes){
            if (!cancelled)
                broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            return cancelled;
        }

        // Bytes between progress reports: 5% of the total, at least 2 MiB.
        @Override
        public final int getProgressInterval(){
            // For example, a length of 100 MiB gives 5 MiB and 10 MiB gives 0.5 MiB, raised to 2
            // MiB. A zero or negative length also gives 2 MiB. For very large lengths the int cast
            // saturates at Integer.MAX_VALUE.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent){
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PROGRESS);
        intent.addCategory(CATEGORY_FILE_DOWNLOADER);
        // Caller extras are copied first, so the keys put below always override same-named caller
        // extras. The other broadcasts follow the same order.
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent){
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(CATEGORY_FILE_DOWNLOADER);
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent){
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_CANCELLED);
        intent.addCategory(CATEGORY_FILE_DOWNLOADER);
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate(){
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy(){
        // Marks the running download as cancelled, so its next progress callback reports the
        // cancellation.
        cancelled = true;
        if (reporter != null)
            reporter.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        url = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
        String toUri = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMime = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Existing files are replaced unless the request sets this to false.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // Without a source or a target nothing is downloaded and only an error is broadcast.
        if (url == null || toUri == null) {
            broadcastError(url, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadToFile(url, toUri, acceptHeader, unacceptableMime, overwrite, intent);
        // Checked before the file result, so a cancelled download reports CANCELLED even when a
        // file was returned.
        if (cancelled){
            broadcastCancelled(url, intent);
            return;
        }

        // A null file means an error was already broadcast. A file kept because overwrite is false
        // is also reported as downloaded, with no DOWNLOADING broadcast before it.
        if (file != null)
            broadcastDownloaded(url, file.getAbsolutePath(), intent);
    }

    private void broadcastDownloader(boolean downloading, String fromUri, String toUri, Intent originalIntent){
        Intent intent = new Intent();
        if (downloading)
            intent.setAction(ACTION_BROADCAST_DOWNLOADING);
        else
            intent.setAction(ACTION_BROADCAST_DOWNLOADED);
        intent.addCategory(CATEGORY_FILE_DOWNLOADER);
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toUri, Intent originalIntent){
        broadcastDownloader(true, fromUri, toUri, originalIntent);
    }

    private void broadcastDownloaded(String fromUri, String toUri, Intent originalIntent){
        broadcastDownloader(false, fromUri, toUri, originalIntent);
    }

    private File downloadToFile(String fromUri, String toUri, String acceptHeader,
                                 Collection<String> unacceptableTypes, boolean overwrite, Intent originalIntent){

        if (fromUri == null || toUri == null)
            return null;

        File file = new File(toUri);

        // A directory target takes its file name from the URL. The exception thrown below is not
        // caught in this class.
        if (file.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, filename);
        }

        if (file.exists() && !overwrite){
            return file;
        }

        WifiManager.WifiLock wifiLock = null;
        try {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees the lock however
                // many times it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    // If acquiring throws, the download still goes ahead without the lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            String path = file.getAbsolutePath();
            broadcastDownloading(fromUri, path, originalIntent);
            // Kept in a field so that onStartCommand and onDestroy can flag cancellation to this
            // download. It gets its own copy of the request intent.
            reporter = new ProgressBroadcaster(fromUri, new Intent(originalIntent));
            UrlDownloader.download(fromUri, file, acceptHeader, unacceptableTypes, reporter);
            return file;
        } catch (IOException e) {
            // I/O failures become an ERROR broadcast and a null result. Other exceptions
            // propagate.
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), originalIntent);
        } finally {
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }

        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancels are handled here on the main thread because onHandleIntent stays busy with the
        // current download until it returns.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)){
                String requestedUrl = intent.getStringExtra(EXTRA_FROM_URI);
                long requestedTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
                boolean zeroOrLargerTimestamp = true;
                // Only when both stamps are non-zero: a cancel stamped 100 against a download
                // stamped 200 is ignored, while one stamped 200 or later passes.
                if (requestedTimestamp != 0 && timestamp != 0){
                    // Neither of the timestamps are zero -- let's compare:
                    if (requestedTimestamp < timestamp)
                        // The request is too old since older than the latest timestamp:
                        zeroOrLargerTimestamp = false;
                }
                // No FROM_URI was given, or it matches the latest URI and the timestamp is zero or not smaller than the latest timestamp:
                if (requestedUrl == null || requestedUrl.length() > 0 && requestedUrl.equals(url) && zeroOrLargerTimestamp){
                    // Reached when no URL is given, whatever the timestamps are. Otherwise the URL
                    // must be non-empty, equal the current one and pass the timestamp test.
                    cancelled = true;
                    if (reporter != null)
                        reporter.cancelled = true;
                    stopSelf();
                }
            }
        }
        // The cancel intent is still passed on, so it is also queued for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
