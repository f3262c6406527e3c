/*
 * Callback that, when track info arrives, removes dialog 3, fills the owner's track-info fields
 * from the item and the result, refreshes the views and shows dialog 2.
 */
package com.mivorio.dev546104.app969775;

final class TrackInfoCallbackImpl implements TrackInfoCallback {

	final Audio529423 owner;

	final AudioItem item;

	TrackInfoCallbackImpl(Audio529423 audio529423, AudioItem item) {
		this.owner = audio529423;

		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		// With a null result, artist, album and year are set to empty strings, so no values from
		// the previous track remain.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
