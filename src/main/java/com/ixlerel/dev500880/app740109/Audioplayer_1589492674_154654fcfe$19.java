/*
 * Closes the progress dialog and shows a long toast saying track info could not be got; no
 * track-info fields are changed and no dialog is opened.
 */
package com.ixlerel.dev500880.app740109;

import android.widget.Toast;

final class Audioplayer_1589492674_154654fcfe$19 implements Runnable {
	final Audioplayer_1589492674_154654fcfe audioplayer;

	Audioplayer_1589492674_154654fcfe$19(Audioplayer_1589492674_154654fcfe audioplayer) {
		this.audioplayer = audioplayer;
	}

	@Override
	public final void run() {
		audioplayer.removeDialog(Audioplayer_1589492674_154654fcfe.DIALOG_PROGRESS);
		Toast.makeText(
			audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG
		).show();
	}
}
