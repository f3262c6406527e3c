package com.mivorio.dev546104.app969775;

/**
 * The controls of the track AudioService has loaded, as far as that track allows them (a live
 * stream cannot seek).
 */
public interface PlaybackController {
    enum Capability { SEEK_TO }

    boolean supports(Capability capability);

    void seekTo(int positionMs);
}
