/*
 * Passes metadata for the item to owner.showTrackInfo. On an error, it keeps the HTML in
 * owner.lastBadHtml only for codes -3 and -1 and ignores all other codes.
 */
package com.mivorio.dev546104.app969775;

import com.mivorio.dev546104.app969775.StreamMetadataTask2.DownloadListener2;

final class TrackMetadataListener implements DownloadListener2 {
    final Audio529400 owner;
    final AudioItem item;

    TrackMetadataListener(Audio529400 a, AudioItem i) {
        owner = a;
        item = i;
    }

    @Override
    public final void onMetadata(TrackMetadata tm) {
        owner.showTrackInfo(item, tm);
    }

    @Override
    public final void onError(String html, int code) {
        if(code == -3 || code == -1) {
            owner.lastBadHtml = html;
        }
    }
}
