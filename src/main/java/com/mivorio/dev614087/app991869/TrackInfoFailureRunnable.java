/*
 * Closes the owner's dialog 3 and shows a long toast saying the track info could not be fetched.
 */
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
    // Dialog 3 is removed before the toast is shown.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
