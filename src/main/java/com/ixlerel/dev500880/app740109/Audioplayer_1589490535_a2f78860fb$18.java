package com.ixlerel.dev500880.app740109;

final class Audioplayer_1589490535_a2f78860fb$18
    implements Runnable
{

    final Audioplayer_1589492177_fec5b2882a this$0;

    final AudioItem val$item;

    Audioplayer_1589490535_a2f78860fb$18(Audioplayer_1589492177_fec5b2882a audioplayer_1589490535_a2f78860fb, AudioItem audioitem)
    {
        this$0 = audioplayer_1589490535_a2f78860fb;
        val$item = audioitem;
    }

	@Override
    public final void run()
    {
        // Same result as a null info in $17: every field is set before the pending item clears and
        // the dialog shows.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoAlbum = "";
        this$0.trackInfoDescription = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoArtist = val$item.artist;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingItem = null;
        this$0.showDialog(2);
    }
}
