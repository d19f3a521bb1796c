package com.mivorio.dev614087.app991869;

import android.widget.Toast;

final class TrackInfoFailureRunnable
  implements Runnable
{
  final Audio549573 owner;

  TrackInfoFailureRunnable(Audio549573 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    // A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the toast is shown.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
