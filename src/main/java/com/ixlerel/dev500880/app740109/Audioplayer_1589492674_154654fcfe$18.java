package com.ixlerel.dev500880.app740109;

final class Audioplayer_1589492674_154654fcfe$18 implements Runnable {
	final Audioplayer_1589492674_154654fcfe audioplayer;
	final AudioItem audioItem;

	Audioplayer_1589492674_154654fcfe$18(Audioplayer_1589492674_154654fcfe audioplayer, AudioItem audioItem) {
		this.audioplayer = audioplayer;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		audioplayer.removeDialog(3);
    	Audioplayer_1589492674_154654fcfe.access$5300(audioplayer);
    	Audioplayer_1589492674_154654fcfe.access$5500(audioplayer);
    	audioplayer.detailTitle = audioItem.title;
    	audioplayer.detailArtist = "";
    	audioplayer.detailAlbum = "";
    	audioplayer.detailGenre = "";
    	audioplayer.detailComment = "";
    	audioplayer.detailUrl = audioItem.url;
    	Audioplayer_1589492674_154654fcfe.access$5100(audioplayer);
		audioplayer.detailsAvailable = true;
		audioplayer.showDialog(2);
	}
}
