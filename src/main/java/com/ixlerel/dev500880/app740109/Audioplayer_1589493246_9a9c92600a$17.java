package com.ixlerel.dev500880.app740109;

final class Audioplayer_1589493246_9a9c92600a$17 implements InfoCallback
{
  final Audioplayer_1589493246_9a9c92600a this$0;
  final AudioItem val$item;

  Audioplayer_1589493246_9a9c92600a$17(Audioplayer_1589493246_9a9c92600a outer, AudioItem item)
  {
    this.this$0 = outer;
    this.val$item = item;
  }

  /**
   * Fills the info fields before showDialog(2) so the dialog shows them. A null info gives empty
   * strings, never null.
   */
  @Override
  public final void onInfo(TrackInfo info)
  {
    this.this$0.removeDialog(3);
    this.this$0.metadataTask = null;
    this.this$0.infoTitle = this.val$item.title;
    if (info != null)
    {
      this.this$0.infoArtist = info.artist;
      this.this$0.infoAlbum = info.album;
      this.this$0.infoYear = info.year;
    }
    else
    {
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoYear = "";
    }
    // Always cleared here, since this callback supplies no Shoutcast data.
    this.this$0.infoShoutcast = "";
    this.this$0.infoDescription = this.val$item.description;
    this.this$0.infoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.pendingTrack = null;
    this.this$0.showDialog(2);
  }
}
