package com.mivorio.dev546104.app969775;

/**
 * Fills the info fields from a track info lookup and shows dialog 2.
 */
final class Audio529380$17 implements TrackInfoCallback {
    final Audio529380 activity;
    final AudioItem item;

    Audio529380$17(Audio529380 audio529380, AudioItem audioItem) {
        this.activity = audio529380;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and the request finished before the results are shown.
        this.activity.removeDialog(3);
        Audio529380.finishTrackInfoRequest(this.activity);
        this.activity.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoDescription = trackInfo.description;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoDescription = "";
        }
        this.activity.infoComment = "";
        this.activity.infoUrl = this.item.url;
        Audio529380.applyTrackInfo(this.activity);
        // The ready flag is set before the dialog is prepared and shown.
        this.activity.trackInfoReady = true;
        Audio529380.prepareTrackInfoDialog(this.activity);
        this.activity.showDialog(2);
    }
}
