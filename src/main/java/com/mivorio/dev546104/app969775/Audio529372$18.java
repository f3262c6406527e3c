/*
 * Opens dialog 2 in place of dialog 3 for one AudioItem, showing only its title and description
 * and leaving the artist, album, year and shoutcast fields empty.
 */
package com.mivorio.dev546104.app969775;

final class Audio529372$18
implements Runnable {
    final Audio529372 owner;
    final AudioItem item;

    Audio529372$18(Audio529372 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();
        // Unlike the TrackInfoCallback in Audio529372$17, this calls prepareTrackInfoDialog before
        // the fields are filled.
        this.owner.prepareTrackInfoDialog();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
