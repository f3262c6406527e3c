package com.mivorio.dev546104.app969775;

final class Audio529367$18 implements Runnable {
    final Audio529367 activity;
    final AudioItem audioItem;

    Audio529367$18(Audio529367 audio529367, AudioItem audioItem) {
        this.activity = audio529367;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio529367.resetTrackInfo(this.activity);
        Audio529367.prepareTrackInfoDialog(this.activity);
        this.activity.trackInfoTitle = this.audioItem.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoGenre = "";
        this.activity.trackInfoComment = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        Audio529367.updateTrackInfoViews(this.activity);
        this.activity.trackInfoReady = true;
        this.activity.showDialog(2);
    }
}
