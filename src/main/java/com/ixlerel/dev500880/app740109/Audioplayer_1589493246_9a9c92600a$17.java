/*
 * Receives track details for a captured item, closes the identify dialog and fills the outer
 * activity's info fields from the item and those details before showing the track-info dialog.
 */
package com.ixlerel.dev500880.app740109;

final class Audioplayer_1589493246_9a9c92600a$17 implements InfoCallback
{
  final Audioplayer_1589493246_9a9c92600a owner;
  final AudioItem item;

  Audioplayer_1589493246_9a9c92600a$17(Audioplayer_1589493246_9a9c92600a outer, AudioItem item)
  {
    this.owner = outer;
    this.item = item;
  }

  /**
   * Fills the info fields before showDialog(DIALOG_TRACK_INFO) so the dialog shows them. A null
   * info gives empty strings, never null.
   */
  @Override
  public final void onInfo(TrackInfo info)
  {
    // removeDialog drops the identify dialog's saved instance, so its next showDialog builds it
    // afresh.
    this.owner.removeDialog(Audioplayer_1589493246_9a9c92600a.DIALOG_IDENTIFY);
    this.owner.metadataTask = null;
    this.owner.infoTitle = this.item.title;
    if (info != null)
    {
      this.owner.infoArtist = info.artist;
      this.owner.infoAlbum = info.album;
      this.owner.infoYear = info.year;
    }
    else
    {
      this.owner.infoArtist = "";
      this.owner.infoAlbum = "";
      this.owner.infoYear = "";
    }
    // The shoutcast field is always cleared, even when info is present.
    this.owner.infoShoutcast = "";
    this.owner.infoDescription = this.item.description;
    this.owner.infoScrollY = 0;
    this.owner.showingTrackInfo = true;
    this.owner.pendingTrack = null;
    this.owner.showDialog(Audioplayer_1589493246_9a9c92600a.DIALOG_TRACK_INFO);
  }
}
