package com.ixlerel.dev500880.app740109;

final class Audioplayer_1589490535_a2f78860fb$18
    implements Runnable
{

    final Audioplayer_1589492177_fec5b2882a owner;

    final AudioItem item;

    Audioplayer_1589490535_a2f78860fb$18(Audioplayer_1589492177_fec5b2882a owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

	@Override
    public final void run()
    {
        // Same result as a null info in $17: every field is set before the pending item clears and
        // the dialog shows.
        owner.removeDialog(Audioplayer_1589492177_fec5b2882a.DIALOG_GETTING_TRACK_INFO);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoAlbum = "";
        owner.trackInfoDescription = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoArtist = item.artist;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(Audioplayer_1589492177_fec5b2882a.DIALOG_TRACK_INFO);
    }
}
