/*
 * Runs SetRingtoneService on the test thread for each ringtone type, then checks the local
 * broadcast it sends, the file it copies out of the assets, the MediaStore row it inserts and the
 * default it sets. The set helper registers a receiver, builds the intent, runs the service's one
 * intent, idles the main looper so queued local broadcasts arrive, and returns the first action
 * received.
 */
package com.mivorio.dev614087.app991869;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** SetRingtoneService, started as the screens start it, with their receiver's filter. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private static final String P = "com.mivorio.dev614087.app991869.SetRingtoneService.";
    /**
     * Asset folder that holds low_tone.ogg; it is also passed to the service as its audio folder.
     */
    private static final String FOLDER = "Audio549379/playlist_991869_614087_549379";

    private final Application app = RuntimeEnvironment.getApplication();

    private String set(String url, int type) {
        final List<String> received = new ArrayList<>();
        // One filter for both outcomes, so either the success or the failure action is caught.
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        AudioItem item = new AudioItem();
        item.url = url;
        item.title = "Low tone";
        item.source = AudioItem.SourceType.ASSET;
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", FOLDER)
                .putExtra(P + "RINGTONE_TYPE", type);
        // Fails unless the manifest declares a service matching the intent.
        assertNotNull(app.getPackageManager().resolveService(intent, 0));
        // create, handleIntent and destroy run the service's work on the test thread, so it has
        // finished before the broadcasts are read.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent().destroy();
        // LocalBroadcastManager delivers through the main looper; idling it hands over what the
        // service sent.
        shadowOf(Looper.getMainLooper()).idle();
        // Unregistered on every call, so one call's receiver never collects another call's
        // broadcasts.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Only the first action is returned; if none was received, get(0) throws.
        return received.get(0);
    }

    @Test
    public void eachTypeBecomesTheDefaultAndAFailedCopyIsReported() throws Exception {
        // The app targets 28, so MediaStore takes file paths as before scoped storage: no
        // scoped-storage fake, the host's resolver records the rows.
        ShadowContentResolver.registerProviderInternal("media", null);
        // The three arrays line up by index: type, public folder and MediaStore flag.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        long length;
        // The asset's own length, which each copy must match.
        try (AssetFileDescriptor asset = app.getAssets().openFd(FOLDER + "/low_tone.ogg")) {
            length = asset.getLength();
        }
        for (int i = 0; i < types.length; i++) {
            assertEquals(P + "RINGTONE_SET", set("low_tone.ogg", types[i]));
            File copy = new File(Environment.getExternalStoragePublicDirectory(folders[i]), "low_tone.ogg");
            assertEquals(length, copy.length());

            // Insert statements build up over the passes: on the second pass two are recorded, so
            // the expected default is EXTERNAL_CONTENT_URI followed by /2.
            List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
            ContentValues row = inserts.get(inserts.size() - 1).getContentValues();
            assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            assertTrue(row.getAsBoolean(flags[i]));
            // The row the host's resolver gave for that insert is the type's default.
            assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + inserts.size(),
                    String.valueOf(RingtoneManager.getActualDefaultRingtoneUri(app, types[i])));
        }
        // A file that is not in the folder makes the copy fail, which the service reports with its
        // error action.
        assertEquals(P + "ERROR", set("missing.ogg", RingtoneManager.TYPE_RINGTONE));
    }
}
