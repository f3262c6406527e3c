/*
 * A listener bound to one AudioItem: it forwards metadata to the owner's onTrackInfoReady for that
 * item, and on error codes -1 or -3 it keeps the HTML in lastBadHtml; it ignores other codes.
 */
package com.mivorio.dev546104.app969775;

final class Audio529385$16 implements StreamMetadataTask2.DownloadListener2 {
    final Audio529385 owner;
    final AudioItem item;

    Audio529385$16(Audio529385 owner, AudioItem audioItem) {
        this.owner = owner;
        item = audioItem;
    }

    @Override
    public final void onError(String html, int errorCode) {
        if (errorCode == -1 || errorCode == -3) {
            this.owner.lastBadHtml = html;
        }
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        this.owner.onTrackInfoReady(item, trackMetadata);
    }
}
