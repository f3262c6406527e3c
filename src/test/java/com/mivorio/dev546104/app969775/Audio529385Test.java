/*
 * Runs the shared PlaylistScreenTest checks on the Audio529385 screen, using its three bundled
 * chime tracks and their titles.
 */
package com.mivorio.dev546104.app969775;

public class Audio529385Test extends PlaylistScreenTest {
    public Audio529385Test() {
        super(Audio529385.class, new String[] { "Audio529385/chime_d.ogg", "Audio529385/chime_a.ogg", "Audio529385/chime_f.ogg" },
                "Chime D", "Chime A", "Chime F");
    }
}
