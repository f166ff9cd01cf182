/*
 * Listener for one item's metadata load: a loaded result opens the owner's track info dialog for
 * that item with the fetched data, while an error may store the error text in the owner's
 * lastBadHtml.
 */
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
        // Only ERROR_FORMAT and ERROR_CONNECTION record the message; other codes leave lastBadHtml
        // as it is.
        if (i == MetadataTask.ERROR_FORMAT || i == MetadataTask.ERROR_CONNECTION) {
            this.owner.lastBadHtml = str;
        }
    }
}
