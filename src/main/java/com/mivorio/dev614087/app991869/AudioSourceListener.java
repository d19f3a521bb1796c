package com.mivorio.dev614087.app991869;

/**
 * Passes loader callbacks on to the owning activity for one item.
 */
final class AudioSourceListener implements AudioSourceLoader.ItemCallback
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
    Audio549573.access$3300(this.owner, this.item, result);
  }

  @Override
  public final void onStatusMessage(String message, int code)
  {
    // Only codes -3 and -1 store the message. Codes 0, -2 and any other value leave it unchanged.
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
