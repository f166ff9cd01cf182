package com.ixlerel.dev500880.app740109;

final class Audioplayer_1589490535_a2f78860fb$17
    implements InfoCallback
{

    final Audioplayer_1589492177_fec5b2882a owner;

    final AudioItem item;

    Audioplayer_1589490535_a2f78860fb$17(Audioplayer_1589492177_fec5b2882a owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

	@Override
    public final void onInfo(TrackInfo info)
    {
        // If info is null, album, genre and year are set to empty strings so values from an
        // earlier track do not remain. The screen has no genre row; genre takes the description's.
        owner.removeDialog(Audioplayer_1589492177_fec5b2882a.DIALOG_GETTING_TRACK_INFO);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        if (info != null)
        {
            owner.trackInfoAlbum = info.album;
            owner.trackInfoDescription = info.genre;
            owner.trackInfoYear = info.year;
        } else
        {
            owner.trackInfoAlbum = "";
            owner.trackInfoDescription = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoArtist = item.artist;
        // All track fields are assigned before the scroll resets and the pending item clears.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(Audioplayer_1589492177_fec5b2882a.DIALOG_TRACK_INFO);
    }
}
