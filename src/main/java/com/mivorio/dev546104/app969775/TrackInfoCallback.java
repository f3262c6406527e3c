package com.mivorio.dev546104.app969775;

/**
 * Receives the tags of one media file on the UI thread, or null when none could be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
