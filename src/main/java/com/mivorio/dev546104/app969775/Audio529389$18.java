/*
 * Shows the track info dialog for an item using only its title and description, with the other
 * fields blank.
 */
package com.mivorio.dev546104.app969775;

final class Audio529389$18
  implements Runnable
{
  final Audio529389 owner;
  final AudioItem item;

  Audio529389$18(Audio529389 audio, AudioItem item)
  {
    this.owner = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    owner.resetTrackInfo();
    // Here the dialog is prepared before the fields are set, whereas the TrackInfo callback
    // prepares it afterwards.
    owner.prepareTrackInfoDialog();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.updateTrackInfoViews();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
