/*
 * Runs the shared PlaylistScreenTest checks on the Audio529367 screen, using its three bundled
 * tracks and their titles.
 */
package com.mivorio.dev546104.app969775;

public class Audio529367Test extends PlaylistScreenTest {
    public Audio529367Test() {
        super(Audio529367.class, new String[] { "Audio529367/morning.ogg", "Audio529367/noon.ogg", "Audio529367/evening.ogg" },
                "Morning", "Noon", "Evening");
    }
}
