/*
 * Passes the outcome of a stream metadata download for one audio item back to its activity.
 * Metadata is shown through showTrackInfo, and the returned HTML is kept on the activity for two
 * error codes.
 */
package com.mivorio.dev546104.app969775;

final class Audio529367$16 implements StreamMetadataTask2.DownloadListener2 {
    final Audio529367 activity;
    final AudioItem audioItem;

    Audio529367$16(Audio529367 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        this.activity.showTrackInfo(this.audioItem, trackMetadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only codes -3 and -1 record the HTML. Other codes leave lastBadHtml unchanged.
        if (errorCode == -3 || errorCode == -1) {
            this.activity.lastBadHtml = html;
        }
    }
}
