/*
 * Finishes a track-info request by removing the progress dialog and clearing the owner's task and
 * pending item. It then fills the owner's fields from the item and the received info and shows the
 * track-info dialog. A null info leaves artist, album and year empty; the shoutcast text is always
 * cleared and scrolling reset to the top.
 */
package com.ixlerel.dev500880.app740109;

final class TrackInfoCallback implements InfoCallback {

    private final Audioplayer_1589492177_fec5b2882a owner;

    private final AudioItem item;

    TrackInfoCallback(final Audioplayer_1589492177_fec5b2882a owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onInfo(TrackInfo info) {
        owner.removeDialog(Audioplayer_1589492177_fec5b2882a.DIALOG_GETTING_TRACK_INFO);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(Audioplayer_1589492177_fec5b2882a.DIALOG_TRACK_INFO);
    }
}
