/*
 * Forwards downloaded metadata for one item to the owner's showTrackInfo, and on error keeps the
 * error text in lastBadHtml for two specific codes only.
 */
package com.mivorio.dev546104.app969775;

final class TrackInfoDownloadListener implements StreamMetadataTask2.DownloadListener2 {

	final Audio529423 owner;

	final AudioItem item;

	TrackInfoDownloadListener(Audio529423 audio529423, AudioItem item) {
		this.owner = audio529423;

		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String str, int i) {
		// Only these two codes store the text; every other code is dropped.
		if (i == 0xFFFFFFFD || i == 0xFFFFFFFF)
			owner.lastBadHtml = str;
	}
}
