/*
 * A background service that writes a registered cache map to its file and reports back by local
 * broadcast. Intents are handled one at a time on the IntentService worker thread. The map's write
 * is synchronized, so a map still being changed elsewhere is written as one consistent snapshot.
 */
package com.mivorio.dev614087.app991869;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file in the app's files
 * folder and broadcasts SAVED, or ERROR when there is no such map or the write fails. Started as a
 * foreground service, so it shows a notification on the "audio_cache" channel while it runs.
 */
public class AudioCacheSaver extends IntentService {
    /** Apart from the service's download notification, so that ending one leaves the other. */
    static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called once when the service is created, so one notification covers every queued intent
        // until the service stops.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).setOngoing(true).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev614087.app991869.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = cache != null ? "SAVED" : "ERROR";
        if (cache != null) {
            // MODE_PRIVATE replaces any earlier content of the file.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                cache.write(out);
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.mivorio.dev614087.app991869.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME is echoed, unlike the loader and updater results.
        broadcast.putExtra("com.mivorio.dev614087.app991869.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
