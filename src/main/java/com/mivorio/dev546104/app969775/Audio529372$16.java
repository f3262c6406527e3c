/*
 * Listens to a metadata download for one AudioItem. Metadata goes to the owner's showTrackInfo for
 * that item, error codes -1 and -3 store the returned HTML in owner.lastBadHtml, and other codes
 * are ignored.
 */
package com.mivorio.dev546104.app969775;

final class Audio529372$16
implements StreamMetadataTask2.DownloadListener2 {
    final Audio529372 owner;
    final AudioItem item;

    Audio529372$16(Audio529372 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        this.owner.showTrackInfo(this.item, trackMetadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        switch (errorCode) {
            case -1: 
            case -3: {
                this.owner.lastBadHtml = html;
                break;
            }
        }
    }
}
