package com.mivorio.dev546104.app969775;

/**
 * Fallback that shows dialog 2 with only the item's title and URL.
 */
final class Audio529380$18 implements Runnable {
    final Audio529380 activity;
    final AudioItem item;

    Audio529380$18(Audio529380 audio529380, AudioItem audioItem) {
        this.activity = audio529380;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio529380.finishTrackInfoRequest(this.activity);
        // Unlike the lookup callback, the dialog is prepared before the fields are filled and the
        // ready flag is set.
        Audio529380.prepareTrackInfoDialog(this.activity);
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoDescription = "";
        this.activity.infoComment = "";
        this.activity.infoUrl = this.item.url;
        Audio529380.applyTrackInfo(this.activity);
        this.activity.trackInfoReady = true;
        this.activity.showDialog(2);
    }
}
