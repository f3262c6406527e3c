package com.mivorio.dev546104.app969775;

final class Audio529389$18
  implements Runnable
{
  final Audio529389 this$0;
  final AudioItem val$a;

  Audio529389$18(Audio529389 audio, AudioItem item)
  {
    this$0 = audio;
    val$a = item;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    this$0.resetTrackInfo();
    this$0.prepareTrackInfoDialog();
    // Title and description come from the item. All other track fields are cleared to empty
    // strings before dialog 2 is shown.
    this$0.trackInfoTitle = val$a.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$a.description;
    this$0.updateTrackInfoViews();
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
