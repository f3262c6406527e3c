package com.mivorio.dev546104.app969775;

final class Audio529372$18
implements Runnable {
    final Audio529372 owner;
    final AudioItem item;

    Audio529372$18(Audio529372 audio529372, AudioItem audioItem) {
        this.owner = audio529372;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Fallback when no track info is available. Only the item's own title and description are
        // shown, and the other fields are blanked.
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();
        this.owner.prepareTrackInfoDialog();
        this.owner.trackInfoTitle = this.item.title;
        Audio529372 audio529372 = this.owner;
        String string = "";
        audio529372.trackInfoArtist = string;
        audio529372.trackInfoAlbum = string;
        audio529372.trackInfoYear = string;
        audio529372.trackInfoShoutcast = string;
        audio529372.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoViews();
        // The flag is set before showDialog, as in the path that has track info.
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
