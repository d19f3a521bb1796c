/*
 * Runs on IntentService's worker thread and handles one intent at a time. It reads the item, its
 * asset folder and the sound type from extras, then copies or downloads the audio into the
 * matching public folder. It then registers the file in MediaStore, sets it as the default sound
 * and broadcasts the result locally. Only an IOException turns the result into ERROR.
 */
package com.mivorio.dev614087.app991869;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it to the public
 * folder of that type, adds it to MediaStore and sets it through RingtoneManager, then broadcasts
 * RINGTONE_SET or ERROR. The screens have already refused live streams and missing storage.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.mivorio.dev614087.app991869.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.mivorio.dev614087.app991869.SetRingtoneService.AUDIO_FOLDER");
        // When the extra is missing, the file is set as the phone ringtone.
        int type = intent.getIntExtra("com.mivorio.dev614087.app991869.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "com.mivorio.dev614087.app991869.SetRingtoneService.RINGTONE_SET";
        try {
            // Notification and alarm types get their own folders, and every other value,
            // TYPE_RINGTONE included, goes to Ringtones.
            File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES);
            // The return value is ignored; if the folder cannot be made, opening the
            // FileOutputStream throws an IOException and the result becomes ERROR.
            dir.mkdirs();
            // The file is named after the url's last path segment, so an item with the same name
            // overwrites the earlier copy.
            File file = new File(dir, Uri.parse(item.url).getLastPathSegment());
            // Asset items are read from folder/url inside the APK, and other items are fetched
            // from the url. Both streams are closed even when the copy fails.
            try (InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.url) : new URL(item.url).openStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // A read returns -1 at the end of the stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The MIME type is guessed from the file extension and is null when the extension is
            // unknown.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // A row for the same file, from an earlier copy, is replaced.
            Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
            // The content URI of the newly inserted row becomes the default sound for the chosen
            // type.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, getContentResolver().insert(table, values));
        } catch (IOException e) {
            result = "com.mivorio.dev614087.app991869.SetRingtoneService.ERROR";
        }
        // The broadcast is sent on both outcomes, so a waiting screen hears back whenever no
        // unchecked exception ends the method first. CATEGORY_DEFAULT lets receivers that filter
        // on that category get it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result).addCategory(Intent.CATEGORY_DEFAULT));
    }
}
