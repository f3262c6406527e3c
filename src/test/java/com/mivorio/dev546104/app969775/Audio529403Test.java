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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio529403Test {
    private static final String[] BEEPS = { "Audio529403/beep_low.ogg", "Audio529403/beep_mid.ogg", "Audio529403/beep_high.ogg" };
    private static final String REMOTE = "http://localhost:8765/Audio529403/remote_beep.ogg";

    private AudioService service;
    private ActivityController<Audio529403> controller;
    private Audio529403 screen;

    @Before public void openFromHome() throws Exception {
        for (String beep : BEEPS)
            ScreenTestSupport.media(beep, 1500);
        service = ScreenTestSupport.bind(AudioService.class);
        controller = ScreenTestSupport.open(Audio529403.class);
        screen = controller.get();
    }

    @Test public void opensFromHomePlaysATrackAndRunsItsMenus() throws Exception {
        assertEquals(4, recycler().getAdapter().getItemCount());
        assertEquals("Remote beep", rowTitle(3));
        row(0).performClick();
        ScreenTestSupport.idle();
        assertTrue(service.isPlaying());
        assertEquals("Low beep", text(R.id.track_title));

        menu(R.id.share);
        assertEquals("Listening to Low beep", sharedText());

        ShadowMediaMetadataRetriever.addMetadata(ScreenTestSupport.asset(BEEPS[1]), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        contextMenu(1, R.string.audio_context_menu_track_info);
        View info = trackInfoDialog();
        assertEquals("Middle beep", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Sox", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("A sine tone at 750 Hz", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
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
        assertEquals("Middle beep", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Low beep", text(R.id.track_title));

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

    @Test public void aRemoteTrackShowsTheTagsReadFromItsUriAndSharesItsLink() {
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Beeps");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        contextMenu(3, R.string.audio_context_menu_track_info);
        View info = trackInfoDialog();
        assertEquals("Remote beep", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Beeps", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
        assertEquals("2024", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        contextMenu(3, R.string.audio_context_menu_share);
        assertEquals("Listening to Remote beep " + REMOTE, sharedText());
    }

    @Test public void unreadableTagsShowTheTitleAndDescriptionOnly() {
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(REMOTE), new IllegalArgumentException());
        contextMenu(3, R.string.audio_context_menu_track_info);
        View info = trackInfoDialog();
        assertEquals("Remote beep", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A beep fetched from the local server", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.year_text).getVisibility());
    }

    @Test public void keepsItsStateAcrossARotation() {
        row(1).performClick();
        ScreenTestSupport.idle();
        contextMenu(2, R.string.audio_context_menu_track_info);
        controller.recreate();
        screen = controller.get();
        ScreenTestSupport.idle();
        assertEquals("Middle beep", text(R.id.track_title));
        assertTrue(service.isPlaying());
        assertEquals(4, recycler().getAdapter().getItemCount());
        assertEquals("High beep", ((TextView) trackInfoDialog().findViewById(R.id.title_text)).getText().toString());
    }

    @Test public void refreshExpandsTheListWithASpinnerWhileItRuns() {
        MenuItem refresh = toolbar().getMenu().findItem(R.id.refresh);
        toolbar().getMenu().performIdentifierAction(R.id.refresh, 0);
        assertNotNull(MenuItemCompat.getActionView(refresh));
        ScreenTestSupport.idle();
        assertNull(MenuItemCompat.getActionView(refresh));
        assertEquals(4, recycler().getAdapter().getItemCount());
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
