/*
 * Opens the track info dialog for one item without fetched metadata: it closes the identify dialog
 * and clears the metadata task and pending track. It takes the title and description from the
 * item's title and URI, blanks artist, album, year and stream, and resets scrolling. It sets
 * showingTrackInfo before showDialog so the dialog sees complete data.
 */
package com.ixlerel.dev500880.app740109;

final class AudioplayerActivity$18 implements Runnable {
    final Audioplayer_1589493246_9a9c92600a owner;
    final AudioItem audioItem;

    AudioplayerActivity$18(Audioplayer_1589493246_9a9c92600a audioplayer, AudioItem audioItem) {
        this.owner = audioplayer;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(Audioplayer_1589493246_9a9c92600a.DIALOG_IDENTIFY);
        this.owner.metadataTask = null;
        this.owner.pendingTrack = null;
        this.owner.infoTitle = this.audioItem.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoYear = "";
        this.owner.infoShoutcast = "";
        this.owner.infoDescription = this.audioItem.uri;
        this.owner.infoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(Audioplayer_1589493246_9a9c92600a.DIALOG_TRACK_INFO);
    }
}
