/*
 * Callback that fills the track-info fields of its Audio529363 instance and shows dialog 2 after
 * removing dialog 3. Title and description come from the item, artist, album and year come from
 * the TrackInfo or become empty strings when it is null, and the shoutcast field is always cleared
 * before the views are refreshed.
 */
package com.mivorio.dev546104.app969775;

final class Audio529363$17
  implements TrackInfoCallback
{
  final Audio529363 audio;
  final AudioItem item;

  Audio529363$17(Audio529363 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    this.audio.resetTrackInfo();
    this.audio.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.updateTrackInfoViews();
    this.audio.showingTrackInfo = true;
    this.audio.prepareTrackInfoDialog();
    this.audio.showDialog(2);
  }
}
