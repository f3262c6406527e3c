/*
 * Bound to one activity and item; run clears the previous track info, fills only the fields the
 * item itself supplies, and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev546104.app969775;

/**
 * Fallback that shows dialog 2 with only the item's title and description.
 */
final class Audio529380$18 implements Runnable {
    final Audio529380 activity;
    final AudioItem item;

    Audio529380$18(Audio529380 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.prepareTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
