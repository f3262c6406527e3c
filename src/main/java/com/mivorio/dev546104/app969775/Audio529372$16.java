package com.mivorio.dev546104.app969775;

final class Audio529372$16
implements StreamMetadataTask2.DownloadListener2 {
    final Audio529372 owner;
    final AudioItem item;

    Audio529372$16(Audio529372 audio529372, AudioItem audioItem) {
        this.owner = audio529372;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        // Passes the downloaded metadata for this item back to the owning activity.
        this.owner.showTrackInfo(this.item, trackMetadata);
    }

    @Override
    public final void onError(String string, int n) {
        // Only codes -1 and -3 keep the returned string in lastBadHtml. All other codes are
        // ignored.
        switch (n) {
            case -1: 
            case -3: {
                this.owner.lastBadHtml = string;
                break;
            }
        }
    }
}
