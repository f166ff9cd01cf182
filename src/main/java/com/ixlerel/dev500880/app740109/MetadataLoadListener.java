package com.ixlerel.dev500880.app740109;

/**
 * Passes loaded data for this item to the owner's showTrackInfo. Errors only record the URL,
 * and only for certain codes.
 */
final class MetadataLoadListener implements MetadataTask.LoadListener {

    private final Audioplayer_1589492177_fec5b2882a owner;

    private final AudioItem item;

    MetadataLoadListener(final Audioplayer_1589492177_fec5b2882a owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(final AudioData data) {
        owner.showTrackInfo(item, data);
    }

    @Override
    public final void onError(final String url, final int error) {
        // Only ERROR_FORMAT and ERROR_CONNECTION record the URL, and any other code is dropped.
        if (error == MetadataTask.ERROR_FORMAT
                || error == MetadataTask.ERROR_CONNECTION) {
            owner.lastBadHtml = url;
        }
    }
}
