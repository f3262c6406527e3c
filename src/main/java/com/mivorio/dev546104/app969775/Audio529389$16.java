package com.mivorio.dev546104.app969775;

final class Audio529389$16
  implements StreamMetadataTask2.DownloadListener2
{
  final Audio529389 this$0;
  final AudioItem val$a;

  Audio529389$16(Audio529389 audio, AudioItem item)
  {
    this$0 = audio;
    val$a = item;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    this$0.onTrackInfoReady(val$a, metadata);
  }
  
  @Override
  public final void onError(String html, int errorCode)
  {
    // Only error codes -3 and -1 keep the returned HTML in lastBadHtml. Any other code is dropped.
    if ((errorCode == -3) || (errorCode == -1)) {
      this$0.lastBadHtml = html;
    }
  }
}
