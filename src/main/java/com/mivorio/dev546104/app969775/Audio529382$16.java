/*
 * Forwards the outcome of a stream metadata download to the Audio529382 instance that started it:
 * the metadata is shown for the item, and for status codes -3 or -1 the returned HTML is kept in
 * lastBadHtml.
 */
package com.mivorio.dev546104.app969775;

final class Audio529382$16 implements StreamMetadataTask2.DownloadListener2 {
	final Audio529382 outer;
	final AudioItem item;
	
	Audio529382$16(Audio529382 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onError(String lastHtml, int statusCode) {
		if (statusCode == -3 || statusCode == -1)
			this.outer.lastBadHtml = lastHtml;
	}

	@Override
	public final void onMetadata(TrackMetadata result) {
		this.outer.showTrackInfo(this.item, result);
	}
}
