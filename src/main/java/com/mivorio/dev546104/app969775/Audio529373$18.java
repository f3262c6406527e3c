/*
 * Runnable that shows dialog 2 with only the item's title and description; it removes dialog 3
 * first and blanks artist, album, year and the shoutcast field.
 */
package com.mivorio.dev546104.app969775;

final class Audio529373$18 implements Runnable {
    final Audio529373 owner;
    final AudioItem audioItem;
    
    Audio529373$18(final Audio529373 owner, final AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();
        // Unlike the TrackInfoCallback path, prepareTrackInfoDialog runs here before the fields
        // are filled.
        this.owner.prepareTrackInfoDialog();
        this.owner.trackInfoTitle = this.audioItem.title;
        this.owner.trackInfoAlbum = this.owner.trackInfoArtist = (this.owner.trackInfoYear = (this.owner.trackInfoShoutcast = ""));
        this.owner.trackInfoDescription = this.audioItem.description;
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
