/*
 * Passes StreamMetadataTask2 results to Audio529388: loaded metadata opens the track-info dialog
 * for item, and a filename status of -3 or -1 stores the filename in lastBadHtml.
 */
package com.mivorio.dev546104.app969775;

final class TrackInfoListener implements StreamMetadataTask2.DownloadListener2 {
	TrackInfoListener(Audio529388 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	final Audio529388 outer;
	final AudioItem item;

	@Override
	public final void onLoaded(TrackMetadata metadata) {
		outer.showTrackInfoDialog(item, metadata);
	}

	@Override
	public final void onFilenameStatus(String filename, int status) {
		switch (status) {
		case -3:
		case -1:
			outer.lastBadHtml = filename;
			break;
		// Any other status is ignored.
		default:
		}		
	}
}
