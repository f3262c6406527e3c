/*
 * Fallback that removes dialog 3 and opens dialog 2 on Audio529388 showing only item's own values.
 * Artist, album, year and shoutcast are left empty.
 */
package com.mivorio.dev546104.app969775;

final class TrackInfoFallback implements Runnable {
	TrackInfoFallback(Audio529388 audio529388, AudioItem item) {
		this.outer = audio529388;
		this.item = item;
	}

	final Audio529388 outer;
	final AudioItem item;

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.populateTrackInfoFields();
		outer.updateTrackInfoFields();
		outer.trackInfoTitle = item.c;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.d;
		outer.applyPreferredTheme();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
