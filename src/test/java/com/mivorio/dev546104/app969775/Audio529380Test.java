/*
 * Runs the shared PlaylistScreenTest checks on Audio529380 and tests its track info dialog. The
 * cases are a year tag with the track description, no item, a path that cannot be opened, and a
 * live stream served by Audio529377Test's statusServer.
 */
package com.mivorio.dev546104.app969775;

import static com.mivorio.dev546104.app969775.Audio529377Test.statusServer;
import static com.mivorio.dev546104.app969775.ScreenTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class Audio529380Test extends PlaylistScreenTest {
    public Audio529380Test() {
        super(Audio529380.class, new String[] { "Audio529380/drone_a.ogg", "Audio529380/drone_b.ogg", "Audio529380/drone_d.ogg" },
                "Drone A", "Drone B", "Drone D");
    }

    // Track info through 380's helper classes: $17 tags, $18 asset not opened, $19 no item, $16
    // live stream (the last three for items its bundled list does not hold).

    @Test public void trackInfoShowsTheTagYearAndTheTrackDescription() throws Exception {
        Audio529380 screen = (Audio529380) open();
        // The year tag is attached to the third track only. The dialog shows it next to the list
        // description, and the artist view stays hidden.
        tag(screen, tracks[2], MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        contextMenu(screen, 2, 6);
        assertEquals("Drone D", trackInfo(R.id.title_text).getText().toString());
        assertEquals("2024", trackInfo(R.id.year_text).getText().toString());
        assertEquals("A sine tone at 294 Hz", trackInfo(R.id.description_text).getText().toString());
        assertEquals(View.GONE, trackInfo(R.id.artist_text).getVisibility());
    }

    @Test public void trackInfoWithoutAnItemToastsAndAnUnopenableAssetShowsTitleAndDescription() throws Exception {
        Audio529380 screen = (Audio529380) open();
        // With gettingTrackInfo unset, opening the dialog only toasts that track info could not be
        // found.
        screen.showDialog(3);
        idle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

        // This path is not bundled, so the title and description come from the item itself.
        screen.gettingTrackInfo = new AudioItem("Audio529380/missing.ogg", "Missing", "Not bundled", AudioItem.TrackType.ASSET);
        screen.showDialog(3);
        idle();
        assertEquals("Missing", trackInfo(R.id.title_text).getText().toString());
        assertEquals("Not bundled", trackInfo(R.id.description_text).getText().toString());
    }

    @Test public void liveStreamInfoShowsItsStatusAndABadStatusPageIsNotAskedForAgain() throws Exception {
        Audio529380 screen = (Audio529380) open();
        // The second comma field is 0 here, and the status line must start with the offline text.
        // With 1, as in the other status pages, it reads online.
        final String[] page = { "<html><body>3,0,10,50,7,64,Morning song</body></html>" };
        final AtomicInteger requests = new AtomicInteger();
        HttpServer server = statusServer(page, requests);
        try {
            AudioItem stream = new AudioItem("http://localhost:" + server.getAddress().getPort() + "/stream", "Live", "On air", AudioItem.TrackType.STREAM);
            screen.gettingTrackInfo = stream;
            screen.showDialog(3);
            idle();
            assertEquals("Live" + System.lineSeparator() + System.lineSeparator() + "Morning song", trackInfo(R.id.title_text).getText().toString());
            // The first dialog fetches the page once, and the title gets "Morning song" after a
            // blank line.
            assertTrue(trackInfo(R.id.shoutcast_text).getText().toString().startsWith(screen.getString(R.string.metadata_status_offline)));

            // Robolectric's showDialog prepares a dialog only when it creates it: read the fields.
            page[0] = "";
            // Trace of the request count: i=0 fetches the empty page and gets a 404 (request 2).
            // At i=1 nothing is fetched. The title falls back to the item's own, and the shoutcast
            // text stays empty.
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
