/*
 * Passes metadata fetched for one item to the owner's showTrackInfo, and on some error codes
 * stores the rejected HTML on the owner.
 */
package com.mivorio.dev546104.app969775;

final class Audio529369$16
    implements StreamMetadataTask2.DownloadListener2
{
    final Audio529369 owner;
    final AudioItem item;

    @Override
    public final void onMetadata(final TrackMetadata result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(final String badHtml, final int what) {
        // Only codes -3 and -1 keep the HTML; any other code is ignored.
        if(what == -3 || what == -1) 
            owner.lastBadHtml = badHtml;
    }

    Audio529369$16(final Audio529369 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
}
