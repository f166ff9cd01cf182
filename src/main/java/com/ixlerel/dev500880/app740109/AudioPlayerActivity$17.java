package com.ixlerel.dev500880.app740109;

final class AudioPlayerActivity$17 implements InfoCallback {
    final AudioPlayerActivity activity;
    final AudioItem item;

    AudioPlayerActivity$17(AudioPlayerActivity audioPlayerActivity, AudioItem audioItem) {
        this.activity = audioPlayerActivity;
        this.item = audioItem;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.activity.removeDialog(3);
        AudioPlayerActivity.access$5300(this.activity);
        this.activity.itemName = this.item.name;
        if (trackInfo != null) {
            this.activity.artist = trackInfo.artist;
            this.activity.album = trackInfo.album;
            this.activity.genre = trackInfo.genre;
        } else {
            this.activity.artist = "";
            this.activity.album = "";
            this.activity.genre = "";
        }
        // Cleared on every load, with or without track info.
        this.activity.extra = "";
        this.activity.itemPath = this.item.path;
        AudioPlayerActivity.access$5100(this.activity);
        this.activity.showInfo = true;
        AudioPlayerActivity.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}
