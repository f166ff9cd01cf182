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
    this.owner.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
