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
		// Title and description always come from the item. Only artist, album and year come from
		// info, and a null info leaves them empty, never null.
		audio.clearTrackInfo();

		audio.trackInfoTitle = item.title;
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
		audio.bindTrackInfo();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoView();
		audio.showDialog(2);
	}
}
