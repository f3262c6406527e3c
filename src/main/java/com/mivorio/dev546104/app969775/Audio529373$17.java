/*
 * Callback that fills the owner's track-info fields from the item and the lookup result, then
 * removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev546104.app969775;

final class Audio529373$17 implements TrackInfoCallback {
    final Audio529373 owner;
    final AudioItem audioItem;
    
    Audio529373$17(final Audio529373 owner, final AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();
        this.owner.trackInfoTitle = this.audioItem.title;
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else {
            // A null result leaves artist, album and year as empty strings.
            this.owner.trackInfoAlbum = this.owner.trackInfoArtist = (this.owner.trackInfoYear = "");
        }
        // The shoutcast field is always blank on this path, whatever the lookup returned.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.audioItem.description;
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        // The dialog is prepared only after the fields and showingTrackInfo are set, just before
        // it is shown.
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(2);
    }
}
