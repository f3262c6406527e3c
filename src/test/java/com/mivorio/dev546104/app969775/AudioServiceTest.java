/*
 * Binds AudioService, or SoundboardService in one test, the way the screens do, and drives it with
 * started intents. Each test checks the service's state, the local broadcasts it sends and the
 * Robolectric media players it creates. After every send the main looper is idled, so state
 * changes and broadcasts are in place before the asserts. idle(ms) moves the clock forward to
 * reach track ends and retry waits.
 */
package com.mivorio.dev546104.app969775;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    static final String P = "com.mivorio.dev546104.app969775.";
    /**
     * The one source whose player never finishes preparing.
     */
    static final String BAD_URL = "http://localhost:8765/bad";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast received, in arrival order; last() reads the newest one of an action.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Player shadows in creation order, so players.size() counts how many players the service has
     * made.
     */
    final List<ShadowMediaPlayer> players = new ArrayList<>();
    Playlist list;
    AudioService service;

    @Before public void setUp() {
        // Every source is a 2 s track that prepares at once, except BAD_URL, which never prepares.
        ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource(BAD_URL))
            ? new ShadowMediaPlayer.MediaInfo(2000, -1) : new ShadowMediaPlayer.MediaInfo(2000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Asset sources are file descriptors; name them by offset (the default reads a private field).
        DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] { "STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR" })
            filter.addAction(P + "broadcast." + action);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Three bundled tones with the titles "Tone 0" to "Tone 2".
        list = tones("Audio529363/low_tone.ogg", "Audio529363/mid_tone.ogg", "Audio529363/high_tone.ogg");
        service = bind(AudioService.class);
        service.setPlaylist(list);
    }

    static Playlist tones(String... files) {
        // Titles are numbered by position, so tones(a, b) gives "Tone 0" and "Tone 1". tones()
        // with no files builds an empty playlist.
        String[] titles = new String[files.length];
        for (int i = 0; i < files.length; i++)
            titles[i] = "Tone " + i;
        // The two other per-track arrays are empty.
        return new Playlist.PlaylistBuilder("tones", "Tones").addTracks(files, titles, new String[0], new String[0]).build();
    }

    // As the screens do: bind with the START intent and take the service from the binder.
    <T extends AudioService> T bind(Class<T> type) {
        ScreenTestSupport.bind(type);
        final List<AudioService> bound = new ArrayList<>();
        app.bindService(new Intent(P + "audio.action.START", null, app, type).putExtra(P + "extra.PLAYER_TYPE", 0),
            new ServiceConnection() {
                @Override public void onServiceConnected(ComponentName name, IBinder binder) {
                    // The service instance is taken from the binder's serviceReference.
                    bound.add((AudioService)((ServiceBinder<?>)binder).serviceReference.get());
                }
                @Override public void onServiceDisconnected(ComponentName name) {
                }
            }, Context.BIND_AUTO_CREATE);
        // Idling runs the connection callback; bound.get(0) throws if it never connected.
        ScreenTestSupport.idle();
        return type.cast(bound.get(0));
    }

    void send(String action) {
        // Sent to the service's own class, so the same helpers reach SoundboardService once it is
        // bound.
        send(new Intent(action, null, app, service.getClass()));
    }

    void send(Intent intent) {
        app.startService(intent);
        // Idles after each start so the service's state and broadcasts are settled before the next
        // assert.
        ScreenTestSupport.idle();
    }

    void play(int index) {
        // Uses the service's own play action, with the player type 0 that bind also passes.
        send(new Intent(service.getPlayAction(), null, app, service.getClass())
            .putExtra(P + "extra.TRACK_INDEX", index).putExtra(P + "extra.PLAYER_TYPE", 0));
    }

    static void idle(long ms) {
        // Moves the main looper's clock forward by ms and runs every task due by then, for example
        // a track's end at 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    String last(String broadcast, String extra) {
        String value = null;
        // Keeps overwriting value, so the newest matching broadcast wins. A match without the
        // extra gives the text "null", while no match gives null.
        for (Intent intent : broadcasts)
            if ((P + "broadcast." + broadcast).equals(intent.getAction()))
                value = String.valueOf(intent.getExtras().get(P + "extra." + extra));
        return value;
    }

    @Test public void playsAnItemAndStepsToTheNextAndPrevious() {
        play(0);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Playing", last("STATE_CHANGED", "STATE"));
        assertEquals("Tone 0", last("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        assertTrue(players.get(0).isReallyPlaying());
        send(service.getNextAction());
        // Next moves from index 0 to 1, and previous goes back to item 0, playing throughout.
        assertEquals(1, list.getCurrentIndex());
        assertEquals("Tone 1", service.getNowPlayingText());
        assertTrue(service.isPlaying());
        send(service.getPrevAction());
        assertEquals(list.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }

    @Test public void pausesAndPlaysOnWhereItPaused() {
        play(0);
        // Half a second plays before the pause. Playing the same index again must resume from at
        // least 500 ms instead of restarting.
        idle(500);
        send(service.getPauseAction());
        assertEquals("Paused", last("STATE_CHANGED", "STATE"));
        play(0);
        assertTrue(service.isPlaying());
        assertTrue(service.getPosition() >= 500);
    }

    @Test public void stops() {
        play(0);
        send(service.getStopAction());
        assertEquals("Stopped", last("STATE_CHANGED", "STATE"));
        // After a stop the duration is -1 and the now-playing text is empty.
        assertEquals(-1, service.getDuration());
        assertEquals("", last("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
    }

    @Test public void seeks() {
        play(0);
        service.seekTo(1500);
        // The position broadcast is sent when the looper idles; its int extra reads back as
        // "1500".
        idle(0);
        assertEquals("1500", last("POSITION_CHANGED", "SEEK_POSITION"));
        assertTrue(service.getPosition() >= 1500);
    }

    @Test public void repeatOneReplaysTheTrack() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        play(1);
        // 2100 ms passes the 2000 ms end. ONE_TRACK keeps index 1 playing and makes a second
        // player for the replay.
        idle(2100);
        assertEquals(1, list.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals(2, players.size());
    }

    @Test public void repeatAllWrapsAndOffStopsAtTheEnd() {
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(2);
        // From the last index, ALL_TRACKS wraps to 0, while OFF stops at the end.
        idle(2100);
        assertEquals(0, list.getCurrentIndex());
        assertTrue(service.isPlaying());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        play(2);
        idle(2100);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }

    @Test public void shuffleStepsInTheShuffledOrder() {
        play(2);
        // Shuffles after index 2 is playing. Two next steps must visit 0 and 1 once each, in
        // whatever order the shuffle gives.
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        Set<Integer> visited = new HashSet<>();
        for (int i = 0; i < 2; i++) {
            send(service.getNextAction());
            visited.add(list.getCurrentIndex());
        }
        assertEquals(Set.of(0, 1), visited);
    }

    @Test public void autoplayIntentWaitsForItsPlaylist() throws PendingIntent.CanceledException {
        // With no playlist set, the autoplay has to ask for its playlist to be loaded first.
        service.setPlaylist(null);
        Intent load = new Intent(P + "Audio529363.PlaylistManager.action.LOAD").setClassName(app, P + "Audio529363_PlaylistManager");
        Intent autoplay = new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
            .putExtra(P + "extra.TRACK_INDEX", 1).putExtra(P + "extra.PLAYER_TYPE", 0)
            .putExtra(P + "extra.PLAYLIST_ID", "tones").putExtra(P + "extra.TITLE", "Tone 1")
            .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        // As AudioCacheService fires it; the manager's load is only looked at, not run.
        PendingIntent.getService(app, 2, autoplay, 0).send();
        // The pending intent's start waits in the app's queue and is handed to onStartCommand by
        // hand. The TITLE extra sets the now-playing text before any playlist exists.
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        assertEquals("Tone 1", service.getNowPlayingText());
        // The next queued start is the manager's LOAD, showing the service fired
        // PLAYLIST_LOAD_INTENT and stayed stopped while it waits.
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        assertTrue(service.isStopped());
        AudioService.onPlaylistLoaded(list);
        // Once the playlist is delivered, idling lets the service take it and play the waiting
        // index 1.
        idle(0);
        assertEquals(list, service.getPlaylist());
        assertEquals(1, list.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test public void soundboardActionsWork() {
        // Rebinding replaces the field, so send(String) now targets SoundboardService.
        service = bind(SoundboardService.class);
        service.setPlaylist(list);
        String sb = P + "soundboard.action.";
        send(new Intent(sb + "PLAY", null, app, SoundboardService.class).putExtra(P + "extra.TRACK_INDEX", 0));
        assertTrue(service.isPlaying());
        send(sb + "PAUSE");
        assertTrue(service.isPaused());
        send(sb + "PLAY_IF_PAUSED");
        assertTrue(service.isPlaying());
        send(sb + "PAUSE_IF_PLAYING");
        assertTrue(service.isPaused());
        send(sb + "PLAY");
        assertTrue(service.isPlaying());
        send(sb + "SKIP");
        // SKIP moves on to index 1 and REWIND returns to index 0.
        assertEquals(1, list.getCurrentIndex());
        send(sb + "REWIND");
        assertEquals(0, list.getCurrentIndex());
        // A sound played by URL has no list item: PLAY_IF_PAUSED and PLAY go on with it.
        service.setPlaylist(null);
        send(new Intent(sb + "URL", null, app, SoundboardService.class).putExtra(P + "extra.FROM_URI", "http://localhost:8765/tone.ogg"));
        assertTrue(service.isPlaying() && service.isStreaming());
        // Player count after loading the URL. The PLAY below must not add one, so it carries on
        // with the same stream.
        int loaded = players.size();
        send(sb + "PAUSE");
        send(sb + "PLAY_IF_PAUSED");
        assertTrue(service.isPlaying());
        send(sb + "PLAY");
        assertEquals(loaded, players.size());
        // No step of the URL sequence may broadcast an error.
        assertNull(last("ERROR", "ERROR_MESSAGE"));
        send(sb + "STOP");
        assertTrue(service.isStopped());
    }

    @Test public void errorsAreBroadcast() {
        // A missing file
        service.setPlaylist(tones("Audio529363/missing.ogg"));
        // A file that is not bundled fails with a message naming its title and leaves the service
        // stopped.
        play(0);
        assertEquals("Unable to play Tone 0", last("ERROR", "ERROR_MESSAGE"));
        assertTrue(service.isStopped());
        // An empty playlist, a bad index
        service.setPlaylist(tones());
        // Index 0 of an empty playlist and index 3 of a three-track list each give their own
        // message.
        play(0);
        assertEquals("The playlist is empty", last("ERROR", "ERROR_MESSAGE"));
        service.setPlaylist(list);
        play(3);
        assertEquals("Could not get the selected track", last("ERROR", "ERROR_MESSAGE"));
    }

    @Test public void failedPrepareIsRetriedThenBroadcast() {
        service.setPlaylist(tones(BAD_URL));
        play(0);
        // Each round, before any error is broadcast the state is still Preparing. The newest
        // player then reports an error, and 1000 ms of idling covers the wait before the next
        // attempt.
        for (int i = 0; i < 3; i++) {
            assertNull(last("ERROR", "ERROR_MESSAGE"));
            assertEquals(AudioService.PlaybackState.Preparing, service.getState());
            players.get(players.size() - 1).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            idle(1000);
        }
        // After three failed attempts the error is broadcast and the service stops.
        assertEquals("Unable to play Tone 0", last("ERROR", "ERROR_MESSAGE"));
        assertTrue(service.isStopped());
        // One player was made for each attempt.
        assertEquals(3, players.size());
    }
}
