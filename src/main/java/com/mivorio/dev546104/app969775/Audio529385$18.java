package com.mivorio.dev546104.app969775;

final class Audio529385$18 implements Runnable {
    final Audio529385 owner;
    final AudioItem item;

    Audio529385$18(Audio529385 owner, AudioItem audioItem) {
        this.owner = owner;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Takes the same steps as the track info callback with no track info, except
        // prepareTrackInfoDialog runs before the fields are set.
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();
        this.owner.prepareTrackInfoDialog();
        this.owner.trackInfoTitle = item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = item.description;
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
