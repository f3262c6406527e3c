/*
 * Opens the track info dialog for one audio item without any fetched details. Only title and
 * description are filled, and every other field is blank.
 */
package com.mivorio.dev546104.app969775;

final class Audio529364$18 implements Runnable {
    final Audio529364 activity;
    final AudioItem audioItem;

    Audio529364$18(Audio529364 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio529364.resetTrackInfo(this.activity);
        // Here the dialog is prepared right after the reset, before the fields are filled. The
        // callback path prepares it only after the views are refreshed.
        Audio529364.prepareTrackInfoDialog(this.activity);
        this.activity.trackInfoTitle = this.audioItem.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoGenre = "";
        this.activity.trackInfoComment = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        Audio529364.updateTrackInfoViews(this.activity);
        this.activity.trackInfoReady = true;
        this.activity.showDialog(2);
    }
}
