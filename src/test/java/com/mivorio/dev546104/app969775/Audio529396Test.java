package com.mivorio.dev546104.app969775;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio529396Test {
    private static final String[] HUMS = { "Audio529396/hum_a3.ogg", "Audio529396/hum_c4.ogg", "Audio529396/hum_e4.ogg" };

    private AudioService service;
    private ActivityController<Audio529396> controller;
    private Audio529396 screen;

    @Before public void openFromHome() throws Exception {
        for (String hum : HUMS)
            ScreenTestSupport.media(hum, 1500);
        service = ScreenTestSupport.bind(AudioService.class);
        controller = ScreenTestSupport.open(Audio529396.class);
        screen = controller.get();
    }

    @Test public void playsATrackAndRunsItsMenuAndContextMenu() {
        assertEquals(3, recycler().getAdapter().getItemCount());
        assertEquals("Hum C", rowTitle(1));
        row(0).performClick();
        ScreenTestSupport.idle();
        assertTrue(service.isPlaying());
        assertEquals("Hum A", text(R.id.track_title));
        assertEquals("0:01", text(R.id.time_total));

        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        menu(R.id.share);
        assertEquals("Listening to Hum A", sharedText());

        contextMenu(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Hum C", sharedText());
        contextMenu(2, R.string.audio_context_menu_track_info);
        View info = trackInfoDialog();
        assertEquals("Hum E", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A sine tone at 330 Hz", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        allowSounds(true);
        int[] entries = { R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound };
        int[] types = { R.string.ringtone, R.string.notification_sound, R.string.alarm_sound };
        for (int i = 0; i < 3; i++) {
            contextMenu(i, entries[i]);
            assertEquals(screen.getString(R.string.ringtone_set, rowTitle(i), screen.getString(types[i])), ShadowToast.getTextOfLatestToast());
        }

        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test public void controlsMoveThroughTheTracksWithTitleAndTimes() {
        row(0).performClick();
        ScreenTestSupport.idle();
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        click(R.id.next);
        assertEquals("Hum C", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Hum A", text(R.id.track_title));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1200, true);
        ScreenTestSupport.idle();
        assertEquals(1200, service.getPosition());
        assertEquals("0:01", text(R.id.time_current));
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
    }

    @Test public void keepsItsStateAcrossARotation() {
        row(1).performClick();
        ScreenTestSupport.idle();
        contextMenu(1, R.string.audio_context_menu_track_info);
        controller.recreate();
        screen = controller.get();
        ScreenTestSupport.idle();
        assertEquals("Hum C", text(R.id.track_title));
        assertTrue(service.isPlaying());
        assertEquals(3, recycler().getAdapter().getItemCount());
        assertEquals("Hum C", ((TextView) trackInfoDialog().findViewById(R.id.title_text)).getText().toString());
    }

    // Paths of this screen's own code.

    @Test public void cancellingTheLookupShowsNoTrackInfo() {
        pick(0, R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        ScreenTestSupport.idle();
        assertFalse(progress.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() == progress);
    }

    @Test public void anAlarmSoundAskedWithARationaleSetsTheAlarmType() {
        allowSounds(false);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        contextMenu(2, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.file_save_permission_request), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenTestSupport.idle();
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(3, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { 0 });
        ScreenTestSupport.idle();
        assertEquals(screen.getString(R.string.ringtone_set, "Hum E", screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
    }

    @Test public void aSoundParkedForTheSettingsPageIsDroppedWhenStillRefused() {
        allowSounds(false);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextMenu(0, R.string.audio_context_menu_ringtone);
        shadowOf(screen).clearNextStartedActivities();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenTestSupport.idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        screen.onActivityResult(50, Activity.RESULT_OK, null);
        ScreenTestSupport.idle();
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    private void allowSounds(boolean allowed) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With the app op at its default, Settings.System.canWrite follows the WRITE_SETTINGS permission.
        shadowOf((AppOpsManager) screen.getSystemService(Activity.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_DEFAULT);
        if (allowed)
            shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        else
            shadowOf(screen.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
    }

    private RecyclerView recycler() {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        return recycler;
    }

    private View row(int position) {
        return recycler().getLayoutManager().findViewByPosition(position);
    }

    private String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        ScreenTestSupport.idle();
    }

    private void menu(int id) {
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        ScreenTestSupport.idle();
    }

    private void contextMenu(int position, int title) {
        pick(position, title);
        ScreenTestSupport.idle();
    }

    /** Long-presses the row and picks the context menu entry, as the row's menu hands it to the screen. */
    private void pick(int position, int title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(title))) {
                screen.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no context menu entry " + screen.getString(title));
    }

    private String sharedText() {
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    private View trackInfoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.findViewById(R.id.scrollview);
    }
}
