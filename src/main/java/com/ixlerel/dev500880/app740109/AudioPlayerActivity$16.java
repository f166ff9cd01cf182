package com.ixlerel.dev500880.app740109;

final class AudioPlayerActivity$16 implements MetadataTask.LoadListener {
    final AudioPlayerActivity activity;
    final AudioItem item;

    AudioPlayerActivity$16(AudioPlayerActivity audioPlayerActivity, AudioItem audioItem) {
        this.activity = audioPlayerActivity;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(AudioData audioData) {
        AudioPlayerActivity.access$3300(this.activity, this.item, audioData);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 record a message; other errors are dropped.
        if (code == -3 || code == -1) {
            this.activity.metadataErrorMessage = message;
        }
    }
}
