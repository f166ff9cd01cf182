/*
 * Ends a failed track-info request by removing the progress dialog and showing a long toast,
 * leaving the owner's task, pending item and track-info fields unchanged.
 */
package com.ixlerel.dev500880.app740109;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    private final Audioplayer_1589492177_fec5b2882a owner;

    TrackInfoErrorRunnable(final Audioplayer_1589492177_fec5b2882a owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audioplayer_1589492177_fec5b2882a.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
