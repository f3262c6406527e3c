/*
 * Listener for one metadata request about a given AudioItem. Metadata that arrives is passed with
 * that item to the owner's showTrackInfo. An error can store its message in the owner's
 * lastBadHtml field.
 */
package com.mivorio.dev546104.app969775;

final class Audio529403$16 implements StreamMetadataTask2.DownloadListener2 {
    final Audio529403 owner;
    final AudioItem item;
    
    Audio529403$16(final Audio529403 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onMetadata(final TrackMetadata trackMetadata) {
        this.owner.showTrackInfo(this.item, trackMetadata);
    }
    
    @Override
    public final void onError(final String message, final int code) {
        // Only codes -3 and -1 keep their message. Other codes leave lastBadHtml unchanged.
        if (code == -3 || code == -1) {
            this.owner.lastBadHtml = message;
        }
    }
}
