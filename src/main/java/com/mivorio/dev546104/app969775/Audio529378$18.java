/*
 * Runnable that reaches the same end state as the track-info callback but without any fetched
 * info: artist, album, year and comment are blanked, title and description come from the item, and
 * dialog 2 opens.
 */
package com.mivorio.dev546104.app969775;

final class Audio529378$18 implements Runnable {
    final Audio529378 owner;
    final AudioItem item;

    Audio529378$18(Audio529378 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio529378.access$5300(owner);
        Audio529378.access$5500(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackComment = "";
        owner.trackDescription = item.description;
        Audio529378.access$5100(owner);
        // trackInfoReady is raised only after every track field is written, just before dialog 2
        // is shown.
        owner.trackInfoReady = true;
        owner.showDialog(2);
    }
}
