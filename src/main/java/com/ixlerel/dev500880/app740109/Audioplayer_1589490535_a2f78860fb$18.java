package com.ixlerel.dev500880.app740109;

final class Audioplayer_1589490535_a2f78860fb$18
    implements Runnable
{

    final Audioplayer_1589490535_a2f78860fb this$0;

    final AudioItem val$item;

    Audioplayer_1589490535_a2f78860fb$18(Audioplayer_1589490535_a2f78860fb audioplayer_1589490535_a2f78860fb, AudioItem audioitem)
    {
        this$0 = audioplayer_1589490535_a2f78860fb;
        val$item = audioitem;
    }

	@Override
    public final void run()
    {
        // Same result as a null info in $17, but presentIfNeeded runs here before the fields are
        // set.
        this$0.removeDialog(3);
        this$0.stopUpdating();
        this$0.presentIfNeeded();
        this$0.trackTitle = val$item.title;
        this$0.album = "";
        this$0.genre = "";
        this$0.year = "";
        this$0.comment = "";
        this$0.artist = val$item.artist;
        this$0.playStoreItem();
        this$0.needsRefresh = true;
        this$0.showDialog(2);
    }
}
