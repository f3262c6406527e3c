/*
 * Runnable that shows dialog 2 with the item's title and description and clears the other
 * track-info text fields.
 */
package com.mivorio.dev546104.app969775;

final class EmptyTrackInfoTask implements Runnable {
	final Audio529377 owner;
	final AudioItem item;
	
	EmptyTrackInfoTask(Audio529377 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		// prepareTrackInfoDialog runs before the fields are set, whereas TrackInfoLoadedCallback
		// calls it after updating the views.
		owner.prepareTrackInfoDialog();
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
