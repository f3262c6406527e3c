/*
 * Robolectric tests that drive the Audio529363 screen through its track list, player controls,
 * toolbar menu, row context menus, dialogs and permission requests, and check the results on the
 * bound AudioService and in Robolectric's records of toasts, dialogs and started activities.
 * Before each test the three tone assets are registered with ScreenTestSupport, the service is
 * bound and the screen opened. The private helpers lay out the RecyclerView so rows exist, then
 * click views, run menu items or context menu entries, and call ScreenTestSupport.idle before the
 * assertions read the outcome. One test serves a status page on localhost port 8765, and
 * stopServer shuts that server down after each test.
 */
package com.mivorio.dev546104.app969775;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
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
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio529363Test {
    /**
     * Asset paths of rows 0 to 2. The list holds five rows in all, and row 4 is the live stream,
     * so only these three are registered as media.
     */
    private static final String[] TONES = { "Audio529363/low_tone.ogg", "Audio529363/mid_tone.ogg", "Audio529363/high_tone.ogg" };

    /**
     * Bound before the screen opens and read by the tests for play state, position, playlist,
     * shuffle and repeat mode.
     */
    private AudioService service;
    /**
     * Kept so a test can recreate the activity as a rotation does. After recreate, screen must be
     * read again from the controller.
     */
    private ActivityController<Audio529363> controller;
    private Audio529363 screen;
    /**
     * Set only by the live stream test. It stays null otherwise, which is why stopServer checks
     * it.
     */
    private HttpServer server;

    /**
     * Each tone is registered with 1500 as its length. The controls test reads that back as a
     * total time of "0:01".
     */
    @Before public void openFromHome() throws Exception {
        for (String tone : TONES)
            ScreenTestSupport.media(tone, 1500);
        service = ScreenTestSupport.bind(AudioService.class);
        controller = ScreenTestSupport.open(Audio529363.class);
        screen = controller.get();
    }

    /**
     * stop(0) closes the server at once, so port 8765 is free for the next test that binds it.
     */
    @After public void stopServer() {
        if (server != null)
            server.stop(0);
    }

    /**
     * Nothing has played yet, so the title view still shows the no_track text.
     */
    @Test public void listsItsTracks() {
        assertEquals(5, recycler().getAdapter().getItemCount());
        assertEquals("Low tone", rowTitle(0));
        assertEquals("Live stream", rowTitle(4));
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
    }

    /**
     * Trace: the 1500 ms track shows "0:01" as its total, and after 1000 ms the current time also
     * reads "0:01". Once paused, the current time blinks: it is invisible 500 ms later and visible
     * again after another 500 ms. A seek to 1200 moves the service to 1200, and Stop resets the
     * current time to "0:00".
     */
    @Test public void rowTapPlaysAndTheControlsWork() {
        row(0).performClick();
        ScreenTestSupport.idle();
        assertTrue(service.isPlaying());
        assertEquals("Low tone", text(R.id.track_title));
        assertEquals("0:01", text(R.id.time_total));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("0:01", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());

        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        click(R.id.next);
        assertEquals("Middle tone", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Low tone", text(R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it, so the
        // screen treats the change as a user seek.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1200, true);
        ScreenTestSupport.idle();
        assertEquals(1200, service.getPosition());

        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("0:00", text(R.id.time_current));
    }

    /**
     * Shuffle is switched on from the menu and off from its indicator, which toasts. Repeat is set
     * to all tracks from the menu, and each tap on its indicator then moves it on by one mode.
     */
    @Test public void shuffleAndRepeatFromTheMenuAndIndicators() {
        row(0).performClick();
        ScreenTestSupport.idle();
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getPlaylist().shuffleMode);
        assertEquals(screen.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());

        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // From ALL_TRACKS one tap gives OFF and the next gives ONE_TRACK. The icon then comes from
        // the repeat-one drawable.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((android.widget.ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
    }

    /**
     * No track has been played, so the screen only toasts that there is no current track.
     */
    @Test public void goToTheCurrentTrack() {
        menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The menu share names the playing track, row 1. The context menu share on row 3, a remote
     * track, also appends its URL.
     */
    @Test public void shareFromTheMenuAndTheContextMenu() {
        row(1).performClick();
        ScreenTestSupport.idle();
        menu(R.id.share);
        assertEquals("Listening to Middle tone", sharedText());

        contextMenu(3, R.string.audio_context_menu_share);
        // getNextStartedActivity hands out each started intent once, so this reads the second
        // share and not the first.
        assertEquals("Listening to Remote tone http://localhost:8765/Audio529363/remote_tone.ogg", sharedText());
    }

    /**
     * The artist tag is attached to the asset's path. The shoutcast line is hidden because this
     * row is not a stream.
     */
    @Test public void trackInfoOfABundledTrack() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(ScreenTestSupport.asset(TONES[0]), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        contextMenu(0, R.string.audio_context_menu_track_info);
        View info = trackInfoDialog();
        assertEquals("Low tone", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Sox", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    /**
     * Row 4 asks /7.html on port 8765 for its status. The comma fields are read as follows: 12 is
     * the listener count and 20 the unique count, as the assertion shows. The last field, "Night
     * song", is appended to the title after a blank line.
     */
    @Test public void trackInfoOfTheLiveStreamShowsItsStatusPage() throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>12,1,30,100,20,128,Night song</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        contextMenu(4, R.string.audio_context_menu_track_info);
        View info = trackInfoDialog();
        // The screen joins the title parts with the platform line separator, so the expected text
        // uses the same one.
        String nl = System.getProperty("line.separator");
        assertEquals("Live stream" + nl + nl + "Night song", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        String status = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online) + nl + "Listeners: 12 (20 unique)"));
    }

    /**
     * Rows 0 to 2 each take a different entry. Each toast names the row's title and the kind of
     * sound that was set.
     */
    @Test public void ringtoneNotificationAndAlarmSound() {
        allowRingtones(true);
        int[] menus = { R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound };
        int[] types = { R.string.ringtone, R.string.notification_sound, R.string.alarm_sound };
        for (int i = 0; i < 3; i++) {
            contextMenu(i, menus[i]);
            assertEquals(screen.getString(R.string.ringtone_set, rowTitle(i), screen.getString(types[i])), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test public void ringtonePermissionRequestsAndTheirRefusal() {
        allowRingtones(false);
        // Settings first: the user is asked, opens the settings page, and comes back without it.
        contextMenu(0, R.string.audio_context_menu_ringtone);
        assertEquals(screen.getString(R.string.write_settings_permission_request), dialogMessage());
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        // The settings page is started for a result. Answering it with RESULT_CANCELED leaves
        // write settings off, so storage permission is never requested.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(screen).getLastRequestedPermission());

        // Then storage: asked for and refused, nothing is set; asked again and granted, it is set.
        allowWriteSettings(true);
        contextMenu(0, R.string.audio_context_menu_ringtone);
        // The toasts are reset, so the null below proves that a refused storage request sets
        // nothing and says nothing.
        ShadowToast.reset();
        ScreenTestSupport.answerPermissionRequest(screen, false);
        assertNull(ShadowToast.getTextOfLatestToast());
        // Once refused, the reason is shown first: Cancel asks nothing, OK asks again.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // This refused request is kept. assertSame below then proves that Cancel on the rationale
        // dialog made no new request.
        ShadowActivity.PermissionsRequest refused = shadowOf(screen).getLastRequestedPermission();
        contextMenu(0, R.string.audio_context_menu_ringtone);
        assertEquals(screen.getString(R.string.file_save_permission_request), dialogMessage());
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertSame(refused, shadowOf(screen).getLastRequestedPermission());
        contextMenu(0, R.string.audio_context_menu_ringtone);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        ScreenTestSupport.answerPermissionRequest(screen, true);
        assertEquals(screen.getString(R.string.ringtone_set, "Low tone", screen.getString(R.string.ringtone)), ShadowToast.getTextOfLatestToast());
    }

    /**
     * While the refresh runs, the refresh item shows an action view, and idling clears it. The
     * last delivered intent must be the playlist manager's expand action, and the list still has
     * five rows.
     */
    @Test public void refreshExpandsTheListThroughItsManager() {
        toolbar().getMenu().performIdentifierAction(R.id.refresh, 0);
        MenuItem refresh = toolbar().getMenu().findItem(R.id.refresh);
        assertNotNull(MenuItemCompat.getActionView(refresh));
        ScreenTestSupport.idle();
        assertNull(MenuItemCompat.getActionView(refresh));
        assertTrue(ScreenTestSupport.delivered.get(ScreenTestSupport.delivered.size() - 1).getAction().endsWith("PlaylistManager.action.EXPAND"));
        assertEquals(5, recycler().getAdapter().getItemCount());
    }

    /**
     * Before recreation, row 1 is playing and its track info dialog is open. After recreation, the
     * title, the playback, the five rows and the dialog's title all survive.
     */
    @Test public void keepsItsStateAcrossARotation() {
        row(1).performClick();
        ScreenTestSupport.idle();
        contextMenu(1, R.string.audio_context_menu_track_info);
        controller.recreate();
        screen = controller.get();
        ScreenTestSupport.idle();
        assertEquals("Middle tone", text(R.id.track_title));
        assertTrue(service.isPlaying());
        assertEquals(5, recycler().getAdapter().getItemCount());
        assertEquals("Middle tone", ((TextView) trackInfoDialog().findViewById(R.id.title_text)).getText().toString());
    }

    /**
     * The track info entry is picked without idling, so the lookup is still pending when the
     * activity is recreated.
     */
    @Test public void aTrackInfoLookupGoesOnAcrossARotation() {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(0).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(R.string.audio_context_menu_track_info)))
                screen.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.getItem(i));
        controller.recreate();
        screen = controller.get();
        // Android shows the saved progress dialog again before the list has loaded; Robolectric does not.
        screen.showDialog(3);
        ScreenTestSupport.idle();
        assertEquals("Low tone", ((TextView) trackInfoDialog().findViewById(R.id.title_text)).getText().toString());
    }

    // Error paths the screen checks.

    @Test public void withNoPlaylistYetNextSaysThereIsNone() {
        // ScreenTestSupport.start is used instead of open, so no playlist exists yet and Next has
        // none to move through.
        controller = ScreenTestSupport.start(Audio529363.class);
        screen = controller.get();
        click(R.id.next);
        assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    /**
     * The items come from a bare ContextMenuBuilder and not from a row, so they carry no row.
     * Group 1 (ringtone) and group 4 (share) must each toast that the item could not be found. A
     * click at position -1 must not start playback.
     */
    @Test public void anInvalidPositionIsReportedOrIgnored() {
        allowRingtones(true);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        for (int group : new int[] { 1, 4 }) { // ringtone, share
            ShadowToast.reset();
            screen.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.add(group, 9, 0, "x"));
            assertEquals(screen.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
        }
        screen.onItemClick(-1);
        ScreenTestSupport.idle();
        assertFalse(service.isPlaying());
    }

    @Test public void withTheServiceNotStartedNothingPlays() {
        // Binding AudioService now fails, so the screen opened next has no service.
        shadowOf(ScreenTestSupport.app()).declareComponentUnbindable(new ComponentName(ScreenTestSupport.app(), AudioService.class));
        controller = ScreenTestSupport.open(Audio529363.class);
        screen = controller.get();
        // The list is cleared so that the empty check counts only intents sent by the two clicks
        // below.
        ScreenTestSupport.delivered.clear();
        row(0).performClick();
        click(R.id.play);
        assertTrue(ScreenTestSupport.delivered.isEmpty());
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
    }

    /**
     * Setting a ringtone needs mounted external storage, the write settings app op and storage
     * permission. This helper gives all three the same answer.
     */
    private void allowRingtones(boolean allowed) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(allowed);
        if (allowed)
            shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        else
            shadowOf(screen.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * The write settings app op is set for this app's uid and package. MODE_ERRORED stands for a
     * refusal.
     */
    private void allowWriteSettings(boolean allowed) {
        shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), screen.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * The view is measured and laid out at 1080 by 1920 on every call, so the layout manager has
     * bound rows for findViewByPosition to return.
     */
    private RecyclerView recycler() {
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        return recycler;
    }

    /**
     * This gives null for a position with no bound row.
     */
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

    private Toolbar toolbar() {
        return screen.findViewById(R.id.toolbar);
    }

    /**
     * performIdentifierAction runs the item as if the user had picked it from the toolbar.
     */
    private void menu(int id) {
        toolbar().getMenu().performIdentifierAction(id, 0);
        ScreenTestSupport.idle();
    }

    /** Long-presses the row and picks the context menu entry, as the row's menu hands it to the screen. */
    private void contextMenu(int position, int title) {
        // The row's own context menu fills the builder, and its entries are matched by their
        // visible title. A missing title throws, so a renamed entry fails the test instead of
        // passing silently.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(title))) {
                screen.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, menu.getItem(i));
                ScreenTestSupport.idle();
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

    /**
     * The latest dialog must be showing. Its scroll view holds the title, artist, description and
     * shoutcast views that the tests read.
     */
    private View trackInfoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.findViewById(R.id.scrollview);
    }

    /**
     * The cast assumes the latest dialog is a support library AlertDialog, as the permission
     * request dialogs are here.
     */
    private void dialogButton(int which) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        ScreenTestSupport.idle();
    }

    /**
     * The message of the latest dialog, read from the platform's android.R.id.message view.
     */
    private String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
