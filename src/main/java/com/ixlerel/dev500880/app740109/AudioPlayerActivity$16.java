/*
 * Bridges a metadata load for one audio item back to the activity: a successful load shows that
 * item's track info, and a format or connection error stores the failing URL in the activity's
 * lastBadHtml.
 */
package com.ixlerel.dev500880.app740109;

final class AudioPlayerActivity$16 implements MetadataTask.LoadListener {
    final Audioplayer_1589492674_154654fcfe activity;
    final AudioItem item;

    AudioPlayerActivity$16(Audioplayer_1589492674_154654fcfe audioPlayerActivity, AudioItem audioItem) {
        this.activity = audioPlayerActivity;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(AudioData audioData) {
        this.activity.showTrackInfo(this.item, audioData);
    }

    @Override
    public final void onError(String url, int code) {
        if (code == MetadataTask.ERROR_FORMAT || code == MetadataTask.ERROR_CONNECTION) {
            this.activity.lastBadHtml = url;
        }
    }
}
