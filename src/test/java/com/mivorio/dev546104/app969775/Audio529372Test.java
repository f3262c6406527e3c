/*
 * Runs the shared PlaylistScreenTest checks on the Audio529372 screen, using its three bundled
 * chime and beep tracks with their titles.
 */
package com.mivorio.dev546104.app969775;

public class Audio529372Test extends PlaylistScreenTest {
    public Audio529372Test() {
        super(Audio529372.class, new String[] { "Audio529372/soft_chime.ogg", "Audio529372/bright_chime.ogg", "Audio529372/square_beep.ogg" },
                "Soft chime", "Bright chime", "Square beep");
    }
}
