/*
 * Shows the track-info dialog for an audio item without any looked-up details. It drops the
 * progress dialog and clears infoTask and pendingTrack. Title and description come from the item,
 * while artist, album, year and shoutcast text stay empty.
 */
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
		audioplayer.removeDialog(Audioplayer_1589492674_154654fcfe.DIALOG_PROGRESS);
    	audioplayer.infoTask = null;
    	audioplayer.pendingTrack = null;
    	audioplayer.trackInfoTitle = audioItem.title;
    	audioplayer.trackInfoArtist = "";
    	audioplayer.trackInfoAlbum = "";
    	audioplayer.trackInfoYear = "";
    	audioplayer.trackInfoShoutcast = "";
    	audioplayer.trackInfoDescription = audioItem.description;
    	audioplayer.trackInfoScrollY = 0;
		audioplayer.showingTrackInfo = true;
		audioplayer.showDialog(Audioplayer_1589492674_154654fcfe.DIALOG_TRACK_INFO);
	}
}
