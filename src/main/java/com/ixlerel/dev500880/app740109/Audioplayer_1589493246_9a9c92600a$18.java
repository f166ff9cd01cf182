package com.ixlerel.dev500880.app740109;

/**
 * Shows the item's title and description with the artist, album and year fields left empty.
 */
final class Audioplayer_1589493246_9a9c92600a$18 implements Runnable
{
  final Audioplayer_1589493246_9a9c92600a this$0;
  final AudioItem val$item;

  Audioplayer_1589493246_9a9c92600a$18(Audioplayer_1589493246_9a9c92600a outer, AudioItem item)
  {
    this.this$0 = outer;
    this.val$item = item;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.metadataTask = null;
    this.this$0.pendingTrack = null;
    this.this$0.infoTitle = this.val$item.title;
    this.this$0.infoArtist = "";
    this.this$0.infoAlbum = "";
    this.this$0.infoYear = "";
    this.this$0.infoShoutcast = "";
    this.this$0.infoDescription = this.val$item.description;
    this.this$0.infoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    // Fields are assigned before showDialog(2) so the dialog reads the new values.
    this.this$0.showDialog(2);
  }
}
