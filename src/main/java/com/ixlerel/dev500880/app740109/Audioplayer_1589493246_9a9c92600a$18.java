/*
 * Shows the track-info dialog for a captured item with only its title and description, after
 * removing the identify dialog and clearing metadataTask and pendingTrack.
 */
package com.ixlerel.dev500880.app740109;

final class Audioplayer_1589493246_9a9c92600a$18 implements Runnable
{
  final Audioplayer_1589493246_9a9c92600a owner;
  final AudioItem item;

  Audioplayer_1589493246_9a9c92600a$18(Audioplayer_1589493246_9a9c92600a outer, AudioItem item)
  {
    this.owner = outer;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(Audioplayer_1589493246_9a9c92600a.DIALOG_IDENTIFY);
    this.owner.metadataTask = null;
    this.owner.pendingTrack = null;
    this.owner.infoTitle = this.item.title;
    // Details are set to empty strings, never null, as in the null-info case of the info callback.
    this.owner.infoArtist = "";
    this.owner.infoAlbum = "";
    this.owner.infoYear = "";
    this.owner.infoShoutcast = "";
    this.owner.infoDescription = this.item.description;
    this.owner.infoScrollY = 0;
    this.owner.showingTrackInfo = true;
    // Fields are assigned before showDialog(DIALOG_TRACK_INFO) so the dialog reads the new values.
    this.owner.showDialog(Audioplayer_1589493246_9a9c92600a.DIALOG_TRACK_INFO);
  }
}
