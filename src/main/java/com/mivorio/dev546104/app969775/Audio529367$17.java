/*
 * Handles fetched track info for one audio item. It dismisses dialog 3, resets and refills the
 * activity's track fields, including the year, refreshes the views and opens dialog 2. Title and
 * description always come from the audio item, and a null result leaves artist, album and year
 * empty.
 */
package com.mivorio.dev546104.app969775;

final class Audio529367$17 implements TrackInfoCallback {
    final Audio529367 activity;
    final AudioItem audioItem;

    Audio529367$17(Audio529367 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.trackInfoTitle = this.audioItem.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The shoutcast field is cleared on both branches.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        this.activity.updateTrackInfoViews();
        // The showing flag is set after the views are refreshed and before the dialog is prepared
        // and shown.
        this.activity.showingTrackInfo = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
