/*
 * Shows dialog 2 for one item with only its title and description, after closing dialog 3 and
 * setting artist, album, year and Shoutcast to empty strings.
 */
package com.mivorio.dev546104.app969775;

final class Audio529369$18
    implements Runnable
{
    final Audio529369 owner;
    final AudioItem item;

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        // The dialog is prepared here before the fields are set, the reverse of the order in the
        // track info callback.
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

    Audio529369$18(final Audio529369 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
}
