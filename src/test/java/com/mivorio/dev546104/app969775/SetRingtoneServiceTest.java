/*
 * Checks that the ringtone service, started by an intent the way the screens start it, stores a
 * bundled asset as the default sound of each ringtone type and answers through a local broadcast.
 * The set helper registers a receiver for the two reply actions, starts the service, runs
 * ScreenTestSupport.idle() so the queued start reaches the service and its work completes, then
 * returns the newest reply. One test walks ringtone, notification and alarm and checks the media
 * store row, the stored bytes and the toast; the other checks the error reply for assets that are
 * absent.
 */
package com.mivorio.dev546104.app969775;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Common prefix of the service's action and extra names; "ERROR" appended gives the full error
     * action.
     */
    static final String P = "com.mivorio.dev546104.app969775.SetRingtoneService.";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * set reads only the newest entry, so replies left from earlier calls in the same test do not
     * change its result.
     */
    final List<String> replies = new ArrayList<>();

    // As the screens start it, then the reply it broadcasts.
    String set(String uri, int type) {
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                replies.add(intent.getAction());
            }
        }, filter);
        // The folder extra is put as an explicit null String, so the key is present but holds no
        // folder; the asset path travels as the item's URI with the ASSET track type.
        app.startService(new Intent(app, SetRingtoneService.class)
            .putExtra(P + "AUDIO_ITEM", new AudioItem(uri, "Low tone", "", AudioItem.TrackType.ASSET))
            .putExtra(P + "AUDIO_FOLDER", (String)null)
            .putExtra(P + "RINGTONE_TYPE", type));
        // Without this the start intent stays queued, no reply is broadcast, and replies.get(-1)
        // would throw on the empty list.
        ScreenTestSupport.idle();
        return replies.get(replies.size() - 1);
    }

    @Test public void setsAnAssetAsRingtoneNotificationAndAlarm() throws IOException {
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        String[] dirs = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
        String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM };
        String[] names = { "ringtone", "notification sound", "alarm sound" };
        // Expected content, read straight from the asset, to compare with what the new default URI
        // serves.
        byte[] tone = app.getAssets().open("Audio529363/low_tone.ogg").readAllBytes();
        // The four arrays line up by index: for i = 1 the type is TYPE_NOTIFICATION, the row must
        // sit in DIRECTORY_NOTIFICATIONS with IS_NOTIFICATION set to 1, and the toast says
        // "notification sound".
        for (int i = 0; i < types.length; i++) {
            assertEquals(P + "RINGTONE_SET", set("Audio529363/low_tone.ogg", types[i]));
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            // Column 0 is the relative path and column 1 the flag for this type, read from the row
            // the default URI points to.
            try (Cursor row = app.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.RELATIVE_PATH, flags[i] }, null, null, null)) {
                assertTrue(row.moveToFirst());
                assertEquals(dirs[i], row.getString(0));
                assertEquals(1, row.getInt(1));
            }
            assertArrayEquals(tone, app.getContentResolver().openInputStream(uri).readAllBytes());
            assertEquals("Low tone is now your " + names[i], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test public void missingFileAnswersWithError() {
        // The first name has an extension and the second does not, so both lookups of a missing
        // asset must end in the error reply.
        assertEquals(P + "ERROR", set("Audio529363/missing.ogg", RingtoneManager.TYPE_ALARM));
        assertEquals("Unable to set the alarm sound", ShadowToast.getTextOfLatestToast());
        // A name without an extension, as a stream's URL has.
        assertEquals(P + "ERROR", set("Audio529363/missing", RingtoneManager.TYPE_ALARM));
    }
}
