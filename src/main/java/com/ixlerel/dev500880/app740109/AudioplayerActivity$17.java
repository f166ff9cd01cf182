package com.ixlerel.dev500880.app740109;

final class AudioplayerActivity$17 implements InfoCallback {
    final AudioplayerActivity owner;
    final AudioItem audioItem;

    AudioplayerActivity$17(AudioplayerActivity audioplayer, AudioItem audioItem) {
        this.owner = audioplayer;
        this.audioItem = audioItem;
    }

    /**
     * A null trackInfo leaves artist, album and genre as empty strings, never null. The comment is
     * always cleared.
     */
    @Override
    public final void onInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        AudioplayerActivity.access$5300(this.owner);
        this.owner.infoTitle = this.audioItem.title;
        if (trackInfo != null) {
            this.owner.infoArtist = trackInfo.artist;
            this.owner.infoAlbum = trackInfo.album;
            this.owner.infoGenre = trackInfo.genre;
        } else {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoGenre = "";
        }
        this.owner.infoComment = "";
        this.owner.infoPath = this.audioItem.path;
        AudioplayerActivity.access$5100(this.owner);
        // All info fields and trackInfoReady are set before showDialog(2), so the dialog sees
        // complete data.
        this.owner.trackInfoReady = true;
        AudioplayerActivity.access$5500(this.owner);
        this.owner.showDialog(2);
    }
}
