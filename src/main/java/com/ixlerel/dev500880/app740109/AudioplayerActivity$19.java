package com.ixlerel.dev500880.app740109;

import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable {
    final Audioplayer_1589493246_9a9c92600a owner;

    AudioplayerActivity$19(Audioplayer_1589493246_9a9c92600a audioplayer) {
        this.owner = audioplayer;
    }

    /**
     * Only removes dialog 3 and shows a long toast. No info fields or showingTrackInfo are changed.
     */
    @Override
    public final void run() {
        this.owner.removeDialog(Audioplayer_1589493246_9a9c92600a.DIALOG_IDENTIFY);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
