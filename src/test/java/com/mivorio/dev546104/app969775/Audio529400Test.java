package com.mivorio.dev546104.app969775;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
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
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio529400Test {
    private static final String[] WHISTLES = { "Audio529400/whistle_low.ogg", "Audio529400/whistle_mid.ogg", "Audio529400/whistle_high.ogg" };

    private AudioService service;
    private ActivityController<Audio529400> controller;
    private Audio529400 screen;
    private HttpServer server;
    private final AtomicInteger statusRequests = new AtomicInteger();

    @Before public void openFromHome() throws Exception {
        for (String whistle : WHISTLES)
            ScreenTestSupport.media(whistle, 1500);
        service = ScreenTestSupport.bind(AudioService.class);
        controller = ScreenTestSupport.open(Audio529400.class);
        screen = controller.get();
    }

    @After public void stopServer() {
        if (server != null)
            server.stop(0);
    }

    @Test public void opensFromHomePlaysATrackAndRunsItsMenus() throws Exception {
        assertEquals(4, recycler().getAdapter().getItemCount());
        assertEquals("Live whistles", rowTitle(3));
        row(0).performClick();
        ScreenTestSupport.idle();
        assertTrue(service.isPlaying());
        assertEquals("Low whistle", text(R.id.track_title));

        menu(R.id.share);
        assertEquals("Listening to Low whistle", sharedText());

        ShadowMediaMetadataRetriever.addMetadata(ScreenTestSupport.asset(WHISTLES[1]), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        contextMenu(1, R.string.audio_context_menu_track_info);
        View info = trackInfoDialog();
        assertEquals("Middle whistle", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Sox", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("A sine tone at 1175 Hz", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test public void controlsSeekBarAndTimes() {
        row(0).performClick();
        ScreenTestSupport.idle();
        assertEquals("0:01", text(R.id.time_total));
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        click(R.id.next);
        assertEquals("Middle whistle", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Low whistle", text(R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1200, true);
        ScreenTestSupport.idle();
        assertEquals(1200, service.getPosition());
        assertEquals("0:01", text(R.id.time_current));

        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test public void shuffleRepeatAndGoToTheCurrentTrackFromTheMenu() {
        row(0).performClick();
        ScreenTestSupport.idle();
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getPlaylist().shuffleMode);
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test public void ringtoneNotificationAndAlarmSoundFromTheContextMenu() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        int[] menus = { R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound };
        int[] types = { R.string.ringtone, R.string.notification_sound, R.string.alarm_sound };
        for (int i = 0; i < 3; i++) {
            contextMenu(i, menus[i]);
            assertEquals(screen.getString(R.string.ringtone_set, rowTitle(i), screen.getString(types[i])), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test public void liveStreamTrackInfoShowsItsStatusPage() throws Exception {
        serve("<html><body>12,1,30,100,20,128,Evening whistle</body></html>");
        contextMenu(3, R.string.audio_context_menu_track_info);
        View info = trackInfoDialog();
        String nl = System.getProperty("line.separator");
        assertEquals("Live whistles" + nl + nl + "Evening whistle", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        String status = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online) + nl));
    }

    @Test public void aStreamWithoutAStatusPageIsNotAskedAgain() throws Exception {
        serve("not a status line");
        contextMenu(3, R.string.audio_context_menu_track_info);
        ShadowDialog.getLatestDialog().dismiss();
        contextMenu(3, R.string.audio_context_menu_track_info);
        assertEquals(1, statusRequests.get());
        View info = trackInfoDialog();
        assertEquals("Live whistles", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test public void keepsItsStateAcrossARotation() {
        row(1).performClick();
        ScreenTestSupport.idle();
        contextMenu(2, R.string.audio_context_menu_track_info);
        controller.recreate();
        screen = controller.get();
        ScreenTestSupport.idle();
        assertEquals("Middle whistle", text(R.id.track_title));
        assertTrue(service.isPlaying());
        assertEquals(4, recycler().getAdapter().getItemCount());
        assertEquals("High whistle", ((TextView) trackInfoDialog().findViewById(R.id.title_text)).getText().toString());
    }

    @Test public void refreshExpandsTheListWithASpinnerWhileItRuns() {
        MenuItem refresh = toolbar().getMenu().findItem(R.id.refresh);
        toolbar().getMenu().performIdentifierAction(R.id.refresh, 0);
        assertNotNull(MenuItemCompat.getActionView(refresh));
        ScreenTestSupport.idle();
        assertNull(MenuItemCompat.getActionView(refresh));
        assertEquals(4, recycler().getAdapter().getItemCount());
    }

    private void serve(String body) throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
        server.createContext("/7.html", exchange -> {
            statusRequests.incrementAndGet();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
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

    private Toolbar toolbar() {
        return screen.findViewById(R.id.toolbar);
    }

    private void menu(int id) {
        toolbar().getMenu().performIdentifierAction(id, 0);
        ScreenTestSupport.idle();
    }

    /** Long-presses the row and picks the context menu entry, as the row's menu hands it to the screen. */
    private void contextMenu(int position, int title) {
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

    private View trackInfoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.findViewById(R.id.scrollview);
    }
}
