package com.mivorio.dev546104.app969775;

final class Audio529389$17
  implements TrackInfoCallback
{
  final Audio529389 this$0;
  final AudioItem val$a;

  Audio529389$17(Audio529389 audio, AudioItem item)
  {
    this$0 = audio;
    val$a = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this$0.removeDialog(3);
    this$0.resetTrackInfo();
    this$0.trackInfoTitle = val$a.title;
    // A null trackInfo clears artist, album and year to empty strings, so nothing from an earlier
    // track is shown.
    if (trackInfo != null)
    {
      this$0.trackInfoArtist = trackInfo.artist;
      this$0.trackInfoAlbum = trackInfo.album;
      this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    // Always cleared on this path. Title and description always come from the item, not from
    // trackInfo.
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$a.description;
    this$0.updateTrackInfoViews();
    this$0.showingTrackInfo = true;
    this$0.prepareTrackInfoDialog();
    this$0.showDialog(2);
  }
}
