package com.mivorio.dev546104.app969775;

import static com.mivorio.dev546104.app969775.ScreenTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.time.Duration;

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
public class Audio529369Test {
    static final String[] TONES = { "Audio529369/rising.ogg", "Audio529369/falling.ogg", "Audio529369/wave.ogg" };

    AudioService service;
    ActivityController<Audio529369> controller;
    Audio529369 screen;

    @Before public void openFromHome() throws Exception {
        for (String tone : TONES)
            ScreenTestSupport.media(tone, 95000);
        service = ScreenTestSupport.bind(AudioService.class);
        controller = ScreenTestSupport.open(Audio529369.class);
        screen = controller.get();
    }

    @Test public void playsATrackAndRunsItsMenus() throws Exception {
        assertEquals(3, recycler().getAdapter().getItemCount());
        row(0).performClick();
        idle();
        assertTrue(service.isPlaying());
        assertEquals("Rising", text(R.id.track_title));
        assertEquals("1:35", text(R.id.time_total));

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Rising", sharedText());
        contextMenu(2, 4);
        assertEquals("Listening to Wave", sharedText());

        // Track info: the tags of the bundled file fill the dialog, the year among them.
        try (AssetFileDescriptor afd = screen.getAssets().openFd(TONES[1])) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                    MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        }
        contextMenu(1, 6);
        assertEquals("Falling", dialogText(R.id.title_text));
        assertEquals("2024", dialogText(R.id.year_text));

        // Notification sound: with settings and storage writable, SetRingtoneService makes it the default.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(screen.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextMenu(0, 2);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test public void theControlsDriveThePlayer() {
        row(0).performClick();
        idle();
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(R.id.next);
        assertEquals("Falling", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Rising", text(R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 62000, true);
        idle();
        assertEquals(62000, service.getPosition());
        assertEquals("1:02", text(R.id.time_current));

        shadowOf(screen).clickMenuItem(R.id.stop);
        idle();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test public void keepsItsStateAcrossARotation() {
        row(2).performClick();
        idle();
        contextMenu(2, 6);
        controller.recreate();
        screen = controller.get();
        idle();
        assertEquals("Wave", text(R.id.track_title));
        assertTrue(service.isPlaying());
        assertEquals(3, recycler().getAdapter().getItemCount());
        // Robolectric keeps no managed dialogs across a recreate: show it again as Android does.
        screen.showDialog(2);
        assertEquals("Wave", dialogText(R.id.title_text));
    }

    @Test public void whileAnotherListPlaysNextAndPreviousMoveOnlyTheSelection() {
        Playlist other = new Playlist.PlaylistBuilder("other", "Other").addTracks(new String[] { TONES[2] }, new String[] { "Other" }, new String[0], new String[0]).build();
        service.setPlaylist(other);
        ScreenTestSupport.delivered.clear();
        click(R.id.next);
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_current).getVisibility());
        click(R.id.prev);
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.row_current).getVisibility());
        assertTrue(ScreenTestSupport.delivered.isEmpty());
        assertEquals(other, service.getPlaylist());
    }

    private RecyclerView recycler() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private View row(int position) {
        return recycler().findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    /** Long-presses the row and picks the entry of the given group, as the window does. */
    private void contextMenu(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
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

    private String sharedText() {
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String dialogText(int id) {
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }
}
