/*
 * Fills the owner's track info fields for one AudioItem, then swaps dialog 3 for dialog 2. The
 * title and description always come from the item. Artist, album and year come from the TrackInfo,
 * or are blank when it is null, and the shoutcast field is always cleared. resetTrackInfo runs
 * first, so every field shown is set fresh.
 */
package com.mivorio.dev546104.app969775;

final class Audio529385$17 implements TrackInfoCallback {
    final Audio529385 owner;
    final AudioItem item;

    Audio529385$17(Audio529385 owner, AudioItem audioItem) {
        this.owner = owner;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();
        this.owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = item.description;
        // The views are updated from the new fields before the dialog is prepared and shown.
        this.owner.updateTrackInfoViews();
        // The flag is set before prepareTrackInfoDialog and showDialog run.
        this.owner.showingTrackInfo = true;
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(2);
    }
}
