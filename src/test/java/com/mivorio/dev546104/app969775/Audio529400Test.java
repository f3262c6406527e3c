/*
 * Tests track info for Audio529400's fourth row, a live stream, against a small HTTP server on
 * localhost port 8765. The server answers the status page path with a given body and counts each
 * request. One test reads a well-formed status line into the title and status text. Another checks
 * that a body which is not a status line is fetched only once across two lookups. The shared
 * refresh check from PlaylistScreenTest runs as well.
 */
package com.mivorio.dev546104.app969775;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class Audio529400Test extends PlaylistScreenTest {
    private HttpServer server;
    /**
     * JUnit makes a new test instance for each test method, so this count starts at zero in every
     * test.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();

    public Audio529400Test() {
        super(Audio529400.class, new String[] { "Audio529400/whistle_low.ogg", "Audio529400/whistle_mid.ogg", "Audio529400/whistle_high.ogg" },
                "Low whistle", "Middle whistle", "High whistle");
        // Row count used by the inherited checks; index 3 is the live stream used below.
        rows = 4;
    }

    /**
     * Runs even when a test fails, so port 8765 is free for the next test; a delay of 0 stops the
     * server at once.
     */
    @After public void stopServer() {
        if (server != null)
            server.stop(0);
    }

    @Test public void liveStreamTrackInfoShowsItsStatusPage() throws Exception {
        Activity screen = open();
        // The server must be up before the menu choice, because the status page is read when track
        // info is chosen.
        serve("<html><body>12,1,30,100,20,128,Evening whistle</body></html>");
        contextMenu(screen, 3, 6);
        String nl = System.getProperty("line.separator");
        // The stream title and the line's last field, "Evening whistle", are joined by two
        // platform line separators.
        assertEquals("Live whistles" + nl + nl + "Evening whistle", trackInfo(R.id.title_text).getText().toString());
        String status = trackInfo(R.id.shoutcast_text).getText().toString();
        // The status text is passed as the assertion message, so a failure prints it.
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online) + nl));
    }

    @Test public void aStreamWithoutAStatusPageIsNotAskedAgain() throws Exception {
        Activity screen = open();
        serve("not a status line");
        contextMenu(screen, 3, 6);
        // Closing the first dialog and choosing track info again must reuse what the first lookup
        // learned.
        ShadowDialog.getLatestDialog().dismiss();
        contextMenu(screen, 3, 6);
        // A single request across both lookups shows the stream was not asked again.
        assertEquals(1, statusRequests.get());
        assertEquals("Live whistles", trackInfo(R.id.title_text).getText().toString());
        assertEquals(View.GONE, trackInfo(R.id.shoutcast_text).getVisibility());
    }

    @Test public void refreshExpandsTheListWithASpinnerWhileItRuns() throws Exception {
        refreshShowsASpinnerWhileItRuns(open());
    }

    private void serve(String body) throws Exception {
        // Bound to the fixed port the test stream is addressed on. serve is called at most once
        // per test, and stopServer frees the port afterwards.
        server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
        server.createContext("/7.html", exchange -> {
            statusRequests.incrementAndGet();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The exact length is sent first, then the body is written and the exchange closed so
            // the client sees the whole response.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }
}
