/*
 * Listener that passes fetched stream metadata to showTrackInfo for the stored item; on error
 * codes -3 or -1 it keeps the response text in lastBadHtml and ignores every other code.
 */
package com.mivorio.dev546104.app969775;

final class Audio529363$16
  implements StreamMetadataTask2.DownloadListener2
{
  final Audio529363 audio;
  final AudioItem item;

  Audio529363$16(Audio529363 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    this.audio.showTrackInfo(this.item, metadata);
  }

  @Override
  public final void onError(String response, int code)
  {
    if ((code == -3) || (code == -1))
      this.audio.lastBadHtml = response;
  }
}
