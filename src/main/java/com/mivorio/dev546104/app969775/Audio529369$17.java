package com.mivorio.dev546104.app969775;

final class Audio529369$17
    implements TrackInfoCallback
{
    final Audio529369 val$mainActivity;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Fills the track-info fields from the lookup result, then shows the dialog. A null result
        // still shows the dialog.
        val$mainActivity.removeDialog(3);
        val$mainActivity.resetTrackInfo();
        val$mainActivity.trackInfoTitle = val$item.title;
        // Blanks are written on null so that values from a previous track do not remain.
        if(trackInfo != null) {
            val$mainActivity.trackInfoArtist = trackInfo.artist;
            val$mainActivity.trackInfoAlbum = trackInfo.album;
            val$mainActivity.trackInfoYear = trackInfo.year;
        } else {
            val$mainActivity.trackInfoArtist = "";
            val$mainActivity.trackInfoAlbum = "";
            val$mainActivity.trackInfoYear = "";
        }
        // Always cleared on this path.
        val$mainActivity.trackInfoShoutcast = "";
        val$mainActivity.trackInfoDescription = val$item.description;
        val$mainActivity.updateTrackInfoViews();
        // Set before showDialog so the dialog is built with the flag already true.
        val$mainActivity.showingTrackInfo = true;
        val$mainActivity.prepareTrackInfoDialog();
        val$mainActivity.showDialog(2);
    }

    Audio529369$17(final Audio529369 audio529369, final AudioItem audioitem) {
        val$mainActivity = audio529369;
        val$item = audioitem;
    }
}
