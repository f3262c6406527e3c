/*
 * Runs the shared PlaylistScreenTest checks on Audio529377 and tests its track info dialog for
 * items set directly on pendingItem. The cases are no item, a bundled path that cannot be opened,
 * and a live stream whose status page comes from statusServer. statusServer is shared with
 * Audio529380Test.
 */
package com.mivorio.dev546104.app969775;

import static com.mivorio.dev546104.app969775.ScreenTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class Audio529377Test extends PlaylistScreenTest {
    public Audio529377Test() {
        super(Audio529377.class, new String[] { "Audio529377/c_tone.ogg", "Audio529377/e_tone.ogg", "Audio529377/g_tone.ogg" },
                "C tone", "E tone", "G tone");
    }

    // Track info through 377's own helper classes (TrackInfoDownloadListener, EmptyTrackInfoTask,
    // UnableToGetTrackInfoTask), for items its bundled list does not hold.

    @Test public void trackInfoWithoutAnItemToastsAndAnUnopenableAssetShowsTitleAndDescription() throws Exception {
        Audio529377 screen = (Audio529377) open();
        // With pendingItem unset, opening the dialog only toasts that track info could not be
        // found.
        screen.showDialog(3);
        idle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

        // This asset path is not bundled, so the dialog falls back to the item's own title and
        // description.
        screen.pendingItem = new AudioItem("Audio529377/missing.ogg", "Missing", "Not bundled", AudioItem.TrackType.ASSET);
        screen.showDialog(3);
        idle();
        assertEquals("Missing", trackInfo(R.id.title_text).getText().toString());
        assertEquals("Not bundled", trackInfo(R.id.description_text).getText().toString());
        assertEquals(View.GONE, trackInfo(R.id.artist_text).getVisibility());
    }

    @Test public void liveStreamInfoShowsItsStatusAndABadStatusPageIsNotAskedForAgain() throws Exception {
        Audio529377 screen = (Audio529377) open();
        // A one-element array holds the page, so the test can change the text the server's handler
        // sends.
        final String[] page = { "<html><body>3,1,10,50,7,128,Night song</body></html>" };
        final AtomicInteger requests = new AtomicInteger();
        HttpServer server = statusServer(page, requests);
        try {
            AudioItem stream = new AudioItem("http://localhost:" + server.getAddress().getPort() + "/stream", "Live", "On air", AudioItem.TrackType.STREAM);
            screen.pendingItem = stream;
            screen.showDialog(3);
            idle();
            assertEquals("Live" + System.lineSeparator() + System.lineSeparator() + "Night song", trackInfo(R.id.title_text).getText().toString());
            // The sixth comma field, 128, is shown as the bitrate.
            assertTrue(trackInfo(R.id.shoutcast_text).getText().toString().contains(screen.getString(R.string.metadata_bitrate, 128)));

            // Robolectric's showDialog prepares a dialog only when it creates it: read the fields.
            page[0] = "";
            // Trace of the request count: the first dialog made request 1. In the loop, i=0
            // fetches the now-empty page and gets a 404 (request 2). At i=1 nothing is fetched, so
            // the count stays at 2.
            for (int i = 0; i < 2; i++) {
                screen.pendingItem = stream;
                screen.showDialog(3);
                idle();
                // The fields are read because the dialog views would still show the first result.
                assertEquals("Live", screen.trackInfoTitle);
                assertEquals("", screen.trackInfoShoutcast);
            }
            assertEquals(2, requests.get());
        } finally {
            server.stop(0);
        }
    }

    /** A stream server's status page on a free localhost port: the page's text, or 404 when empty. */
    static HttpServer statusServer(final String[] page, final AtomicInteger requests) throws Exception {
        // Port 0 lets the system choose a free port. Tests read that port back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/7.html", exchange -> {
            requests.incrementAndGet();
            byte[] body = page[0].getBytes("UTF-8");
            // An empty page is answered with 404 and length -1, which tells HttpServer that no
            // body follows. Any other page is answered with 200 and its byte length.
            exchange.sendResponseHeaders(page[0].isEmpty() ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }
}
