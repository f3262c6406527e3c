/*
 * Runs the shared PlaylistScreenTest checks on Audio529369 and adds one more: while another
 * playlist is playing, Next and Prev only move the highlighted row.
 */
package com.mivorio.dev546104.app969775;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;

public class Audio529369Test extends PlaylistScreenTest {
    public Audio529369Test() {
        super(Audio529369.class, new String[] { "Audio529369/rising.ogg", "Audio529369/falling.ogg", "Audio529369/wave.ogg" },
                "Rising", "Falling", "Wave");
    }

    /**
     * Trace: Next moves the row marker from row 0 to row 1, and Prev moves it back. No intent is
     * delivered, and the service keeps the other playlist.
     */
    @Test public void whileAnotherListPlaysNextAndPreviousMoveOnlyTheSelection() throws Exception {
        Activity screen = open();
        // A one-track list built from this screen's third asset under another id, so the screen's
        // own list is not the one playing.
        Playlist other = new Playlist.PlaylistBuilder("other", "Other").addTracks(new String[] { tracks[2] }, new String[] { "Other" }, new String[0], new String[0]).build();
        service.setPlaylist(other);
        ScreenTestSupport.delivered.clear();
        click(screen, R.id.next);
        assertEquals(View.VISIBLE, row(screen, 1).findViewById(R.id.row_current).getVisibility());
        click(screen, R.id.prev);
        assertEquals(View.VISIBLE, row(screen, 0).findViewById(R.id.row_current).getVisibility());
        assertTrue(ScreenTestSupport.delivered.isEmpty());
        assertEquals(other, service.getPlaylist());
    }
}
