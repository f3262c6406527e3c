/*
 * Callback that replaces dialog 3 with dialog 2 after filling the activity's track info fields
 * from the result and from the item's own title and description.
 */
package com.mivorio.dev546104.app969775;

final class Audio529380$17 implements TrackInfoCallback {
    final Audio529380 activity;
    final AudioItem item;

    Audio529380$17(Audio529380 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year so no values from an earlier track remain.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        // Called after the views are updated, so the dialog is prepared with this item's values.
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
