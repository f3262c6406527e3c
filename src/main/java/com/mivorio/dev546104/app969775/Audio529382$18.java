/*
 * Shows track details when no lookup result is available. Dialog 3 is removed and the fields are
 * reset, then filled from the item alone, with the artist, album, year and Shoutcast text left
 * blank. Dialog 2 is shown last.
 */
package com.mivorio.dev546104.app969775;

final class Audio529382$18 implements Runnable {
	final Audio529382 outer;
	final AudioItem item;

	Audio529382$18(Audio529382 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		this.outer.resetTrackInfo();
		this.outer.prepareTrackInfoDialog();
		this.outer.trackTitle = this.item.title;
		this.outer.trackArtist = "";
		this.outer.trackAlbum = "";
		this.outer.trackYear = "";
		this.outer.trackShoutcast = "";
		this.outer.trackDescription = this.item.description;
		this.outer.updateTrackInfoViews();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
