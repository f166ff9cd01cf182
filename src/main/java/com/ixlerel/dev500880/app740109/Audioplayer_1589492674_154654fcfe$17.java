/*
 * Fills the player's track-info fields from a TrackInfo result and opens the track-info dialog in
 * place of the progress dialog. A null result leaves artist, album and year empty, while title and
 * description always come from the audio item.
 */
package com.ixlerel.dev500880.app740109;

final class Audioplayer_1589492674_154654fcfe$17 implements InfoCallback {
	final Audioplayer_1589492674_154654fcfe audioplayer;
	final AudioItem audioItem;

	Audioplayer_1589492674_154654fcfe$17(Audioplayer_1589492674_154654fcfe audioplayer, AudioItem audioItem) {
		this.audioplayer = audioplayer;
		this.audioItem = audioItem;
	}

	@Override
	public final void onInfo(TrackInfo trackInfo) {
		audioplayer.removeDialog(Audioplayer_1589492674_154654fcfe.DIALOG_PROGRESS);
    	audioplayer.infoTask = null;
    	audioplayer.trackInfoTitle = audioItem.title;
    	if (trackInfo != null) {
    		audioplayer.trackInfoArtist = trackInfo.artist;
    		audioplayer.trackInfoAlbum = trackInfo.album;
    		audioplayer.trackInfoYear = trackInfo.year;
    	} else {
    		audioplayer.trackInfoArtist = "";
    		audioplayer.trackInfoAlbum = "";
    		audioplayer.trackInfoYear = "";
    	}
    	audioplayer.trackInfoShoutcast = "";
    	audioplayer.trackInfoDescription = audioItem.description;
    	// The scroll position is reset so each track's info opens at the top.
    	audioplayer.trackInfoScrollY = 0;
		audioplayer.showingTrackInfo = true;
		audioplayer.pendingTrack = null;
		audioplayer.showDialog(Audioplayer_1589492674_154654fcfe.DIALOG_TRACK_INFO);
	}
}
