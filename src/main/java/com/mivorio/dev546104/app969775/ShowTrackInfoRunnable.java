/*
 * Shows dialog 2 with only the item's title and description. Artist, album, year and the Shoutcast
 * field are blank, and dialog 3 is removed first.
 */
package com.mivorio.dev546104.app969775;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio529400 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio529400 a, AudioItem i) {
        owner = a;
        item = i;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
