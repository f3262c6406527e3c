/*
 * Receives track info for item and shows it in the Audio529388 track-info dialog. It removes
 * dialog 3, fills the outer track-info fields from item and info, then shows dialog 2.
 */
package com.mivorio.dev546104.app969775;

final class TrackInfoCallbackHandler implements TrackInfoCallback {
	TrackInfoCallbackHandler(Audio529388 audio529388, AudioItem item) {
		this.outer = audio529388;
		this.item = item;
	}

	final Audio529388 outer;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.populateTrackInfoFields();
		outer.trackInfoTitle = item.c;
		// A null info still opens the dialog, with artist, album and year left empty.
		if (info != null) {
			outer.trackInfoArtist = info.c;
			outer.trackInfoAlbum = info.d;
			outer.trackInfoYear = info.e;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.d;
		outer.applyPreferredTheme();
		outer.showingTrackInfo = true;
		outer.updateTrackInfoFields();
		outer.showDialog(2);
	}
}
