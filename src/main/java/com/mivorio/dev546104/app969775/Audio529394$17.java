/*
 * Receives track info for one item and shows it in the owner's dialog 2. It closes dialog 3 and
 * resets the fields. It then takes title and description from the item, and artist, album and year
 * from the info, or blanks when info is null. Last it clears the shoutcast field, refreshes the
 * views, and opens the dialog.
 */
package com.mivorio.dev546104.app969775;

final class Audio529394$17 implements TrackInfoCallback
{
  final Audio529394 owner;
  final AudioItem item;

  Audio529394$17(Audio529394 owner, AudioItem item)
  {
      this.owner = owner;
      this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
      owner.removeDialog(3);
      owner.resetTrackInfo();
      owner.trackInfoTitle = item.title;
      if (info != null)
      {
          owner.trackInfoArtist = info.artist;
          owner.trackInfoAlbum = info.album;
          owner.trackInfoYear = info.year;
      }
      else
      {
          owner.trackInfoArtist = "";
          owner.trackInfoAlbum = "";
          owner.trackInfoYear = "";
      }
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      // The fields are set before updateTrackInfoViews and showDialog, so the dialog shows this item.
      owner.updateTrackInfoViews();
      owner.showingTrackInfo = true;
      owner.prepareTrackInfoDialog();
      owner.showDialog(2);
  }
}
