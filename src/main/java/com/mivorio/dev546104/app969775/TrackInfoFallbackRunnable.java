/*
 * Runnable that shows dialog 2 with only the item's title and description, clearing artist, album,
 * year and shoutcast, after removing dialog 3 and resetting earlier info.
 */
package com.mivorio.dev546104.app969775;

final class TrackInfoFallbackRunnable implements Runnable {

	final Audio529423 owner;

	final AudioItem item;

	TrackInfoFallbackRunnable(Audio529423 audio529423, AudioItem item) {
		this.owner = audio529423;

		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.prepareTrackInfoDialog();
		// Unlike the callback path, the dialog is prepared before the fields are set;
		// updateTrackInfoViews then pushes them before showDialog.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
