/*
 * Drives Audio529394 through paths of its own code: cancelling the track info wait, setting an
 * alarm sound once the storage permission answer comes back, parking a notification sound while
 * the system write-settings page is open, and hiding the ringtone group on a device without
 * telephony. Each test opens the screen with open() from PlaylistScreenTest. It then steers the
 * outcome through Robolectric's shadows for permissions, dialogs, toasts and started activities.
 */
package com.mivorio.dev546104.app969775;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Window;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class Audio529394Test extends PlaylistScreenTest {
    public Audio529394Test() {
        super(Audio529394.class, new String[] { "Audio529394/chime_b4.ogg", "Audio529394/chime_d5.ogg", "Audio529394/chime_fs5.ogg" },
                "Chime B", "Chime D", "Chime F sharp");
    }

    // Paths of this screen's own code.

    @Test public void cancellingTheLookupShowsNoTrackInfo() throws Exception {
        Activity screen = open();
        // Builds the row's context menu by hand and selects each item in group 6, as a long press
        // would. The latest dialog afterwards is then the lookup's progress dialog.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, 0).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == 6)
                screen.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.getItem(i));
        Dialog progress = ShadowDialog.getLatestDialog();
        // Cancelling must end the lookup. After idling, the dialog is closed and no newer dialog,
        // such as a track info one, has replaced it as the latest.
        progress.cancel();
        ScreenTestSupport.idle();
        assertFalse(progress.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() == progress);
    }

    @Test public void anAlarmSoundWaitsForTheStoragePermissionAndSetsTheAlarmType() throws Exception {
        Activity screen = open();
        allowSounds(screen, false);
        // Write-settings is granted up front, so the only permission the alarm choice still lacks
        // is storage. That is the request whose code 3 is asserted next.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        contextMenu(screen, 0, 3);
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Cleared so that delivered.get(0) is the first intent sent after the permission answer,
        // not one sent while the screen opened.
        ScreenTestSupport.delivered.clear();
        // A grant result of 0 is PackageManager.PERMISSION_GRANTED.
        screen.onRequestPermissionsResult(3, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { 0 });
        ScreenTestSupport.idle();
        Intent set = ScreenTestSupport.delivered.get(0);
        // The ringtone type travels as an int extra. The fallback 0 differs from TYPE_ALARM, so a
        // missing extra fails the check.
        assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra("com.mivorio.dev546104.app969775.SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test public void aSoundParkedForTheSettingsPageIsSetOnReturnOrDropped() throws Exception {
        Activity screen = open();
        allowSounds(screen, false);
        // Storage is granted and write-settings is not, so menu item 2 on row 1 leads to the
        // write-settings explanation instead of a permission request.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextMenu(screen, 1, 2);
        shadowOf(screen).clearNextStartedActivities();
        // Accepting the explanation starts the system write-settings page for a result, while the
        // chosen sound stays parked.
        answer(screen, R.string.write_settings_permission_request);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The permission is granted before the result arrives. A RESULT_CANCELED result still sets
        // the parked sound, so the screen goes by the permission and not by the result code.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        ScreenTestSupport.idle();
        // "Chime D" is row 1's title, and notification_sound names the type that was set.
        assertEquals(screen.getString(R.string.ringtone_set, "Chime D", screen.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // Second half: the same choice with the permission refused, but this time the explanation
        // dialog is cancelled, which drops the parked sound.
        shadowOf(screen.getApplication()).denyPermissions(Manifest.permission.WRITE_SETTINGS);
        contextMenu(screen, 1, 2);
        ShadowDialog.getLatestDialog().cancel();
        ScreenTestSupport.idle();
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        ((Audio529394) screen).onActivityResult(50, Activity.RESULT_OK, null);
        ScreenTestSupport.idle();
        // No toast means no sound was set.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test public void withoutTelephonyNoRingtoneIsOffered() throws Exception {
        Activity screen = open();
        // Phone type NONE marks the device as having no telephony. No item of the rebuilt menu may
        // then be in group 1, the ringtone group.
        shadowOf((TelephonyManager) screen.getSystemService(Activity.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, 0).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            assertFalse(menu.getItem(i).getGroupId() == 1);
    }
}
