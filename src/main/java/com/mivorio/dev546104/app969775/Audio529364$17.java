/*
 * Handles fetched track info for one audio item. It dismisses dialog 3, resets and refills the
 * activity's static-helper track fields, refreshes the views and opens dialog 2. Title and
 * description always come from the audio item, and a null result leaves artist, album and genre
 * empty.
 */
package com.mivorio.dev546104.app969775;

final class Audio529364$17 implements TrackInfoCallback {
    final Audio529364 activity;
    final AudioItem audioItem;

    Audio529364$17(Audio529364 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio529364.resetTrackInfo(this.activity);
        this.activity.trackInfoTitle = this.audioItem.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoGenre = trackInfo.genre;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoGenre = "";
        }
        // The comment field is cleared on both branches, so nothing from the fetched info reaches
        // it.
        this.activity.trackInfoComment = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        Audio529364.updateTrackInfoViews(this.activity);
        // The ready flag is set after the views are refreshed and before the dialog is prepared
        // and shown.
        this.activity.trackInfoReady = true;
        Audio529364.prepareTrackInfoDialog(this.activity);
        this.activity.showDialog(2);
    }
}
