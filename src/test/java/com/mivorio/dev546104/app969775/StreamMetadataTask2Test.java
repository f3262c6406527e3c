/*
 * Checks that StreamMetadataTask2 reads a stream server's status page and reports either metadata
 * or an error code to its listener. A local HttpServer answers /7.html with the page text only to
 * a User-Agent starting with "Mozilla" and with audio bytes to any other client, while the task is
 * given the stream URL instead. fetch runs the task, waits for it, idles the main looper so the
 * listener call runs, and returns what was delivered.
 */
package com.mivorio.dev546104.app969775;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamMetadataTask2Test {
    private HttpServer server;
    /**
     * Base URL given to the task; the server answers only /7.html, so the task must reach the
     * status page from it.
     */
    private String stream;
    /**
     * Volatile because the server's own thread reads it when answering while the test thread sets
     * it.
     */
    private volatile String page;
    private final Listener listener = new Listener();

    /** Records what the task delivers and the error it reports. */
    static final class Listener implements StreamMetadataTask2.DownloadListener2 {
        TrackMetadata metadata;
        boolean delivered;
        String errorUrl;
        int errorCode;

        @Override public void onMetadata(TrackMetadata metadata) {
            this.metadata = metadata;
            delivered = true;
        }

        @Override public void onError(String url, int code) {
            errorUrl = url;
            errorCode = code;
        }
    }

    @Before public void serveStatusPage() throws Exception {
        // Port 0 lets the system pick a free port; the chosen one is read back when building the
        // stream URL.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // Like a stream server: the status page only for a browser, the audio for anyone else.
        server.createContext("/7.html", exchange -> {
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            // A client not identifying as a browser gets "ID3audio", so the status page fields
            // reach the task only when it sends a Mozilla agent.
            byte[] body = (agent != null && agent.startsWith("Mozilla") ? page : "ID3audio").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        stream = "http://localhost:" + server.getAddress().getPort() + "/stream;";
    }

    @After public void stop() {
        server.stop(0);
    }

    private TrackMetadata fetch(String url) throws Exception {
        // get() waits for the background work; the listener call on the main looper runs only
        // after the idle below.
        new StreamMetadataTask2(listener).execute(url).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(true, listener.delivered);
        return listener.metadata;
    }

    @Test public void liveStatusPageGivesListenersBitrateAndSong() throws Exception {
        // Six numbers in order: current, status, peak, max, unique, bitrate; the rest, commas
        // included, is the song, so "Band - Song, Live" stays whole.
        page = "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>12,1,30,100,9,128,Band - Song, Live</body></html>";
        TrackMetadata metadata = fetch(stream);
        assertEquals(12, metadata.currentListeners);
        assertEquals(1, metadata.status);
        assertEquals(30, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(9, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Band - Song, Live", metadata.getSongTitle());
    }

    @Test public void offlineStatusPageGivesOffline() throws Exception {
        // Status 0 with an empty seventh field gives an offline result whose song title is "".
        page = "<html><body>0,0,5,100,0,0,</body></html>";
        TrackMetadata metadata = fetch(stream);
        assertEquals(0, metadata.status);
        assertEquals("", metadata.getSongTitle());
    }

    @Test public void failuresGiveNullAndTheirErrorCode() throws Exception {
        // No comma-separated fields in the body gives ERROR_NOT_STATUS_PAGE, reported with the URL
        // that was passed.
        page = "<html><body>It works!</body></html>";
        assertNull(fetch(stream));
        assertEquals(StreamMetadataTask2.ERROR_NOT_STATUS_PAGE, listener.errorCode);
        assertEquals(stream, listener.errorUrl);

        // "x" in the third field is not a number, giving ERROR_BAD_NUMBER.
        page = "<html><body>1,1,x,100,1,128,Song</body></html>";
        assertNull(fetch(stream));
        assertEquals(StreamMetadataTask2.ERROR_BAD_NUMBER, listener.errorCode);

        // With the server stopped the connection fails, giving ERROR_NETWORK.
        server.stop(0);
        assertNull(fetch(stream));
        assertEquals(StreamMetadataTask2.ERROR_NETWORK, listener.errorCode);
    }
}
