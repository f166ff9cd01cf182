package com.ixlerel.dev500880.app740109;

final class AudioplayerActivity$18 implements Runnable {
    final AudioplayerActivity owner;
    final AudioItem audioItem;

    AudioplayerActivity$18(AudioplayerActivity audioplayer, AudioItem audioItem) {
        this.owner = audioplayer;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        AudioplayerActivity.access$5300(this.owner);
        AudioplayerActivity.access$5500(this.owner);
        this.owner.infoTitle = this.audioItem.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoGenre = "";
        this.owner.infoComment = "";
        this.owner.infoPath = this.audioItem.path;
        AudioplayerActivity.access$5100(this.owner);
        this.owner.trackInfoReady = true;
        this.owner.showDialog(2);
    }
}
