/*
 * Runs the shared PlaylistScreenTest checks on Audio529388. It also checks that its track info
 * dialog shows a track's own title tag when the file has one.
 */
package com.mivorio.dev546104.app969775;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.view.View;

import org.junit.Test;

public class Audio529388Test extends PlaylistScreenTest {
    public Audio529388Test() {
        super(Audio529388.class, new String[] { "Audio529388/pipe_f.ogg", "Audio529388/pipe_a.ogg", "Audio529388/pipe_d.ogg" },
                "Pipe F", "Pipe A", "Pipe D");
    }

    // This screen's tag result shows the track's own title tag when it has one.
    @Test public void trackInfoPrefersTheTitleTag() throws Exception {
        Activity screen = open();
        // The file's title tag, "Organ pipe", replaces the list title "Pipe F". The year tag is
        // shown as given, and the artist view is hidden because no artist tag exists.
        tag(screen, tracks[0], MediaMetadataRetriever.METADATA_KEY_TITLE, "Organ pipe");
        tag(screen, tracks[0], MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        contextMenu(screen, 0, 6);
        assertEquals("Organ pipe", trackInfo(R.id.title_text).getText().toString());
        assertEquals("1999", trackInfo(R.id.year_text).getText().toString());
        assertEquals(View.GONE, trackInfo(R.id.artist_text).getVisibility());
    }
}
