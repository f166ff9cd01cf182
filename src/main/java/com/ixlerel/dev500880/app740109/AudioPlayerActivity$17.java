/*
 * Takes the track info fetched for one item, closes the progress dialog, copies the details into
 * the activity's track-info fields and opens the track-info dialog.
 */
package com.ixlerel.dev500880.app740109;

final class AudioPlayerActivity$17 implements InfoCallback {
    final Audioplayer_1589492674_154654fcfe activity;
    final AudioItem item;

    AudioPlayerActivity$17(Audioplayer_1589492674_154654fcfe audioPlayerActivity, AudioItem audioItem) {
        this.activity = audioPlayerActivity;
        this.item = audioItem;
    }

    @Override
    public final void onInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(Audioplayer_1589492674_154654fcfe.DIALOG_PROGRESS);
        // Clearing infoTask drops the finished request from the activity.
        this.activity.infoTask = null;
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Cleared on every load, with or without track info.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The dialog opens scrolled to the top, and pendingTrack is cleared before showDialog.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.pendingTrack = null;
        this.activity.showDialog(Audioplayer_1589492674_154654fcfe.DIALOG_TRACK_INFO);
    }
}
