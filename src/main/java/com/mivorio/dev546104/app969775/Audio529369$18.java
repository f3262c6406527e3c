package com.mivorio.dev546104.app969775;

final class Audio529369$18
    implements Runnable
{
    final Audio529369 val$mainActivity;
    final AudioItem val$item;

    @Override
    public final void run() {
        // Same outcome as a null lookup result: only the title and description come from the item.
        // The other fields are blanked so earlier values do not remain.
        val$mainActivity.removeDialog(3);
        val$mainActivity.resetTrackInfo();
        val$mainActivity.prepareTrackInfoDialog();
        val$mainActivity.trackInfoTitle = val$item.title;
        val$mainActivity.trackInfoArtist = "";
        val$mainActivity.trackInfoAlbum = "";
        val$mainActivity.trackInfoYear = "";
        val$mainActivity.trackInfoShoutcast = "";
        val$mainActivity.trackInfoDescription = val$item.description;
        val$mainActivity.updateTrackInfoViews();
        // Set before showDialog, as in the lookup callback.
        val$mainActivity.showingTrackInfo = true;
        val$mainActivity.showDialog(2);
    }

    Audio529369$18(final Audio529369 audio529369, final AudioItem audioitem) {
        val$mainActivity = audio529369;
        val$item = audioitem;
    }
}
