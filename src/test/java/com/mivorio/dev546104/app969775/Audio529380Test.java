package com.mivorio.dev546104.app969775;

import static com.mivorio.dev546104.app969775.Audio529382Test.click;
import static com.mivorio.dev546104.app969775.Audio529382Test.contextMenu;
import static com.mivorio.dev546104.app969775.Audio529382Test.row;
import static com.mivorio.dev546104.app969775.Audio529382Test.shared;
import static com.mivorio.dev546104.app969775.Audio529382Test.tag;
import static com.mivorio.dev546104.app969775.Audio529382Test.text;
import static com.mivorio.dev546104.app969775.ScreenTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio529380Test {
    private static final String[] TONES = { "Audio529380/drone_a.ogg", "Audio529380/drone_b.ogg", "Audio529380/drone_d.ogg" };

    private AudioService service;
    private ActivityController<Audio529380> controller;
    private Audio529380 screen;

    @Before public void openFromHome() throws Exception {
        for (String tone : TONES)
            ScreenTestSupport.media(tone, 1500);
        service = ScreenTestSupport.bind(AudioService.class);
        controller = ScreenTestSupport.open(Audio529380.class);
        screen = controller.get();
    }

    private static TextView trackInfo(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return (TextView) dialog.findViewById(id);
    }

    @Test public void playsATrackAndRunsItsMenuAndContextMenu() throws Exception {
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        row(screen, 1).performClick();
        idle();
        assertTrue(service.isPlaying());
        assertEquals("Drone B", text(screen, R.id.track_title));
        assertEquals("0:01", text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Drone B", shared(screen));

        tag(screen, TONES[2], MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        contextMenu(screen, 2, 6);
        assertEquals("Drone D", trackInfo(R.id.title_text).getText().toString());
        assertEquals("2024", trackInfo(R.id.year_text).getText().toString());
        assertEquals("A sine tone at 294 Hz", trackInfo(R.id.description_text).getText().toString());
        assertEquals(View.GONE, trackInfo(R.id.artist_text).getVisibility());
    }

    @Test public void controlsPlayPauseStepSeekAndStop() {
        click(screen, R.id.play);
        assertEquals("Drone A", text(screen, R.id.track_title));
        click(screen, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(screen, R.id.play);
        assertTrue(service.isPlaying());

        click(screen, R.id.next);
        assertEquals("Drone B", text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals("Drone A", text(screen, R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1200, true);
        idle();
        assertEquals(1200, service.getPosition());
        assertEquals("0:01", text(screen, R.id.time_current));

        shadowOf(screen).clickMenuItem(R.id.stop);
        idle();
        assertTrue(service.isStopped());
        assertEquals(screen.getString(R.string.no_track), text(screen, R.id.track_title));
    }

    @Test public void menuSetsShuffleAndRepeatAndGoesToTheCurrentTrack() {
        row(screen, 0).performClick();
        idle();
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        screen.invalidateOptionsMenu();
        idle();
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(toolbar.getMenu().findItem(R.id.repeat_mode_all).isChecked());

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test public void contextMenuSetsRingtoneNotificationAndAlarmSound() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        for (int group = 1; group <= 3; group++) {
            contextMenu(screen, group - 1, group);
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, types[group - 1]));
        }
    }

    @Test public void keepsItsStateAcrossARotation() {
        row(screen, 1).performClick();
        idle();
        contextMenu(screen, 1, 6);
        RuntimeEnvironment.setQualifiers("+land");
        controller.recreate();
        idle();
        Audio529380 rotated = controller.get();
        assertEquals("Drone B", text(rotated, R.id.track_title));
        assertEquals(View.VISIBLE, rotated.findViewById(R.id.pause).getVisibility());
        assertEquals("Drone B", trackInfo(R.id.title_text).getText().toString());
        assertEquals("A sine tone at 247 Hz", trackInfo(R.id.description_text).getText().toString());
    }

    // Track info through 380's helper classes ($16 live stream, $18 asset not opened, $19 no item),
    // for items its bundled list does not hold.

    @Test public void trackInfoWithoutAnItemToastsAndAnUnopenableAssetShowsTitleAndDescription() {
        screen.showDialog(3);
        idle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

        screen.gettingTrackInfo = new AudioItem("Audio529380/missing.ogg", "Missing", "Not bundled", AudioItem.TrackType.ASSET);
        screen.showDialog(3);
        idle();
        assertEquals("Missing", trackInfo(R.id.title_text).getText().toString());
        assertEquals("Not bundled", trackInfo(R.id.description_text).getText().toString());
        assertEquals(View.GONE, trackInfo(R.id.artist_text).getVisibility());
    }

    @Test public void liveStreamInfoShowsItsStatusAndABadStatusPageIsNotAskedForAgain() throws Exception {
        final String[] page = { "<html><body>3,1,10,50,7,128,Night song</body></html>" };
        final AtomicInteger requests = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/7.html", exchange -> {
            requests.incrementAndGet();
            byte[] body = page[0].getBytes("UTF-8");
            exchange.sendResponseHeaders(page[0].isEmpty() ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            AudioItem stream = new AudioItem("http://localhost:" + server.getAddress().getPort() + "/stream", "Live", "On air", AudioItem.TrackType.STREAM);
            screen.gettingTrackInfo = stream;
            screen.showDialog(3);
            idle();
            assertEquals("Live" + System.lineSeparator() + System.lineSeparator() + "Night song", trackInfo(R.id.title_text).getText().toString());
            assertTrue(trackInfo(R.id.shoutcast_text).getText().toString().contains(screen.getString(R.string.metadata_bitrate, 128)));

            // Robolectric's showDialog prepares a dialog only when it creates it: read the fields.
            page[0] = "";
            for (int i = 0; i < 2; i++) {
                screen.gettingTrackInfo = stream;
                screen.showDialog(3);
                idle();
                assertEquals("Live", screen.trackInfoTitle);
                assertEquals("", screen.trackInfoShoutcast);
            }
            assertEquals(2, requests.get());
        } finally {
            server.stop(0);
        }
    }
}
