/*
 * Checks two permission paths of Audio529396. In the first, an alarm sound's storage request comes
 * after a rationale dialog. In the second, a ringtone is parked for the write-settings page and
 * dropped when the page returns while the permission is still refused.
 */
package com.mivorio.dev546104.app969775;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class Audio529396Test extends PlaylistScreenTest {
    public Audio529396Test() {
        super(Audio529396.class, new String[] { "Audio529396/hum_a3.ogg", "Audio529396/hum_c4.ogg", "Audio529396/hum_e4.ogg" },
                "Hum A", "Hum C", "Hum E");
    }

    // Paths of this screen's own code.

    @Test public void anAlarmSoundAskedWithARationaleSetsTheAlarmType() throws Exception {
        Activity screen = open();
        allowSounds(screen, false);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        // Because a rationale is wanted, choosing the alarm item on row 2 first shows the
        // file_save_permission_request dialog. The request with code 3 goes out only after that
        // dialog is answered.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        contextMenu(screen, 2, 3);
        answer(screen, R.string.file_save_permission_request);
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Grant result 0 is PERMISSION_GRANTED, and the code matches the one the screen asked
        // with.
        screen.onRequestPermissionsResult(3, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { 0 });
        ScreenTestSupport.idle();
        // "Hum E" is row 2's title, and alarm_sound names the type that was set.
        assertEquals(screen.getString(R.string.ringtone_set, "Hum E", screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
    }

    @Test public void aSoundParkedForTheSettingsPageIsDroppedWhenStillRefused() throws Exception {
        Activity screen = open();
        allowSounds(screen, false);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextMenu(screen, 0, 1);
        shadowOf(screen).clearNextStartedActivities();
        answer(screen, R.string.write_settings_permission_request);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The page returns while write-settings is still refused, so the parked ringtone is
        // dropped here.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        ((Audio529396) screen).onActivityResult(50, Activity.RESULT_OK, null);
        ScreenTestSupport.idle();
        // No toast means nothing was set.
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
