package com.mivorio.dev546104.app969775;

/**
 * Shows the item's own title and description with every looked-up field blank.
 */
final class Audio529394$18 implements Runnable
{
  final Audio529394 owner;
  final AudioItem item;

  Audio529394$18(Audio529394 owner, AudioItem item)
  {
      this.owner = owner;
      this.item = item;
  }

  @Override
  public final void run()
  {
      owner.removeDialog(3);
      owner.resetTrackInfo();
      // Here prepareTrackInfoDialog runs before showingTrackInfo is set true; in the TrackInfoCallback
      // path the flag is set first.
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
