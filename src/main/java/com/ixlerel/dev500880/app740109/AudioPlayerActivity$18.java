/*
 * Opens the track-info dialog for one item when no details were fetched. It closes the progress
 * dialog, clears infoTask and pendingTrack, and fills only the item's title and description.
 */
package com.ixlerel.dev500880.app740109;

final class AudioPlayerActivity$18 implements Runnable {
    final Audioplayer_1589492674_154654fcfe activity;
    final AudioItem item;

    AudioPlayerActivity$18(Audioplayer_1589492674_154654fcfe audioPlayerActivity, AudioItem audioItem) {
        this.activity = audioPlayerActivity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audioplayer_1589492674_154654fcfe.DIALOG_PROGRESS);
        this.activity.infoTask = null;
        this.activity.pendingTrack = null;
        this.activity.trackInfoTitle = this.item.title;
        // No track info exists on this path, so all detail fields are blanked.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        // showingTrackInfo is set before showDialog, in the same order as the callback path that
        // does have track info.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audioplayer_1589492674_154654fcfe.DIALOG_TRACK_INFO);
    }
}
