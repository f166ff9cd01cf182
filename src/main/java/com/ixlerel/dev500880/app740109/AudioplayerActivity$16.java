package com.ixlerel.dev500880.app740109;

final class AudioplayerActivity$16 implements MetadataTask.LoadListener {
    final Audioplayer_1589493246_9a9c92600a owner;
    final AudioItem audioItem;

    AudioplayerActivity$16(Audioplayer_1589493246_9a9c92600a audioplayer, AudioItem audioItem) {
        this.owner = audioplayer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onLoaded(AudioData audioData) {
        this.owner.showTrackInfoDialog(this.audioItem, audioData);
    }

    @Override
    public final void onError(String str, int i) {
        // Only results -3 and -1 record the message. Other codes leave lastBadHtml unchanged.
        if (i == -3 || i == -1) {
            this.owner.lastBadHtml = str;
        }
    }
}
