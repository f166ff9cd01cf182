package com.ixlerel.dev500880.app740109;

/**
 * Forwards loaded metadata for audioItem to the player. Errors are recorded only for the codes
 * ERROR_FORMAT and ERROR_CONNECTION; any other code is dropped.
 */
final class Audioplayer_1589492674_154654fcfe$16 implements MetadataTask.LoadListener {
	final Audioplayer_1589492674_154654fcfe audioplayer;
	final AudioItem audioItem;

	Audioplayer_1589492674_154654fcfe$16(Audioplayer_1589492674_154654fcfe audioplayer, AudioItem audioItem) {
		this.audioplayer = audioplayer;
		this.audioItem = audioItem;
	}

	@Override
	public final void onLoaded(AudioData audioData) {
		audioplayer.showTrackInfo(audioItem, audioData);
	}

	@Override
	public final void onError(String url, int code) {
		if (code == MetadataTask.ERROR_FORMAT || code == MetadataTask.ERROR_CONNECTION)
			audioplayer.lastBadHtml = url;
	}
}
