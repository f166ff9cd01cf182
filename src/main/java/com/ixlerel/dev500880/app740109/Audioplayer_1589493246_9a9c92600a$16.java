package com.ixlerel.dev500880.app740109;

final class Audioplayer_1589493246_9a9c92600a$16 implements MetadataTask.LoadListener {
	final Audioplayer_1589493246_9a9c92600a owner;
	final AudioItem item;

	Audioplayer_1589493246_9a9c92600a$16(Audioplayer_1589493246_9a9c92600a outer, AudioItem item) {
		this.owner = outer;
		this.item = item;
	}

	@Override
	public final void onLoaded(AudioData data) {
		// Hands the captured item and loaded data to the outer showTrackInfoDialog.
		this.owner.showTrackInfoDialog(this.item, data);
	}

	@Override
	public final void onError(String html, int code) {
		// Only a page with no status line or one that cannot be fetched keeps the html in
		// lastBadHtml; other errors are dropped.
		if ((code == MetadataTask.ERROR_FORMAT) || (code == MetadataTask.ERROR_CONNECTION)) {
			this.owner.lastBadHtml = html;
		}
	}
}
