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
        Audio529403.access$5300(this.owner);
        Audio529403.access$5500(this.owner);
        this.owner.trackTitle = this.item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackGenre = "";
        this.owner.trackComment = "";
        this.owner.trackDescription = this.item.description;
        Audio529403.access$5100(this.owner);
        this.owner.showTrackInfo = true;
        this.owner.showDialog(2);
    }
}
