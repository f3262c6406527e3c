/*
 * Fills the track info fields of Audio529396 from the item and an optional TrackInfo, then
 * replaces the progress dialog with the info dialog.
 */
package com.mivorio.dev546104.app969775;

final class TrackInfoListener implements TrackInfoCallback {
	private final Audio529396 audio;
	private final AudioItem item;

	TrackInfoListener(final Audio529396 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		// dialog 3: getting track info, dialog 2: showing track info
		audio.removeDialog(3);
		audio.resetTrackInfo();

		audio.trackTitle = item.title;
		// A null info sets artist, album and year to empty strings, while title and description
		// still come from the item.
		if (info != null) {
			audio.trackArtist = info.artist;
			audio.trackAlbum = info.album;
			audio.trackYear = info.year;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
