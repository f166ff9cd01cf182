package com.ixlerel.dev500880.app740109;

final class Audioplayer_1589490535_a2f78860fb$16 implements MetadataTask.LoadListener {

    final Audioplayer_1589492177_fec5b2882a this$0;

    final AudioItem val$item;

    Audioplayer_1589490535_a2f78860fb$16(Audioplayer_1589492177_fec5b2882a audioplayer_1589490535_a2f78860fb, AudioItem audioitem) {

        this$0 = audioplayer_1589490535_a2f78860fb;
        val$item = audioitem;
    }

	@Override
    public final void onLoaded(AudioData data) {
        this$0.showTrackInfo(val$item, data);
    }

	@Override
    public final void onError(String message, int code) {

        // Only codes -3 and -1 store the message in errorPath. Other error codes are dropped
        // without effect.
        if (code == -3 || code == -1) {
            this$0.lastBadHtml = message;
        }
    }
}
