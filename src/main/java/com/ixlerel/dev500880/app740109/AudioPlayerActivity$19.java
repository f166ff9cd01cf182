/*
 * Ends a failed track-info request by closing the progress dialog and showing a long toast saying
 * the track info could not be fetched.
 */
package com.ixlerel.dev500880.app740109;

import android.widget.Toast;

final class AudioPlayerActivity$19 implements Runnable {
    final Audioplayer_1589492674_154654fcfe activity;

    AudioPlayerActivity$19(Audioplayer_1589492674_154654fcfe audioPlayerActivity) {
        this.activity = audioPlayerActivity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audioplayer_1589492674_154654fcfe.DIALOG_PROGRESS);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
