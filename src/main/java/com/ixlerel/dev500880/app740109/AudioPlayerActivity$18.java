package com.ixlerel.dev500880.app740109;

final class AudioPlayerActivity$18 implements Runnable {
    final AudioPlayerActivity activity;
    final AudioItem item;

    AudioPlayerActivity$18(AudioPlayerActivity audioPlayerActivity, AudioItem audioItem) {
        this.activity = audioPlayerActivity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        AudioPlayerActivity.access$5300(this.activity);
        AudioPlayerActivity.access$5500(this.activity);
        this.activity.itemName = this.item.name;
        // No track info exists on this path, so all detail fields are blanked.
        this.activity.artist = "";
        this.activity.album = "";
        this.activity.genre = "";
        this.activity.extra = "";
        this.activity.itemPath = this.item.path;
        AudioPlayerActivity.access$5100(this.activity);
        this.activity.showInfo = true;
        this.activity.showDialog(2);
    }
}
