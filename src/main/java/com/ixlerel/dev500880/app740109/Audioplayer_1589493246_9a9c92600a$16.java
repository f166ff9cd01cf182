package com.ixlerel.dev500880.app740109;

final class Audioplayer_1589493246_9a9c92600a$16 implements MetadataTask.LoadListener {
	final /* synthetic */ Audioplayer_1589493246_9a9c92600a this$0;
	final /* synthetic */ AudioItem val$item;

	Audioplayer_1589493246_9a9c92600a$16(Audioplayer_1589493246_9a9c92600a outer, AudioItem item) {
		this.this$0 = outer;
		this.val$item = item;
	}

	@Override
	public final void onLoaded(AudioData data) {
		// Hands the captured item and loaded data to the outer showTrackInfoDialog.
		this.this$0.showTrackInfoDialog(this.val$item, data);
	}

	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 keep the html in lastBadHtml; other errors are dropped.
		if ((code == -3) || (code == -1)) {
			this.this$0.lastBadHtml = html;
		}
	}
}
