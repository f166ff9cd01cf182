package com.ixlerel.dev500880.app740109;

final class Audioplayer_1589492674_154654fcfe$17 implements InfoCallback {
	final Audioplayer_1589492674_154654fcfe audioplayer;
	final AudioItem audioItem;

	Audioplayer_1589492674_154654fcfe$17(Audioplayer_1589492674_154654fcfe audioplayer, AudioItem audioItem) {
		this.audioplayer = audioplayer;
		this.audioItem = audioItem;
	}

	@Override
	public final void onInfoLoaded(TrackInfo trackInfo) {
		audioplayer.removeDialog(3);
    	Audioplayer_1589492674_154654fcfe.access$5300(audioplayer);
    	audioplayer.detailTitle = audioItem.title;
    	if (trackInfo != null) {
    		audioplayer.detailArtist = trackInfo.artist;
    		audioplayer.detailAlbum = trackInfo.album;
    		audioplayer.detailGenre = trackInfo.genre;
    	} else {
    		audioplayer.detailArtist = "";
    		audioplayer.detailAlbum = "";
    		audioplayer.detailGenre = "";
    	}
    	audioplayer.detailComment = "";
    	audioplayer.detailUrl = audioItem.url;
    	Audioplayer_1589492674_154654fcfe.access$5100(audioplayer);
		audioplayer.detailsAvailable = true;
		Audioplayer_1589492674_154654fcfe.access$5500(audioplayer);
		audioplayer.showDialog(2);
	}
}
