package com.ixlerel.dev500880.app740109;

final class AudioplayerActivity$17 implements InfoCallback {
    final Audioplayer_1589493246_9a9c92600a owner;
    final AudioItem audioItem;

    AudioplayerActivity$17(Audioplayer_1589493246_9a9c92600a audioplayer, AudioItem audioItem) {
        this.owner = audioplayer;
        this.audioItem = audioItem;
    }

    /**
     * A null trackInfo leaves artist, album and genre as empty strings, never null. The stream
     * row is always cleared. The screen has no genre or path row: they take the year and
     * description rows, which the screen's own track info fills at the same steps.
     */
    @Override
    public final void onInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(Audioplayer_1589493246_9a9c92600a.DIALOG_IDENTIFY);
        this.owner.metadataTask = null;
        this.owner.infoTitle = this.audioItem.title;
        if (trackInfo != null) {
            this.owner.infoArtist = trackInfo.artist;
            this.owner.infoAlbum = trackInfo.album;
            this.owner.infoYear = trackInfo.genre;
        } else {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoYear = "";
        }
        this.owner.infoShoutcast = "";
        this.owner.infoDescription = this.audioItem.uri;
        this.owner.infoScrollY = 0;
        // All info fields and showingTrackInfo are set before showDialog(DIALOG_TRACK_INFO), so the
        // dialog sees complete data.
        this.owner.showingTrackInfo = true;
        this.owner.pendingTrack = null;
        this.owner.showDialog(Audioplayer_1589493246_9a9c92600a.DIALOG_TRACK_INFO);
    }
}
