package com.mivorio.dev546104.app969775;

/**
 * Download listener bound to one item; it passes track results to the owner for display.
 */
final class Audio529394$16
  implements StreamMetadataTask2.DownloadListener2
{
  final Audio529394 owner;
  final AudioItem item;

  Audio529394$16(Audio529394 paramAudio529394, AudioItem paramAudioItem)
  {
    this.owner = paramAudio529394;
    this.item = paramAudioItem;
  }

  @Override
  public final void onMetadata(TrackMetadata paramTrackMetadata)
  {
	  this.owner.viewTrackInfo(this.item, paramTrackMetadata);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 keep the message in lastBadHtml; other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this.owner.lastBadHtml = paramString;
  }
}
