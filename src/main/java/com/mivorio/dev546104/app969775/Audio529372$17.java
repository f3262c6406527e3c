/*
 * Turns track info for one AudioItem into the owner's track-info dialog. It removes dialog 3,
 * resets the fields, fills the title and description from the item and the artist, album and year
 * from the result, then shows dialog 2.
 */
package com.mivorio.dev546104.app969775;

final class Audio529372$17
implements TrackInfoCallback {
    final Audio529372 owner;
    final AudioItem item;

    Audio529372$17(Audio529372 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        // A null result leaves the artist, album and year empty, so the dialog still opens with
        // the item's title and description.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(2);
    }
}
