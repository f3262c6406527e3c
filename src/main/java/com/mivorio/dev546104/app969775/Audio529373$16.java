/*
 * Download listener tied to one AudioItem: it passes metadata to the owner's showTrackInfo and,
 * for error codes -3 or -1, stores the returned HTML in the owner's lastBadHtml.
 */
package com.mivorio.dev546104.app969775;

final class Audio529373$16 implements StreamMetadataTask2.DownloadListener2 {
    final Audio529373 owner;
    final AudioItem audioItem;
    
    Audio529373$16(final Audio529373 owner, final AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onMetadata(final TrackMetadata trackMetadata) {
        this.owner.showTrackInfo(this.audioItem, trackMetadata);
    }
    
    @Override
    public final void onError(final String html, final int errorCode) {
        // Any other error code is ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.owner.lastBadHtml = html;
        }
    }
}
