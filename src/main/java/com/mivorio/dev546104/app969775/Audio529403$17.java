package com.mivorio.dev546104.app969775;

final class Audio529403$17 implements TrackInfoCallback {
    final Audio529403 owner;
    final AudioItem item;
    
    Audio529403$17(final Audio529403 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    /**
     * Dialog 3 is removed before dialog 2 is shown. With no trackInfo, artist, album and year are
     * blanked so values from an earlier track do not show. Title and description always come from
     * the item, and the shoutcast text is always cleared.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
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
