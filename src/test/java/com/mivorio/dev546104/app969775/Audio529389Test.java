package com.mivorio.dev546104.app969775;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio529389Test {
    private static final String[] FLUTES = { "Audio529389/flute_g.ogg", "Audio529389/flute_b.ogg", "Audio529389/flute_d.ogg" };

    private AudioService service;
    private ActivityController<Audio529389> controller;
    private Audio529389 screen;

    @Before public void openFromHome() throws Exception {
        for (String flute : FLUTES)
            ScreenTestSupport.media(flute, 1500);
        service = ScreenTestSupport.bind(AudioService.class);
        controller = ScreenTestSupport.open(Audio529389.class);
        screen = controller.get();
    }

    @Test public void playsATrackAndRunsItsMenuAndContextMenu() {
        assertEquals(3, recycler().getAdapter().getItemCount());
        row(0).performClick();
        ScreenTestSupport.idle();
        assertTrue(service.isPlaying());
        assertEquals("Flute G", text(R.id.track_title));
        assertEquals("0:01", text(R.id.time_total));
        click(R.id.pause);
        assertTrue(service.isPaused());
        click(R.id.play);
        click(R.id.next);
        assertEquals("Flute B", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Flute G", text(R.id.track_title));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1000, true);
        ScreenTestSupport.idle();
        assertEquals(1000, service.getPosition());

        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        menu(R.id.share);
        assertEquals("Listening to Flute G", sharedText());
        menu(R.id.stop);
        ScreenTestSupport.idle();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());

        contextMenu(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Flute B", sharedText());
        contextMenu(2, R.string.audio_context_menu_track_info);
        assertEquals("Flute D", trackInfo(R.id.title_text));
        assertEquals("A sine tone at 1175 Hz", trackInfo(R.id.description_text));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        int[] menus = { R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound };
        int[] types = { R.string.ringtone, R.string.notification_sound, R.string.alarm_sound };
        for (int i = 0; i < 3; i++) {
            contextMenu(i, menus[i]);
            assertEquals(screen.getString(R.string.ringtone_set, "Flute " + "GBD".charAt(i), screen.getString(types[i])), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test public void keepsItsStateAcrossARotation() {
        row(1).performClick();
        ScreenTestSupport.idle();
        contextMenu(1, R.string.audio_context_menu_track_info);
        controller.recreate();
        screen = controller.get();
        ScreenTestSupport.idle();
        assertTrue(service.isPlaying());
        assertEquals("Flute B", text(R.id.track_title));
        assertEquals(3, recycler().getAdapter().getItemCount());
        assertEquals("Flute B", trackInfo(R.id.title_text));
    }

    // This screen's tag result keeps the track's own title and shows the tags it read.
    @Test public void trackInfoShowsTheTagsUnderTheTrackTitle() throws Exception {
        DataSource flute = ScreenTestSupport.asset(FLUTES[0]);
        ShadowMediaMetadataRetriever.addMetadata(flute, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tin flute");
        ShadowMediaMetadataRetriever.addMetadata(flute, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        contextMenu(0, R.string.audio_context_menu_track_info);
        assertEquals("Flute G", trackInfo(R.id.title_text));
        assertEquals("Sox", trackInfo(R.id.artist_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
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

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        ScreenTestSupport.idle();
    }

    private void menu(int id) {
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
    }

    /** Long-presses the row and picks the entry, as the row's context menu hands it to the screen. */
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

    private String trackInfo(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
