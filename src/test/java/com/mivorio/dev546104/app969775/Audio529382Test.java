/*
 * Runs the shared PlaylistScreenTest checks on the Audio529382 screen, using its three bundled
 * bell tracks and their titles.
 */
package com.mivorio.dev546104.app969775;

public class Audio529382Test extends PlaylistScreenTest {
    public Audio529382Test() {
        super(Audio529382.class, new String[] { "Audio529382/bell_g.ogg", "Audio529382/bell_c.ogg", "Audio529382/bell_e.ogg" },
                "Bell G", "Bell C", "Bell E");
    }
}
