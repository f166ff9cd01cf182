package com.ixlerel.dev500880.app740109;

final class Audioplayer_1589490535_a2f78860fb$17
    implements InfoCallback
{

    final Audioplayer_1589490535_a2f78860fb this$0;

    final AudioItem val$item;

    Audioplayer_1589490535_a2f78860fb$17(Audioplayer_1589490535_a2f78860fb audioplayer_1589490535_a2f78860fb, AudioItem audioitem)
    {
        this$0 = audioplayer_1589490535_a2f78860fb;
        val$item = audioitem;
    }

	@Override
    public final void onInfo(TrackInfo info)
    {
        // If info is null, album, genre and year are set to empty strings so values from an
        // earlier track do not remain.
        this$0.removeDialog(3);
        this$0.stopUpdating();
        this$0.trackTitle = val$item.title;
        if (info != null)
        {
            this$0.album = info.album;
            this$0.genre = info.genre;
            this$0.year = info.year;
        } else
        {
            this$0.album = "";
            this$0.genre = "";
            this$0.year = "";
        }
        this$0.comment = "";
        this$0.artist = val$item.artist;
        // All track fields are assigned before playStoreItem and presentIfNeeded run.
        this$0.playStoreItem();
        this$0.needsRefresh = true;
        this$0.presentIfNeeded();
        this$0.showDialog(2);
    }
}
