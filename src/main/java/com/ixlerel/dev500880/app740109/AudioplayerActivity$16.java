package com.ixlerel.dev500880.app740109;

final class AudioplayerActivity$16 implements MetadataTask.LoadListener {
    final AudioplayerActivity owner;
    final AudioItem audioItem;

    AudioplayerActivity$16(AudioplayerActivity audioplayer, AudioItem audioItem) {
        this.owner = audioplayer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onLoaded(AudioData audioData) {
        AudioplayerActivity.access$3300(this.owner, this.audioItem, audioData);
    }

    @Override
    public final void onResult(String str, int i) {
        // Only results -3 and -1 record the message. Other codes leave metadataError unchanged.
        if (i == -3 || i == -1) {
            this.owner.metadataError = str;
        }
    }
}
