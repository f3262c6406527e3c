/*
 * Passes downloaded stream metadata for one item to the owner's viewTrackInfo. On error it keeps
 * the returned HTML in lastBadHtml only for codes -3 and -1 and ignores all other codes.
 */
package com.mivorio.dev546104.app969775;

final class Audio529394$16
  implements StreamMetadataTask2.DownloadListener2
{
  final Audio529394 owner;
  final AudioItem item;

  Audio529394$16(Audio529394 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata trackMetadata)
  {
	  this.owner.viewTrackInfo(this.item, trackMetadata);
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    if ((errorCode == -3) || (errorCode == -1))
      this.owner.lastBadHtml = html;
  }
}
