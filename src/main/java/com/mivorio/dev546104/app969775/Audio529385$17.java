package com.mivorio.dev546104.app969775;

final class Audio529385$17 implements TrackInfoCallback {
    final Audio529385 this$0;
    final AudioItem val$ai;

    Audio529385$17(Audio529385 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        val$ai = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. A null trackInfo clears artist, album and
        // year to empty strings instead of leaving old values.
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.trackInfoTitle = val$ai.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = val$ai.description;
        this.this$0.updateTrackInfoViews();
        // The flag is set before prepareTrackInfoDialog and showDialog run.
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
