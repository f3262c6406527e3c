/*
 * Opens the track info dialog for one audio item without any fetched details. Only title and
 * description are filled, and every other field is blank.
 */
package com.mivorio.dev546104.app969775;

final class Audio529367$18 implements Runnable {
    final Audio529367 activity;
    final AudioItem audioItem;

    Audio529367$18(Audio529367 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        // Here the dialog is prepared right after the reset, before the fields are filled. The
        // callback path prepares it only after the views are refreshed.
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.audioItem.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
