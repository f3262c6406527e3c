/*
 * Callback that runs when track info arrives: it closes dialog 3, fills the owner's track fields
 * from the AudioItem and the info, marks them ready and shows dialog 2.
 */
package com.mivorio.dev546104.app969775;

final class Audio529378$17 implements TrackInfoCallback {
    final Audio529378 owner;
    final AudioItem item;

    Audio529378$17(Audio529378 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio529378.access$5300(owner);
        owner.trackTitle = item.title;
        // A null result still opens dialog 2, with artist, album and year set to empty strings
        // rather than left over from an earlier track.
        if (trackInfo != null) {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackYear = trackInfo.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackComment = "";
        owner.trackDescription = item.description;
        Audio529378.access$5100(owner);
        owner.trackInfoReady = true;
        Audio529378.access$5500(owner);
        owner.showDialog(2);
    }
}
