/*
 * Listener that passes fetched stream metadata for one item to the activity's track info display,
 * and keeps the HTML of some failed responses on the activity.
 */
package com.mivorio.dev546104.app969775;

final class Audio529380$16 implements StreamMetadataTask2.DownloadListener2 {
    final Audio529380 activity;
    final AudioItem item;

    @Override
    public final void onError(String html, int errorCode) {
        // Other error codes are dropped.
        if (errorCode == -3 || errorCode == -1) {
            this.activity.lastBadHtml = html;
        }
    }

    Audio529380$16(Audio529380 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        this.activity.showTrackInfo(this.item, trackMetadata);
    }
}
