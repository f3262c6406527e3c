/*
 * Callback that fills the owner's track info fields from the item and the returned TrackInfo, then
 * removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev546104.app969775;

final class Audio529389$17
  implements TrackInfoCallback
{
  final Audio529389 owner;
  final AudioItem item;

  Audio529389$17(Audio529389 audio, AudioItem item)
  {
    this.owner = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    owner.removeDialog(3);
    owner.resetTrackInfo();
    owner.trackInfoTitle = item.title;
    // A null trackInfo sets artist, album and year to empty strings rather than null.
    if (trackInfo != null)
    {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    // The shoutcast field is always blank on this path.
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.updateTrackInfoViews();
    owner.showingTrackInfo = true;
    owner.prepareTrackInfoDialog();
    owner.showDialog(2);
  }
}
