/*
 * Download listener that hands fetched metadata to the owning Audio529389 together with the item
 * it was requested for.
 */
package com.mivorio.dev546104.app969775;

final class Audio529389$16
  implements StreamMetadataTask2.DownloadListener2
{
  final Audio529389 owner;
  final AudioItem item;

  Audio529389$16(Audio529389 audio, AudioItem item)
  {
    this.owner = audio;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    owner.onTrackInfoReady(item, metadata);
  }
  
  @Override
  public final void onError(String html, int errorCode)
  {
    // Only error codes -3 and -1 keep the html on the owner; other errors are ignored.
    if ((errorCode == -3) || (errorCode == -1)) {
      owner.lastBadHtml = html;
    }
  }
}
