/*
 * Each test starts AudioCacheService with an action intent. runUntil then hands queued service
 * starts to their services and idles the main looper until the expected local broadcast is in
 * heard. A localhost server on a free port answers every path with TONE as audio/wav, with three
 * exceptions: /missing gets 404 and no body, /page is served as text/html, and /moved gets a 302
 * to another protocol. Downloading, the already-cached answer, refused downloads, deletion, and
 * saving and loading the cache map are each checked against the files and broadcasts they leave.
 */
package com.mivorio.dev546104.app969775;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The cache jobs, sent to AudioCacheService as the screens send them, against a local server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix for every action, extra and component name the service uses.
     */
    private static final String P = "com.mivorio.dev546104.app969775.";
    /**
     * Served as the body of every good download; a saved file must match it byte for byte.
     */
    private static final byte[] TONE = {'R', 'I', 'F', 'F', 1, 2, 3};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class name, so each service is created once and reused, as on a
     * device; tearDown destroys each of them.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<Intent> heard = new ArrayList<>();
    /**
     * Service starts outside the cache, such as the autoplay intent's AudioService, are kept here
     * instead of being run.
     */
    private final List<Intent> otherStarts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            heard.add(intent);
        }
    };
    private HttpServer server;

    @Before public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 takes any free port; url() reads it back.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths under /page are given text/html, which a download must refuse; every other
            // path is given audio/wav.
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html" : "audio/wav");
            // A redirect to another protocol, which the connection does not follow.
            if (path.startsWith("/moved"))
                exchange.getResponseHeaders().set("Location", "https://localhost:1" + path);
            // With com.sun.net.httpserver, a length of 0 means a chunked body follows, so the 404
            // answer is a chunked empty body.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : path.startsWith("/moved") ? 302 : 200, 0);
            if (!path.startsWith("/missing"))
                exchange.getResponseBody().write(TONE);
            exchange.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED"})
            filter.addAction(P + "AudioCache.broadcast." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After public void tearDown() {
        // Unregisters, destroys every created service, then stops the server, so nothing carries
        // into the next test.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<? extends Service> controller : services.values())
            controller.destroy();
        server.stop(0);
    }

    @Test public void downloadLandsInTheCacheFolderAndSendsItsAutoplayIntent() throws Exception {
        // The PLAY start is wrapped in a PendingIntent, as a screen would pass it, so the service
        // can send it when the download ends.
        PendingIntent play = PendingIntent.getService(app, 1,
                new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService"), 0);
        String uri = url("/tone.wav");
        app.startService(cacheIntent("DOWNLOAD", uri).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", play));
        File file = new File(runUntilHeard("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        // The autoplay start may come after the DOWNLOADED broadcast, so it gets its own wait.
        runUntil(() -> !otherStarts.isEmpty());

        // AudioCacheMap(1, null) is used only for its cache folder path; the file must sit
        // directly inside that folder.
        assertEquals(new AudioCacheMap(1, null).getCacheDirectory(), file.getParent());
        assertArrayEquals(TONE, Files.readAllBytes(file.toPath()));
        // statuses merges repeats, so several DOWNLOADING updates count as one.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        assertEquals(P + "audio.action.PLAY", otherStarts.get(0).getAction());
    }

    @Test public void downloadOfACachedFileAnswersAlreadyInCache() throws Exception {
        // The first download fills the cache, and download() clears heard so only the second
        // request's broadcasts remain.
        String path = download(url("/tone.wav"));
        app.startService(cacheIntent("DOWNLOAD", url("/tone.wav")));

        assertEquals(path, runUntilHeard("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        // runUntil reuses the same service instance, and the check shows it left the foreground
        // after answering.
        assertTrue(shadowOf(services.get(P + "AudioCacheService").get()).isForegroundStopped());
    }

    @Test public void refusedDownloadsEndInError() throws Exception {
        // Three refusals: a 404, a non-audio content type, and a redirect that is not followed.
        for (String uri : new String[]{url("/missing.wav"), url("/page.wav"), url("/moved.wav")}) {
            // Cleared on each pass so runUntilHeard finds this address's ERROR and not one left
            // from the previous pass.
            heard.clear();
            app.startService(cacheIntent("DOWNLOAD", uri));
            Intent error = runUntilHeard("ERROR");

            assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
            assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE"), error.getStringExtra(P + "extra.ERROR_MESSAGE").contains(uri));
            assertEquals("ERROR", statuses(uri).get(statuses(uri).size() - 1));
            // No file may be left in the cache folder after a refusal, not even a partial one.
            assertEquals(0, new File(new AudioCacheMap(1, null).getCacheDirectory()).list().length);
        }
    }

    @Test public void deleteRemovesTheFileAndAnswersDeleted() throws Exception {
        String path = download(url("/tone.wav"));
        app.startService(cacheIntent("DELETE", url("/tone.wav")));

        assertEquals(path, runUntilHeard("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
    }

    @Test public void saveCacheWritesTheMapAndLoadCacheReadsItBack() throws Exception {
        String uri = url("/tone.wav");
        String path = download(uri);
        // SAVE_CACHE has a null FROM_URI; FILENAME names the map to save.
        app.startService(cacheIntent("SAVE_CACHE", null).putExtra(P + "extra.FILENAME", "audio_cache.dat"));
        runUntilHeard("SAVED");
        // Removing the in-memory map under that name means the non-null wait below proves
        // LOAD_CACHE read it back from the file.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        app.startService(cacheIntent("LOAD_CACHE", null).putExtra(P + "extra.FILENAME", "audio_cache.dat"));
        runUntil(() -> AudioCacheService.getCacheMap("audio_cache.dat") != null);

        AudioCacheMap loaded = AudioCacheService.getCacheMap("audio_cache.dat");
        assertTrue(loaded.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.getStatus(uri));
        assertEquals(path, loaded.getPath(uri));
    }

    private String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    private Intent cacheIntent(String action, String uri) {
        // An explicit intent to AudioCacheService whose action is built from the prefix; uri is
        // null for whole-cache actions.
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri);
    }

    private String download(String uri) throws Exception {
        app.startService(cacheIntent("DOWNLOAD", uri));
        String path = runUntilHeard("DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        // Cleared so that later waits only see broadcasts from later requests.
        heard.clear();
        return path;
    }

    /** The STATUS_CHANGE states of uri in order, a repeated state counted once. */
    private List<String> statuses(String uri) {
        List<String> states = new ArrayList<>();
        for (Intent intent : heard) {
            String state = intent.getStringExtra(P + "extra.STATUS");
            // Intents without a STATUS extra are skipped, and only adjacent repeats merge. For
            // example QUEUED, DOWNLOADING, DOWNLOADING, DOWNLOADED gives three entries, while a
            // sequence of A, B, A stays three.
            if (uri.equals(intent.getStringExtra(P + "extra.FILE")) && state != null
                    && (states.isEmpty() || !states.get(states.size() - 1).equals(state)))
                states.add(state);
        }
        return states;
    }

    private Intent runUntilHeard(String action) throws Exception {
        runUntil(() -> heard.stream().anyMatch(i -> i.getAction().equals(P + "AudioCache.broadcast." + action)));
        // Returns the first matching intent in heard, so an older one with the same action wins;
        // callers clear heard first when that matters.
        return heard.stream().filter(i -> i.getAction().equals(P + "AudioCache.broadcast." + action)).findFirst().get();
    }

    /**
     * Does what Android does with started services until done: each intent goes to its service's
     * one instance, created on first use; starts of services outside the cache are kept in
     * otherStarts. The main looper runs the local broadcasts.
     */
    @SuppressWarnings("unchecked")
    private void runUntil(BooleanSupplier done) throws Exception {
        // Checks done before each round and fails after 10 seconds. The 5 ms sleep gives the
        // service's threads and the server time to run between rounds.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(5)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Drains every queued start, including starts made by services run earlier in the same
            // round.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                String name = intent.getComponent().getClassName();
                // Only the AudioCache classes and FileDownloader are run here.
                if (!name.startsWith(P + "AudioCache") && !name.equals(P + "FileDownloader")) {
                    otherStarts.add(intent);
                    continue;
                }
                if (!services.containsKey(name))
                    services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create());
                // Every start is given start id 1.
                services.get(name).withIntent(intent).startCommand(0, 1);
            }
            // Idling the main looper delivers the local broadcasts posted so far to receiver.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
