/*
 * Runnable that removes dialog 3 and shows dialog 2 holding only the item's title and description,
 * with artist, album, year and the shoutcast field set empty; here prepareTrackInfoDialog runs
 * before the fields are filled.
 */
package com.mivorio.dev546104.app969775;

final class Audio529363$18
  implements Runnable
{
  final Audio529363 audio;
  final AudioItem item;

  Audio529363$18(Audio529363 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.resetTrackInfo();
    this.audio.prepareTrackInfoDialog();
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.updateTrackInfoViews();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
