/*
 * Runs the shared PlaylistScreenTest checks on Audio529373. It also checks that a track whose file
 * cannot be opened still gets an info dialog built from its list entry.
 */
package com.mivorio.dev546104.app969775;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class Audio529373Test extends PlaylistScreenTest {
    public Audio529373Test() {
        super(Audio529373.class, new String[] { "Audio529373/low_hum.ogg", "Audio529373/saw_buzz.ogg", "Audio529373/high_ping.ogg" },
                "Low hum", "Saw buzz", "High ping");
    }

    // Here alone an asset that cannot be opened used to close the progress dialog and show nothing.
    @Test public void trackInfoOfAFileThatCannotBeOpenedShowsItsTitleAndDescription() throws Exception {
        Activity screen = open();
        row(screen, 0).performClick();
        ScreenTestSupport.idle();
        // The playing list's folder is pointed at "missing", so opening row 1's file fails.
        service.getPlaylist().folder = "missing";
        contextMenu(screen, 1, 6);
        Dialog info = ShadowDialog.getLatestDialog();
        // Both the title and the description come from the list entry. The artist view is hidden
        // because no tag was read.
        assertEquals("Saw buzz", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A sawtooth wave at 294 Hz", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }
}
