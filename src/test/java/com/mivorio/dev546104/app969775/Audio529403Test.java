/*
 * Tests Audio529403's fourth row, a remote track at REMOTE, whose tags come from Robolectric's
 * metadata retriever shadow keyed by that address. One test reads the album and year, then checks
 * that sharing puts the link in the text. Another makes reading the tags fail and expects only the
 * title and description. The shared refresh check runs as well.
 */
package com.mivorio.dev546104.app969775;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

public class Audio529403Test extends PlaylistScreenTest {
    /**
     * Tags and failures are registered against this exact string, so it has to match the remote
     * item's address.
     */
    private static final String REMOTE = "http://localhost:8765/Audio529403/remote_beep.ogg";

    public Audio529403Test() {
        super(Audio529403.class, new String[] { "Audio529403/beep_low.ogg", "Audio529403/beep_mid.ogg", "Audio529403/beep_high.ogg" },
                "Low beep", "Middle beep", "High beep");
        rows = 4;
    }

    @Test public void aRemoteTrackShowsTheTagsReadFromItsUriAndSharesItsLink() throws Exception {
        Activity screen = open();
        // Registered after open() but before the menu choice, because the tags are read when track
        // info is chosen.
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Beeps");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        contextMenu(screen, 3, 6);
        assertEquals("Remote beep", trackInfo(R.id.title_text).getText().toString());
        assertEquals("Beeps", trackInfo(R.id.album_text).getText().toString());
        assertEquals("2024", trackInfo(R.id.year_text).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        // Context item 4 shares the row. The text is the title followed by the track's address.
        contextMenu(screen, 3, 4);
        assertEquals("Listening to Remote beep " + REMOTE, shared(screen));
    }

    @Test public void unreadableTagsShowTheTitleAndDescriptionOnly() throws Exception {
        Activity screen = open();
        // Setting REMOTE as the data source now throws IllegalArgumentException, so no tags can be
        // read.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(REMOTE), new IllegalArgumentException());
        contextMenu(screen, 3, 6);
        assertEquals("Remote beep", trackInfo(R.id.title_text).getText().toString());
        assertEquals("A beep fetched from the local server", trackInfo(R.id.description_text).getText().toString());
        // With no tags read, tag fields such as the year are hidden.
        assertEquals(View.GONE, trackInfo(R.id.year_text).getVisibility());
    }

    @Test public void refreshExpandsTheListWithASpinnerWhileItRuns() throws Exception {
        refreshShowsASpinnerWhileItRuns(open());
    }
}
