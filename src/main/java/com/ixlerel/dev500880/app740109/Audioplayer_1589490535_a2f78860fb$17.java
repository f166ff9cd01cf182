package com.ixlerel.dev500880.app740109;

final class Audioplayer_1589490535_a2f78860fb$17
    implements InfoCallback
{

    final Audioplayer_1589492177_fec5b2882a this$0;

    final AudioItem val$item;

    Audioplayer_1589490535_a2f78860fb$17(Audioplayer_1589492177_fec5b2882a audioplayer_1589490535_a2f78860fb, AudioItem audioitem)
    {
        this$0 = audioplayer_1589490535_a2f78860fb;
        val$item = audioitem;
    }

	@Override
    public final void onInfo(TrackInfo info)
    {
        // If info is null, album, genre and year are set to empty strings so values from an
        // earlier track do not remain. The screen has no genre row; genre takes the description's.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoTitle = val$item.title;
        if (info != null)
        {
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoDescription = info.genre;
            this$0.trackInfoYear = info.year;
        } else
        {
            this$0.trackInfoAlbum = "";
            this$0.trackInfoDescription = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoArtist = val$item.artist;
        // All track fields are assigned before the scroll resets and the pending item clears.
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingItem = null;
        this$0.showDialog(2);
    }
}
