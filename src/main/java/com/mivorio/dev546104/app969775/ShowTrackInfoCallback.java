/*
 * Fills the owner's track-info fields from the item and the fetched TrackInfo, then closes dialog
 * 3 and shows dialog 2.
 */
package com.mivorio.dev546104.app969775;

final class ShowTrackInfoCallback implements TrackInfoCallback {
    final Audio529400 owner;
    final AudioItem item;

    ShowTrackInfoCallback(Audio529400 a, AudioItem i) {
        owner = a;
        item = i;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null TrackInfo still shows the dialog, with artist, album and year left blank.
        if(ti != null) {
            owner.trackInfoArtist = ti.artist;
            owner.trackInfoAlbum = ti.album;
            owner.trackInfoYear = ti.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
