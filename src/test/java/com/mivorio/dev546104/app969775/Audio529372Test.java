package com.mivorio.dev546104.app969775;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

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
public class Audio529372Test {
    private static final String[] TONES = { "Audio529372/soft_chime.ogg", "Audio529372/bright_chime.ogg", "Audio529372/square_beep.ogg" };

    private AudioService service;
    private ActivityController<Audio529372> controller;
    private Audio529372 screen;

    @Before public void openFromHome() throws Exception {
        for (int i = 0; i < TONES.length; i++)
            ScreenTestSupport.media(TONES[i], 1500 + 1000 * i);
        service = ScreenTestSupport.bind(AudioService.class);
        controller = ScreenTestSupport.open(Audio529372.class);
        screen = controller.get();
    }

    @Test public void playsATrackAndRunsItsMenuAndContextMenu() throws Exception {
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        row(1).performClick();
        ScreenTestSupport.idle();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Bright chime", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Bright chime", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        try (AssetFileDescriptor afd = screen.getAssets().openFd(TONES[0])) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                    MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        }
        contextMenu(0, R.string.audio_context_menu_track_info);
        assertEquals("Soft chime", infoText(R.id.title_text));
        assertEquals("Sox", infoText(R.id.artist_text));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_SETTINGS);
        contextMenu(2, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.ringtone_set, "Square beep", screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());

        shadowOf(screen).clickMenuItem(R.id.stop);
        ScreenTestSupport.idle();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    // Unlike a list with remote tracks, bundled tracks are built here from the arrays: no manager
    // loads, expands or saves them, and the menu has no refresh item.
    @Test public void itsBundledListNeedsNoManagerAndNoRefresh() {
        controller.pause().stop();
        ScreenTestSupport.idle();
        for (Intent delivered : ScreenTestSupport.delivered)
            assertTrue(delivered.getComponent().getClassName(), delivered.getComponent().getClassName().endsWith("AudioService"));
        assertNull(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
    }

    // After a rotation the list is built again from the arrays and takes the service's instance.
    @Test public void keepsItsStateAcrossARotation() {
        row(2).performClick();
        ScreenTestSupport.idle();
        contextMenu(2, R.string.audio_context_menu_track_info);
        controller.recreate();
        screen = controller.get();
        ScreenTestSupport.idle();
        assertEquals("Square beep", text(R.id.track_title));
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // Android shows a managed dialog again after a rotation; Robolectric's activity does not.
        screen.showDialog(2);
        assertEquals("Square beep", infoText(R.id.title_text));
        row(0).performClick();
        ScreenTestSupport.idle();
        assertEquals(0, service.getPlaylist().getCurrentIndex());
    }

    private View row(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String infoText(int id) {
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(screen, info.getOwnerActivity());
        return ((TextView) info.findViewById(id)).getText().toString();
    }

    /** Long-presses the row and picks the entry of its context menu. */
    private void contextMenu(int position, int title) {
        row(position).performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItemAtPosition(i)).getTitle().equals(screen.getString(title))) {
                shadowOf(items).performItemClick(i);
                shadowOf(Looper.getMainLooper()).idle();
                ScreenTestSupport.idle();
                return;
            }
        }
        throw new AssertionError("no context menu entry " + screen.getString(title));
    }
}
