/*
 * Receives track info for an item and fills the track fields of Audio529382 before showing dialog
 * 2. Dialog 3 is removed first. The title and description always come from the item, while the
 * artist, album and year come from info, or are blank when info is null.
 */
package com.mivorio.dev546104.app969775;

final class Audio529382$17 implements TrackInfoCallback {
	final Audio529382 outer;
	final AudioItem item;

	Audio529382$17(Audio529382 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.outer.removeDialog(3);
		this.outer.resetTrackInfo();
		this.outer.trackTitle = this.item.title;
		if (info != null) {
			this.outer.trackArtist = info.artist;
			this.outer.trackAlbum = info.album;
			this.outer.trackYear = info.year;
		} else {
			this.outer.trackArtist = "";
			this.outer.trackAlbum = "";
			this.outer.trackYear = "";
		}
		this.outer.trackShoutcast = "";
		this.outer.trackDescription = this.item.description;
		this.outer.updateTrackInfoViews();
		this.outer.showingTrackInfo = true;
		this.outer.prepareTrackInfoDialog();
		this.outer.showDialog(2);
	}
}
