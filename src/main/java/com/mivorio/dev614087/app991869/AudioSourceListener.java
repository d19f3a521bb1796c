/*
 * Forwards a loaded result to the owner's showTrackInfo. On error, it stores the message only for
 * some codes.
 */
package com.mivorio.dev614087.app991869;

final class AudioSourceListener implements Loader.ItemCallback
{
  final AudioItem item;
  final Audio549573 owner;

  AudioSourceListener(Audio549573 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onLoaded(LoadResult result)
  {
    this.owner.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 fall out of the switch and reach the assignment; every other code
    // returns without storing the message.
    switch (code)
    {
    default:
      return;
    case -2:
    case 0:
      return;
    case -3:
    case -1:
    }
    this.owner.sourceMessage = message;
  }
}
