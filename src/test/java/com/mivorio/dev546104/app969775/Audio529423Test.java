/*
 * Tests Audio529423's ringtone item and its track info path, reusing the status server and
 * trackInfo helpers from Audio529377Test. The ringtone test sets a ringtone from row 1, then
 * checks that the item disappears on a device without telephony. The track info tests skip the
 * menu: they set pendingTrackInfoItem and call showDialog(3) directly. They cover having no item,
 * an asset that cannot be opened, and a live stream with a status page.
 */
package com.mivorio.dev546104.app969775;

import static com.mivorio.dev546104.app969775.Audio529377Test.statusServer;
import static com.mivorio.dev546104.app969775.Audio529377Test.trackInfo;
import static com.mivorio.dev546104.app969775.ScreenTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.media.RingtoneManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class Audio529423Test extends PlaylistScreenTest {
    public Audio529423Test() {
        super(Audio529423.class, new String[] { "Audio529423/drone_low.ogg", "Audio529423/drone_mid.ogg", "Audio529423/drone_high.ogg" },
                "Low tone", "Middle tone", "High tone");
    }

    @Test public void setsTheRingtoneAndOffersItOnlyOnAPhone() throws Exception {
        Activity screen = open();
        // Mounted storage and a granted write permission let the ringtone be written without any
        // dialog in between.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextMenu(screen, 1, 1);
        // The latest toast is the assertion message, so a failure prints what the screen reported.
        assertNotNull(ShadowToast.getTextOfLatestToast(), RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

        // Same screen, now with phone type NONE. The rebuilt menu for row 1 must leave out group
        // 1.
        shadowOf((TelephonyManager) screen.getSystemService(Activity.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, 1).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            assertFalse(menu.getItem(i).getGroupId() == 1);
    }

    // Track info through 423's inline steps and its helpers (TrackInfoFallbackRunnable), for items
    // its bundled list does not hold.

    @Test public void trackInfoWithoutAnItemClosesTheWaitAndToastsAndAnUnopenableAssetShowsTitleAndDescription() throws Exception {
        Audio529423 screen = (Audio529423) open();
        // Dialog 3 with no pending item: the wait closes again and the unable_to_get_track_info
        // toast is shown.
        screen.showDialog(3);
        idle();
        // A null result shows the screen removed dialog 3 instead of leaving it in place.
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

        // A path the bundle does not hold cannot be opened. Track info falls back to the item's
        // title and description and hides tag fields such as artist.
        screen.pendingTrackInfoItem = new AudioItem("Audio529423/missing.ogg", "Missing", "Not bundled", AudioItem.TrackType.ASSET);
        screen.showDialog(3);
        idle();
        assertEquals("Missing", trackInfo(R.id.title_text).getText().toString());
        assertEquals("Not bundled", trackInfo(R.id.description_text).getText().toString());
        assertEquals(View.GONE, trackInfo(R.id.artist_text).getVisibility());
    }

    @Test public void liveStreamInfoShowsItsSongAndStatus() throws Exception {
        Audio529423 screen = (Audio529423) open();
        // One status body is given; the request counter is not checked in this test.
        HttpServer server = statusServer(new String[] { "<html><body>3,1,10,50,7,128,Night song</body></html>" }, new AtomicInteger());
        try {
            // The port is read from the server so that the stream item points at it.
            screen.pendingTrackInfoItem = new AudioItem("http://localhost:" + server.getAddress().getPort() + "/stream", "Live", "On air", AudioItem.TrackType.STREAM);
            screen.showDialog(3);
            idle();
            String nl = System.lineSeparator();
            assertEquals("Live" + nl + nl + "Night song", trackInfo(R.id.title_text).getText().toString());
            // Each field of the status line fills its own string resource, one per line. Here 3
            // and 7 fill the current listeners, 10 the peak, 50 the maximum and 128 the bitrate.
            assertEquals(screen.getString(R.string.metadata_status_online) + nl + screen.getString(R.string.metadata_current_listeners, 3, 7) + nl
                    + screen.getString(R.string.metadata_peak_listeners, 10) + nl + screen.getString(R.string.metadata_max_listeners, 50) + nl
                    + screen.getString(R.string.metadata_bitrate, 128), trackInfo(R.id.shoutcast_text).getText().toString());
        } finally {
            // Stops the server even when an assertion above fails.
            server.stop(0);
        }
    }
}
