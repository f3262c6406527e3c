package com.mivorio.dev546104.app969775;

public class Audio529423Test extends PlaylistScreenTest {
    public Audio529423Test() {
        super(Audio529423.class, new String[] { "Audio529423/drone_low.ogg", "Audio529423/drone_mid.ogg", "Audio529423/drone_high.ogg" },
                "Low drone", "Middle drone", "High drone");
    }
}
