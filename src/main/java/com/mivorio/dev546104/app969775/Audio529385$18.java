package com.mivorio.dev546104.app969775;

final class Audio529385$18 implements Runnable {
    final Audio529385 this$0;
    final AudioItem val$ai;

    Audio529385$18(Audio529385 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        val$ai = audioItem;
    }

    @Override
    public final void run() {
        // Takes the same steps as the track info callback with no track info, except
        // prepareTrackInfoDialog runs before the fields are set.
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = val$ai.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = val$ai.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
