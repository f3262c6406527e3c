/*
 * Handles a track info result for one item: it closes dialog 3, refills the owner's track info
 * fields from the result and the item, then prepares and shows dialog 2.
 */
package com.mivorio.dev546104.app969775;

final class Audio529369$17
    implements TrackInfoCallback
{
    final Audio529369 owner;
    final AudioItem item;

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings;
        // the Shoutcast field is always cleared.
        if(trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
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

    Audio529369$17(final Audio529369 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
}
