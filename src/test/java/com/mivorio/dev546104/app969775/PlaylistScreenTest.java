/*
 * Base for the Robolectric tests of a playlist screen with three bundled tracks; a subclass passes
 * the screen class, the track asset paths and their titles. open() binds AudioService, registers
 * each track as media lasting 83 seconds, then launches the screen and keeps its controller for
 * recreation. The helpers act as a user would: they lay out the list to reach a row, pick context
 * menu entries by group id, answer permission dialogs and read shared text.
 * ScreenTestSupport.idle() after each action lets the service and its broadcasts settle. Tests
 * then assert both the service's state and what the screen shows.
 */
package com.mivorio.dev546104.app969775;

import static com.mivorio.dev546104.app969775.ScreenTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of a playlist screen with three bundled tracks, run on each such screen's own code by
 * its subclass: the screen class, its track files and their titles.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PlaylistScreenTest {
    final Class<? extends Activity> type;
    final String[] tracks;
    final String[] titles;
    /** The list's rows: the bundled tracks, and on some screens an entry after them. */
    int rows = 3;
    /**
     * Set by open(); tests read playback state from it.
     */
    AudioService service;
    /**
     * Kept so a test can recreate the screen and read back the new instance.
     */
    ActivityController<? extends Activity> controller;

    PlaylistScreenTest(Class<? extends Activity> type, String[] tracks, String... titles) {
        this.type = type;
        this.tracks = tracks;
        this.titles = titles;
    }

    Activity open() throws Exception {
        service = ScreenTestSupport.bind(AudioService.class);
        for (String track : tracks)
            ScreenTestSupport.media(track, 83000);
        controller = ScreenTestSupport.open(type);
        return controller.get();
    }

    static View row(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // A RecyclerView creates view holders only after being measured and laid out; 480 x 800 px
        // must hold the row asked for, or findViewHolderForAdapterPosition gives null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Long-presses the row and picks its entry of the given group, as the window does. */
    static void contextMenu(Activity screen, int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // The row's listener fills the builder as the window would on a long press.
        row(screen, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // The first entry of the given group is chosen; if the row's menu has none, the test
            // fails with the group named.
            if (item.getGroupId() == group) {
                // FEATURE_CONTEXT_MENU routes the item to the screen's context item handling.
                screen.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
                idle();
                return;
            }
        }
        throw new AssertionError("no context menu entry in group " + group);
    }

    static void tag(Activity screen, String asset, int key, String value) throws Exception {
        try (AssetFileDescriptor afd = screen.getAssets().openFd(asset)) {
            // The metadata is keyed by the asset's file descriptor, offset and length, so a
            // retriever opened on the same asset range sees the value.
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()), key, value);
        }
    }

    /** The field of the showing track info dialog. */
    static TextView trackInfo(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails if the latest dialog was dismissed, so a stale dialog is not read by mistake.
        assertTrue(dialog.isShowing());
        return (TextView) dialog.findViewById(id);
    }

    static String shared(Activity screen) {
        // Taking the next started activity consumes it, so a second call checks the next share.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    /** Checks the permission dialog's message and presses its OK button. */
    static void answer(Activity screen, int message) {
        // The screen's permission dialogs are support AlertDialogs, which this cast requires.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Storage mounted; storage and settings writing both granted or both refused. */
    static void allowSounds(Activity screen, boolean allowed) {
        // Storage must be mounted before a sound file can be written there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With the app op at its default, Settings.System.canWrite follows the WRITE_SETTINGS permission.
        shadowOf(screen.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_DEFAULT);
        if (allowed)
            shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        else
            shadowOf(screen.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
    }

    /** Refresh from the toolbar: a spinner in its place while the list reloads, then the full list. */
    void refreshShowsASpinnerWhileItRuns(Activity screen) {
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);
        toolbar.getMenu().performIdentifierAction(R.id.refresh, 0);
        // The action view is the spinner: present right after the click, gone once idle lets the
        // reload finish.
        assertNotNull(MenuItemCompat.getActionView(refresh));
        idle();
        assertNull(MenuItemCompat.getActionView(refresh));
        assertEquals(rows, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test public void playsATrackAndRunsItsMenus() throws Exception {
        Activity screen = open();
        assertEquals(rows, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        // Before any row is clicked, no track is playing and the placeholder title shows.
        assertEquals(screen.getString(R.string.no_track), text(screen, R.id.track_title));

        row(screen, 1).performClick();
        idle();
        assertTrue(service.isPlaying());
        assertEquals(titles[1], text(screen, R.id.track_title));
        // The total time comes from the 83-second duration registered in open().
        assertEquals("1:23", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);

        // Track info: the asset's tags are read and shown in the info dialog.
        tag(screen, tracks[2], MediaMetadataRetriever.METADATA_KEY_ARTIST, "Carillon");
        // Group 6 of row 2 opens the track info dialog, as the title and artist checks show.
        contextMenu(screen, 2, 6);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(titles[2], ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Carillon", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        // No album tag was set, so the album field is hidden rather than left empty.
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());

        // Alarm sound: with settings and storage writable, SetRingtoneService makes it the default.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Group 3 of row 0 sets the alarm sound; the latest toast is the failure message, so a
        // failed attempt shows the screen's own report.
        contextMenu(screen, 0, 3);
        assertTrue(ShadowToast.getTextOfLatestToast(), RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM) != null);
    }

    /** Write access to settings, then storage, each asked with the screen's dialog first. */
    @Test public void asksForWriteAccessThenSetsTheNotificationSound() throws Exception {
        Activity screen = open();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = screen.getSystemService(AppOpsManager.class);
        // An errored app op makes settings writing refused, so the screen must ask first.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        // With the rationale flag set, the screen shows its own storage dialog before the system
        // request.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // Group 2 of row 2 sets the notification sound.
        contextMenu(screen, 2, 2);
        answer(screen, R.string.write_settings_permission_request);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The result is CANCELED, yet the flow goes on because the app op now allows writing; the
        // check is made again rather than taken from the result code.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        answer(screen, R.string.file_save_permission_request);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant must be in place before the result is delivered, as the screen's handler can
        // check the permission again.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast(), RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION) != null);
    }

    @Test public void controlsDriveTheServiceAndFollowIt() throws Exception {
        Activity screen = open();
        row(screen, 0).performClick();
        idle();
        click(screen, R.id.next);
        assertEquals(titles[1], text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals(titles[0], text(screen, R.id.track_title));

        // A drag on the seek bar seeks the player; the position broadcast moves the time.
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // fromUser true marks this as a drag, which seeks the player; 62000 ms shows as "1:02".
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 62000, true);
        idle();
        assertEquals(62000, service.getPosition());
        assertEquals("1:02", text(screen, R.id.time_current));

        click(screen, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(screen, R.id.play);
        assertTrue(service.isPlaying());

        shadowOf(screen).clickMenuItem(R.id.stop);
        idle();
        assertTrue(service.isStopped());
        // Stopping clears the title and resets the current time to "0:00".
        assertEquals(screen.getString(R.string.no_track), text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        // With nothing playing, going to the current track only shows a toast.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test public void sharesWhatPlaysOrTheListsCurrentTrack() throws Exception {
        Activity screen = open();
        shadowOf(screen).clickMenuItem(R.id.share);
        // Before anything plays, sharing names the list's current track, the first one.
        assertEquals("Listening to " + titles[0], shared(screen));

        row(screen, 2).performClick();
        idle();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to " + titles[2], shared(screen));
        // Group 4 of row 1 shares that row's track rather than the one playing.
        contextMenu(screen, 1, 4);
        assertEquals("Listening to " + titles[1], shared(screen));
    }

    @Test public void keepsItsStateAcrossARotation() throws Exception {
        Activity screen = open();
        row(screen, 1).performClick();
        idle();
        // Opens the info dialog for row 1 before rotating.
        contextMenu(screen, 1, 6);

        RuntimeEnvironment.setQualifiers("+land");
        controller.recreate();
        idle();
        Activity rotated = controller.get();
        assertEquals(titles[1], text(rotated, R.id.track_title));
        assertEquals(View.VISIBLE, rotated.findViewById(R.id.pause).getVisibility());
        // Robolectric does not restore managed dialogs on recreate (Android does): reopen it.
        rotated.showDialog(2);
        Dialog info = ShadowDialog.getLatestDialog();
        // The dialog belongs to the new screen, and the title shows that its track survived the
        // rotation.
        assertEquals(rotated, info.getOwnerActivity());
        assertEquals(titles[1], ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    }
}
