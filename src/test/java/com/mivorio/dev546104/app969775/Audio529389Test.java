/*
 * Runs the shared playlist-screen checks of PlaylistScreenTest against Audio529389 with three
 * bundled flute tracks, and adds one check of the track info dialog.
 */
package com.mivorio.dev546104.app969775;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.view.View;

import org.junit.Test;

public class Audio529389Test extends PlaylistScreenTest {
    public Audio529389Test() {
        // The three asset paths pair by position with the three titles that follow, so the first
        // asset is shown as "Flute G".
        super(Audio529389.class, new String[] { "Audio529389/flute_g.ogg", "Audio529389/flute_b.ogg", "Audio529389/flute_d.ogg" },
                "Flute G", "Flute B", "Flute D");
    }

    // This screen's tag result keeps the track's own title and shows the tags it read.
    @Test public void trackInfoShowsTheTagsUnderTheTrackTitle() throws Exception {
        Activity screen = open();
        tag(screen, tracks[0], MediaMetadataRetriever.METADATA_KEY_TITLE, "Tin flute");
        tag(screen, tracks[0], MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        // Context item 6 on the first row opens track info. The title stays "Flute G" even though
        // the title tag was set to "Tin flute".
        contextMenu(screen, 0, 6);
        assertEquals("Flute G", trackInfo(R.id.title_text).getText().toString());
        assertEquals("Sox", trackInfo(R.id.artist_text).getText().toString());
        // A bundled asset gets no status text.
        assertEquals(View.GONE, trackInfo(R.id.shoutcast_text).getVisibility());
    }
}
