/*
 * Drives the playlist manager service under Robolectric and checks what it reports. Each test
 * writes or clears the saved playlist file in app private storage, or sets the manager's static
 * current playlist. It then hands LOAD, SAVE, EXPAND or CANCEL intents to the service through
 * run(), which queues them all on the paused worker looper before any of them is handled. A local
 * broadcast receiver, registered before each test, collects every result, and broadcasts()
 * flattens them into "NAME STATUS;" pairs. Tests also check the status the manager stores
 * (readStatus) and the playlist it keeps as current.
 */
package com.mivorio.dev546104.app969775;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/** The manager's jobs as screen 363 runs them: an intent in, local broadcasts and STATUS out. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions append "action." and broadcasts append "broadcast." to this prefix; extras use the
     * separate EXTRA prefix, which has no Audio529363 segment.
     */
    private static final String PM = "com.mivorio.dev546104.app969775.Audio529363.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev546104.app969775.PlaylistManager.extra.";
    private static final String FILE = "Audio529363_playlist.json";
    /**
     * One hour in milliseconds, 60 * 60 * 1000, used to move saved timestamps into the past or
     * future.
     */
    private static final long HOUR = 3600000L;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main looper in delivery order; JUnit makes a new instance per test, so each
     * test starts with an empty list.
     */
    private final List<Intent> received = new ArrayList<>();

    /**
     * The filter lists each result action the manager can send, so an unexpected one would not be
     * collected and would show up as a missing entry instead.
     */
    @Before public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(PM + "broadcast." + b);
        // A filter matches only intents whose categories it all holds, so DEFAULT must be added
        // for broadcasts that carry that category to be received.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /**
     * Explicit intent to the manager class with no data Uri, so only the action tells the service
     * which job to run.
     */
    private Intent action(String name) {
        return new Intent(PM + "action." + name, null, app, Audio529363_PlaylistManager.class);
    }

    /** Starts the manager with the intents, as startService does, then lets its worker run them. */
    private void run(Intent... intents) {
        ServiceController<Audio529363_PlaylistManager> manager =
            Robolectric.buildService(Audio529363_PlaylistManager.class).create();
        // The looper the service's worker runs on, read from its private field once create() has
        // run.
        Looper worker = ReflectionHelpers.getField(manager.get(), "mServiceLooper");
        // Pausing keeps the worker from handling the first intent before the rest are queued, so a
        // CANCEL sent after a LOAD or EXPAND is already waiting when that job runs; the cancel
        // tests depend on this.
        shadowOf(worker).pause();
        for (int i = 0; i < intents.length; i++)
            manager.get().onStartCommand(intents[i], 0, i + 1);
        shadowOf(worker).idle();
        shadowOf(worker).unPause();
        // Local broadcasts are delivered through the main looper, so received stays empty until
        // this runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String broadcasts() {
        StringBuilder s = new StringBuilder();
        for (Intent i : received)
            s.append(i.getAction().substring(PM.length() + "broadcast.".length())).append(' ')
                .append(i.getStringExtra(EXTRA + "STATUS")).append(';');
        return s.toString();
    }

    private Playlist screenList() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.path = "Audio529363/playlist_969775_546104_529363";
        // Built from the same four resource arrays expand() names, so a list saved here and one
        // expanded by the manager come from the same tracks.
        return builder.fromResources(app, R.array.Audio529363_track_files, R.array.Audio529363_track_titles,
            R.array.Audio529363_track_descriptions, R.array.Audio529363_track_types).build();
    }

    /** Saves the list, then moves its timestamp by the given offset from now. */
    private void saveStamped(Playlist list, long offset) throws Exception {
        new Playlist.PlaylistLoader(list).save(app, FILE);
        // The "\\A" delimiter makes Scanner return the whole file as one token, so the JSON is
        // read back whole.
        JSONObject json = new JSONObject(new Scanner(app.openFileInput(FILE)).useDelimiter("\\A").next());
        // A negative offset makes the save look older than it is; a positive one stamps it in the
        // future.
        json.put("timestamp", System.currentTimeMillis() + offset);
        write(json.toString());
    }

    private void write(String text) throws Exception {
        // MODE_PRIVATE truncates any existing file, so the text fully replaces what was saved
        // before.
        try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    private Intent expand() {
        return action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio529363_track_files)
            .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio529363_track_titles)
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio529363_track_descriptions)
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio529363_track_types);
    }

    private Intent load(long maxAge) {
        return action("LOAD").putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    @Test public void loadsAFreshSavedPlaylist() throws Exception {
        Playlist saved = screenList();
        saved.setCurrentIndex(2);
        saveStamped(saved, -HOUR);
        // No MAX_AGE extra is given: with the default limit an hour-old file loads, while the next
        // test shows a 25-hour-old one is stale.
        run(action("LOAD").putExtra(EXTRA + "FILENAME", FILE));
        // A successful load carries no STATUS extra; the list's id comes in PLAYLIST_ID instead.
        assertEquals("PLAYLIST_LOADED null;", broadcasts());
        assertEquals(saved.id, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, Audio529363_PlaylistManager.readStatus(app));
        Playlist loaded = Audio529363_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.matches(saved));
        // The current index set before saving, 2, survives the save and load.
        assertEquals(2, loaded.getCurrentIndex());
    }

    @Test public void anOldPlaylistIsStale() throws Exception {
        saveStamped(screenList(), -25 * HOUR);
        run(action("LOAD").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals("PLAYLIST_NOT_LOADED STALE;", broadcasts());
        assertEquals(PlaylistStatus.STALE, Audio529363_PlaylistManager.readStatus(app));
    }

    @Test public void noSavedPlaylistIsNotFound() {
        run(action("LOAD").putExtra(EXTRA + "FILENAME", FILE));
        // Nothing was written, so the manager reports NOT_FOUND rather than an error.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND;", broadcasts());
    }

    @Test public void aDamagedFileIsAnError() throws Exception {
        // Truncated JSON: parsing fails, which the manager reports as ERROR_LOADING rather than
        // NOT_FOUND.
        write("{\"timestamp\": 1, \"items\": [");
        run(action("LOAD").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING;", broadcasts());
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio529363_PlaylistManager.readStatus(app));
    }

    /** Stale past the maximum age or stamped in the future; a maximum age of 0 skips the check. */
    @Test public void stalenessRule() throws Exception {
        saveStamped(screenList(), -23 * HOUR);
        // 23 hours old against a 24-hour limit: within the limit, so it loads.
        run(load(24 * HOUR));
        saveStamped(screenList(), HOUR);
        // Stamped one hour in the future: stale even though its age is below the limit.
        run(load(24 * HOUR));
        saveStamped(screenList(), -100 * HOUR);
        // 100 hours old, yet it loads, so the factory's intent applies no age check; each run
        // overwrites the same file and the broadcasts of all three runs accumulate.
        run(Audio529363_PlaylistManager.createLoadIntent(app, FILE));
        assertEquals("PLAYLIST_LOADED null;PLAYLIST_NOT_LOADED STALE;PLAYLIST_LOADED null;", broadcasts());
    }

    @Test public void expandsTheScreensArraysAndSaves() throws Exception {
        Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(app);
        seed.path = "Audio529363/playlist_969775_546104_529363";
        seed.author = "Mivorio";
        // The seed has only a path and an author; EXPAND fills it from the screen's arrays.
        Audio529363_PlaylistManager.setCurrentPlaylist(seed.build());
        // The service waits for this list's id, as a PLAY naming it makes it wait.
        AudioService service = ScreenTestSupport.bind(AudioService.class);
        ScreenTestSupport.media("Audio529363/low_tone.ogg", 1000);
        // The list's id is its path (as checked below), so this PLAY names the seed list and
        // leaves the service waiting for that list.
        app.startService(new Intent(service.getPlayAction(), null, app, AudioService.class)
            .putExtra("com.mivorio.dev546104.app969775.extra.PLAYLIST_ID", seed.path));
        ScreenTestSupport.idle();
        // SAVE_AFTER_EXPANDING adds a save after the expand, giving the second broadcast and the
        // SAVED status.
        run(expand().putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals("PLAYLIST_EXPANDED null;PLAYLIST_SAVED null;", broadcasts());
        Playlist expanded = Audio529363_PlaylistManager.getCurrentPlaylist();
        // The service takes up the very list object the manager expanded and starts playing it.
        assertSame(expanded, service.getPlaylist());
        assertTrue(service.isPlaying());
        assertEquals("Audio529363/playlist_969775_546104_529363", expanded.id);
        assertEquals("Mivorio", expanded.author);
        // Expanding keeps the seed's id and author and adds the five tracks, with their types read
        // from the type array.
        assertEquals(5, expanded.size());
        assertEquals(AudioItem.TrackType.ASSET, expanded.getItem(0).type);
        assertEquals(AudioItem.TrackType.REMOTE, expanded.getItem(3).type);
        assertTrue(expanded.getItem(4).type.isLive());
        assertEquals(PlaylistStatus.SAVED, Audio529363_PlaylistManager.readStatus(app));
    }

    @Test public void anExpandAfterACancelIsReportedOnce() {
        Audio529363_PlaylistManager.setCurrentPlaylist(screenList());
        // The CANCEL is queued before the EXPAND runs, so only one broadcast comes: an ERROR with
        // CANCELLED_EXPANDING and no PLAYLIST_EXPANDED.
        run(expand(), action("CANCEL"));
        assertEquals("ERROR CANCELLED_EXPANDING;", broadcasts());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio529363_PlaylistManager.readStatus(app));
    }

    @Test public void savesTheCurrentPlaylist() throws Exception {
        Playlist list = screenList();
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // A shuffled order is saved, so the match below also checks that shuffle state is written
        // to the file.
        list.shuffle();
        Audio529363_PlaylistManager.setCurrentPlaylist(list);
        run(action("SAVE").putExtra(EXTRA + "FILENAME", FILE));
        assertEquals("PLAYLIST_SAVED null;", broadcasts());
        assertEquals(PlaylistStatus.SAVED, Audio529363_PlaylistManager.readStatus(app));
        // A separate loader reads the file back, so the check does not depend on the manager's
        // in-memory list.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, FILE);
        assertTrue(loader.createPlaylist(app).matches(list));
    }

    @Test public void cancelDuringALoadDropsIt() throws Exception {
        saveStamped(screenList(), -HOUR);
        // The CANCEL is queued behind the LOAD, so the load is dropped and only the cancel error
        // is reported.
        run(action("LOAD").putExtra(EXTRA + "FILENAME", FILE), action("CANCEL"));
        assertEquals("ERROR CANCELLED_LOADING;", broadcasts());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio529363_PlaylistManager.readStatus(app));
    }
}
