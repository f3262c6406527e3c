/*
 * Download listener tied to one Audio529378 and one AudioItem that passes track metadata to the
 * owner together with the item and may record the downloaded file path.
 */
package com.mivorio.dev546104.app969775;

final class Audio529378$16 implements TrackDownloader.DownloadListener2 {
    final Audio529378 owner;
    final AudioItem item;

    Audio529378$16(Audio529378 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackMetadata(TrackMetadata trackInfo) {
        Audio529378.access$3300(owner, item, trackInfo);
    }

    @Override
    public final void onDownloadResult(String filePath, int error) {
        // Only codes -3 and -1 store the path; any other code leaves downloadedPath as it was.
        if (error == -3 || error == -1) {
            owner.downloadedPath = filePath;
        }
    }
}
