package com.mivorio.dev546104.app969775;

final class Audio529403$17 implements TrackInfoCallback {
    final Audio529403 owner;
    final AudioItem item;
    
    Audio529403$17(final Audio529403 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    /**
     * Dialog 3 is removed before dialog 2 is shown. With no trackInfo, artist, album and genre are
     * blanked so values from an earlier track do not show. Title and description always come from
     * the item, and the comment is always cleared.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Audio529403.access$5300(this.owner);
        this.owner.trackTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackArtist = trackInfo.artist;
            this.owner.trackAlbum = trackInfo.album;
            this.owner.trackGenre = trackInfo.genre;
        }
        else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackGenre = "";
        }
        this.owner.trackComment = "";
        this.owner.trackDescription = this.item.description;
        Audio529403.access$5100(this.owner);
        this.owner.showTrackInfo = true;
        Audio529403.access$5500(this.owner);
        this.owner.showDialog(2);
    }
}
