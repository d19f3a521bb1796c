/*
 * A background service that loads a saved cache map and announces the outcome by local broadcast.
 * Each intent is handled on the IntentService worker thread, one at a time. The file is parsed
 * with AudioCacheMap.read, and the action suffix tells receivers whether that worked.
 */
package com.mivorio.dev614087.app991869;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME from the app's files folder into a new map and registers it with
 * AudioCacheService under that name before broadcasting LOADED. FILENAME and MERGE_AND_DELETE are
 * echoed in every result.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev614087.app991869.extra.FILENAME");
        String result = "LOADED";
        // A missing file gets its own result rather than ERROR, and nothing is registered for it.
        if (!getFileStreamPath(filename).exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try (InputStream in = new FileInputStream(getFileStreamPath(filename))) {
                AudioCacheService.registerCache(filename, AudioCacheMap.read(in));
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        // Sent on every path; for example, a missing file gives the action ending in
        // broadcast.FILE_NOT_FOUND.
        Intent broadcast = new Intent("com.mivorio.dev614087.app991869.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev614087.app991869.extra.FILENAME", filename);
        broadcast.putExtra("com.mivorio.dev614087.app991869.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mivorio.dev614087.app991869.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
