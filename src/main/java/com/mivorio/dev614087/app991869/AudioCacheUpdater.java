/*
 * A background service that records one finished download in a cache file and reports back by
 * local broadcast. It picks a map in three steps, changes the item for KEY and writes the whole
 * map to the file. A registered map is changed in place, so anything holding it sees the new
 * values at once.
 */
package com.mivorio.dev614087.app991869;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED records a finished download (KEY, PATH) in the map of the cache file
 * AUDIO_CACHE_FILENAME, which is not the service's current one: the registered map, else the one in
 * the file, else a new one; then writes that file. SAVED or ERROR carries the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    /** Apart from the other cache notifications, so that ending one leaves the others. */
    static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).setOngoing(true).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.mivorio.dev614087.app991869.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            // Other actions are dropped without any broadcast.
            return;
        }
        String filename = intent.getStringExtra("com.mivorio.dev614087.app991869.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev614087.app991869.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            // Example: with no registered map but an existing file, the file is read; with
            // neither, a new map ends up holding only this one item.
            if (cache == null && getFileStreamPath(filename).exists()) {
                try (InputStream in = new FileInputStream(getFileStreamPath(filename))) {
                    cache = AudioCacheMap.read(in);
                }
            } else if (cache == null) {
                cache = new AudioCacheMap(null);
            }
            cache.setDownloaded(key, true);
            cache.setPath(key, intent.getStringExtra("com.mivorio.dev614087.app991869.extra.PATH"));
            // Status is set last, so a status listener already sees keep and the path stored.
            cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                // An IOException from the read or the write lands in the outer catch, so a file
                // that cannot be read yields ERROR and is not rewritten.
                cache.write(out);
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.mivorio.dev614087.app991869.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied, so receivers get back KEY, PATH and the file name.
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
