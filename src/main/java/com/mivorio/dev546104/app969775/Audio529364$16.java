/*
 * Passes the outcome of a stream metadata download for one audio item back to its activity.
 * Downloaded metadata is applied to that item, and the returned HTML is stored on the activity for
 * two error codes.
 */
package com.mivorio.dev546104.app969775;

final class Audio529364$16 implements StreamMetadataTask2.DownloadListener2 {
    final Audio529364 activity;
    final AudioItem audioItem;

    Audio529364$16(Audio529364 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadataDownloaded(TrackMetadata trackMetadata) {
        Audio529364.applyTrackMetadata(this.activity, this.audioItem, trackMetadata);
    }

    @Override
    public final void onDownloadError(String html, int errorCode) {
        // Only codes -3 and -1 record the HTML. Any other code is ignored and leaves lastBadHtml
        // as it was.
        if (errorCode == -3 || errorCode == -1) {
            this.activity.lastBadHtml = html;
        }
    }
}
