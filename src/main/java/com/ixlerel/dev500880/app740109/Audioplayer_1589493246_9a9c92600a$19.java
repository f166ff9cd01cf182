/*
 * Removes the identify dialog and shows a long toast saying track info could not be fetched,
 * leaving metadataTask and the info fields as they were.
 */
package com.ixlerel.dev500880.app740109;

import android.widget.Toast;

final class Audioplayer_1589493246_9a9c92600a$19 implements Runnable
{
  final Audioplayer_1589493246_9a9c92600a owner;

  Audioplayer_1589493246_9a9c92600a$19(Audioplayer_1589493246_9a9c92600a outer)
  {
    this.owner = outer;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(Audioplayer_1589493246_9a9c92600a.DIALOG_IDENTIFY);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
