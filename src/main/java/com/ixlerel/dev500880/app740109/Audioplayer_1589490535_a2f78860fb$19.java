/*
 * Closes the progress dialog for fetching track info and shows a long toast saying the track info
 * could not be retrieved.
 */
package com.ixlerel.dev500880.app740109;

import android.widget.Toast;

final class Audioplayer_1589490535_a2f78860fb$19
    implements Runnable
{

    final Audioplayer_1589492177_fec5b2882a owner;

    Audioplayer_1589490535_a2f78860fb$19(Audioplayer_1589492177_fec5b2882a owner)
    {
        this.owner = owner;
    }

	@Override
    public final void run()
    {
        owner.removeDialog(Audioplayer_1589492177_fec5b2882a.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
