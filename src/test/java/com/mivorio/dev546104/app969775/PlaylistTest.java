/*
 * Checks the list rules the screens rest on, with no screen involved: stepping forward and back
 * under each repeat mode, shuffle keeping the current track, and how a track's type is chosen from
 * a type name and a path. tracks() builds n tracks whose file, title and description are all the
 * path, with an empty types array. steps() walks a three-track list and records each index reached
 * as one digit.
 */
package com.mivorio.dev546104.app969775;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

/** The rules the screens rest on: stepping under each repeat mode, shuffle, track types. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static Playlist tracks(int n, Playlist.RepeatMode repeatMode) {
        String[] files = new String[n];
        for (int i = 0; i < n; i++)
            files[i] = "Audio529363/tone" + i + ".ogg";
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "title");
        builder.repeatMode = repeatMode;
        // The same array serves as files, titles and descriptions.
        return builder.addTracks(files, files, files, new String[0]).build();
    }

    /** Steps from index start, by advance (+) or previous (-), and gives each index reached. */
    private static String steps(Playlist.RepeatMode mode, int start, String moves) {
        Playlist list = tracks(3, mode);
        list.setCurrentIndex(start);
        StringBuilder s = new StringBuilder();
        for (char c : moves.toCharArray()) {
            if (c == '+')
                list.advance(Playlist.AdvanceReason.MANUAL);
            else
                list.previous();
            // One digit per move, so "1222" means indexes 1, 2, 2, 2.
            s.append(list.getCurrentIndex());
        }
        return s.toString();
    }

    @Test public void advanceAndPreviousUnderEachRepeatMode() {
        // OFF and ONE_TRACK stop at the ends on manual steps: from 0, the moves reach 1, then 2,
        // and stay there.
        assertEquals("1222", steps(Playlist.RepeatMode.OFF, 0, "++++"));
        assertEquals("1000", steps(Playlist.RepeatMode.OFF, 2, "----"));
        assertEquals("1222", steps(Playlist.RepeatMode.ONE_TRACK, 0, "++++"));
        assertEquals("1000", steps(Playlist.RepeatMode.ONE_TRACK, 2, "----"));
        // ALL_TRACKS wraps around: forward 0→1→2→0→1, backward 0→2→1→0→2.
        assertEquals("1201", steps(Playlist.RepeatMode.ALL_TRACKS, 0, "++++"));
        assertEquals("2102", steps(Playlist.RepeatMode.ALL_TRACKS, 0, "----"));
        // Index -1 means no current track: advance goes to 0, and so does previous under
        // ALL_TRACKS.
        assertEquals("01", steps(Playlist.RepeatMode.OFF, -1, "++"));
        assertEquals("0", steps(Playlist.RepeatMode.ALL_TRACKS, -1, "-"));
    }

    @Test public void shuffleKeepsTheCurrentItemAndPlaysEveryOtherOnce() {
        Playlist list = tracks(8, Playlist.RepeatMode.OFF);
        list.setCurrentIndex(5);
        AudioItem current = list.getCurrentItem();
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        // Shuffling keeps both the current index and the item at it.
        assertEquals(5, list.getCurrentIndex());
        assertEquals(current, list.getItem(5));
        Set<Integer> played = new HashSet<>();
        for (int i = 0; i < 10; i++) {
            list.advance(Playlist.AdvanceReason.MANUAL);
            played.add(list.getCurrentIndex());
        }
        // Ten advances over eight tracks reach each of the seven other indexes and never come back
        // to 5.
        assertEquals(7, played.size());
        assertFalse(played.contains(5));
    }

    @Test public void trackTypeOfAFileName() {
        // A type name is matched ignoring case, and it wins over the path's form, so an http file
        // named ASSET stays an asset.
        assertEquals(AudioItem.TrackType.STREAM, AudioItem.TrackType.parse("Stream", "http://localhost:8765/stream"));
        assertEquals(AudioItem.TrackType.ASSET, AudioItem.TrackType.parse("ASSET", "http://localhost:8765/a.ogg"));
        // An empty or unknown type name falls back to the path: a URL gives REMOTE, a relative
        // asset path gives ASSET.
        assertEquals(AudioItem.TrackType.REMOTE, AudioItem.TrackType.parse("", "https://localhost:8765/a.ogg"));
        assertEquals(AudioItem.TrackType.REMOTE, AudioItem.TrackType.parse("podcast", "http://localhost:8765/a.ogg"));
        assertEquals(AudioItem.TrackType.ASSET, AudioItem.TrackType.parse("", "Audio529363/low_tone.ogg"));
    }
}
