/*
 * Shows the track info dialog with only the item's title and description, leaving the artist,
 * album, year and shoutcast fields empty.
 */
package com.mivorio.dev546104.app969775;

final class TrackInfoRunnable implements Runnable {
	private final Audio529396 audio;
	private final AudioItem item;

	TrackInfoRunnable(final Audio529396 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// dialog 3: getting track info, dialog 2: showing track info
		audio.removeDialog(3);
		audio.resetTrackInfo();
        // Unlike TrackInfoListener, this calls prepareTrackInfoDialog before the fields are
        // filled.
        audio.prepareTrackInfoDialog();

        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);	
	}
}
