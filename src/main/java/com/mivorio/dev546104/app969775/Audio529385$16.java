package com.mivorio.dev546104.app969775;

final class Audio529385$16 implements StreamMetadataTask2.DownloadListener2 {
    final Audio529385 this$0;
    final AudioItem val$ai;

    Audio529385$16(Audio529385 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        val$ai = audioItem;
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -1 and -3 keep the returned HTML; other codes are ignored.
        if (errorCode == -1 || errorCode == -3) {
            this.this$0.lastBadHtml = html;
        }
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        this.this$0.onTrackInfoReady(val$ai, trackMetadata);
    }
}
