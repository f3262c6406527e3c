/*
 * Passes stream metadata for one item to Audio529396 for display, and records the URL path when
 * the error status is -3 or -1.
 */
package com.mivorio.dev546104.app969775;

final class MetadataListener implements StreamMetadataTask2.DownloadListener2 {
	private final Audio529396 audio;
	private final AudioItem item;

	MetadataListener(final Audio529396 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(final TrackMetadata metadata) {
		audio.showTrackInfo(item, metadata);	
	}
	
	@Override
	public final void onError(final String urlPath, final int status) {
		if (status == -3 || status == -1) {
			audio.lastBadHtml = urlPath;
		}
	}
}
