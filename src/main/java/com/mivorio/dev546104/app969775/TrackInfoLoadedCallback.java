/*
 * Callback that fills the owner's track-info fields from a TrackInfo and shows dialog 2; the title
 * and description always come from the item.
 */
package com.mivorio.dev546104.app969775;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	final Audio529377 owner;
	final AudioItem item;

	TrackInfoLoadedCallback(Audio529377 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null info gives empty strings for artist, album and year rather than nulls.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		// Here the dialog is prepared after the views are updated, the reverse of the order in
		// EmptyTrackInfoTask.
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
