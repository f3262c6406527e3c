/*
 * Runnable that shows dialog 2 for an item with no fetched details. It removes dialog 3, then
 * resets and prepares the track-info dialog. It takes the title and description from the item,
 * blanks artist, album, year and shoutcast text, and refreshes the views.
 */
package com.mivorio.dev546104.app969775;

final class Audio529403$18 implements Runnable {
    final Audio529403 owner;
    final AudioItem item;
    
    Audio529403$18(final Audio529403 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();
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
