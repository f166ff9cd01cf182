package com.ixlerel.dev500880.app740109;

final class Audioplayer_1589490535_a2f78860fb$16 implements MetadataTask.LoadListener {

    final Audioplayer_1589492177_fec5b2882a owner;

    final AudioItem item;

    Audioplayer_1589490535_a2f78860fb$16(Audioplayer_1589492177_fec5b2882a owner, AudioItem item) {

        this.owner = owner;
        this.item = item;
    }

	@Override
    public final void onLoaded(AudioData data) {
        owner.showTrackInfo(item, data);
    }

	@Override
    public final void onError(String url, int code) {

        // Only ERROR_FORMAT and ERROR_CONNECTION store the URL in lastBadHtml. Other codes are
        // dropped without effect.
        if (code == MetadataTask.ERROR_FORMAT || code == MetadataTask.ERROR_CONNECTION) {
            owner.lastBadHtml = url;
        }
    }
}
