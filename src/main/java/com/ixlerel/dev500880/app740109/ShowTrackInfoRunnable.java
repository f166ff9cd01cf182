/*
 * Closes the progress dialog and opens the track-info dialog with only the item's title and
 * description. It blanks the artist, album, year and shoutcast fields, resets the scroll position,
 * and clears the owner's track-info task and pending item.
 */
package com.ixlerel.dev500880.app740109;

final class ShowTrackInfoRunnable implements Runnable {

    private final Audioplayer_1589492177_fec5b2882a owner;

    private final AudioItem item;

    ShowTrackInfoRunnable(final Audioplayer_1589492177_fec5b2882a owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audioplayer_1589492177_fec5b2882a.DIALOG_GETTING_TRACK_INFO);
        owner.trackInfoTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(Audioplayer_1589492177_fec5b2882a.DIALOG_TRACK_INFO);
    }
}
