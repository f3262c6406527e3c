/*
 * Listener for one item's metadata fetch: metadata is handed to owner.showTrackInfo, and an error
 * with result code -3 or -1 stores its HTML in owner.lastBadHtml.
 */
package com.mivorio.dev546104.app969775;

final class TrackInfoDownloadListener implements StreamMetadataTask2.DownloadListener2 {
	final Audio529377 owner;
	final AudioItem item;

	TrackInfoDownloadListener(Audio529377 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata result) {
		owner.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String html, int resultCode) {
		// Errors with any other code are ignored.
		if (resultCode == -3 || resultCode == -1) {
			owner.lastBadHtml = html;
		}
	}
}
