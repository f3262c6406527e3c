package com.mivorio.dev546104.app969775;

import static com.mivorio.dev546104.app969775.ScreenTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio529382Test {
    static final String[] TRACKS = { "Audio529382/bell_g.ogg", "Audio529382/bell_c.ogg", "Audio529382/bell_e.ogg" };

    AudioService service;
    ActivityController<Audio529382> controller;

    Audio529382 open() throws Exception {
        service = ScreenTestSupport.bind(AudioService.class);
        for (String track : TRACKS)
            ScreenTestSupport.media(track, 83000);
        controller = ScreenTestSupport.open(Audio529382.class);
        return controller.get();
    }

    // Row, context menu and text helpers, shared with the other playlist screens' tests.

    static View row(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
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
        row(screen, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                screen.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
                idle();
                return;
            }
        }
        throw new AssertionError("no context menu entry in group " + group);
    }

    static void tag(Activity screen, String asset, int key, String value) throws Exception {
        try (AssetFileDescriptor afd = screen.getAssets().openFd(asset)) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()), key, value);
        }
    }

    static String shared(Activity screen) {
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    @Test public void playsATrackAndRunsItsMenus() throws Exception {
        Audio529382 screen = open();
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(screen.getString(R.string.no_track), text(screen, R.id.track_title));

        row(screen, 1).performClick();
        idle();
        assertTrue(service.isPlaying());
        assertEquals("Bell C", text(screen, R.id.track_title));
        assertEquals("1:23", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);

        // Track info: the asset's tags are read and shown in the info dialog.
        tag(screen, TRACKS[2], MediaMetadataRetriever.METADATA_KEY_ARTIST, "Carillon");
        contextMenu(screen, 2, 6);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Bell E", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Carillon", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());

        // Alarm sound: with settings and storage writable, SetRingtoneService makes it the default.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextMenu(screen, 0, 3);
        assertTrue(ShadowToast.getTextOfLatestToast(), RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM) != null);
    }

    @Test public void controlsDriveTheServiceAndFollowIt() throws Exception {
        Audio529382 screen = open();
        row(screen, 0).performClick();
        idle();
        click(screen, R.id.next);
        assertEquals("Bell C", text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals("Bell G", text(screen, R.id.track_title));

        // A drag on the seek bar seeks the player; the position broadcast moves the time.
        SeekBar bar = screen.findViewById(R.id.seekbar);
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
        assertEquals(screen.getString(R.string.no_track), text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test public void sharesWhatPlaysOrTheListsCurrentTrack() throws Exception {
        Audio529382 screen = open();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Bell G", shared(screen));

        row(screen, 2).performClick();
        idle();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Bell E", shared(screen));
        contextMenu(screen, 1, 4);
        assertEquals("Listening to Bell C", shared(screen));
    }

    @Test public void keepsItsStateAcrossARotation() throws Exception {
        Audio529382 screen = open();
        row(screen, 1).performClick();
        idle();
        contextMenu(screen, 1, 6);

        RuntimeEnvironment.setQualifiers("+land");
        controller.recreate();
        idle();
        Audio529382 rotated = controller.get();
        assertEquals("Bell C", text(rotated, R.id.track_title));
        assertEquals(View.VISIBLE, rotated.findViewById(R.id.pause).getVisibility());
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Bell C", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    }
}
