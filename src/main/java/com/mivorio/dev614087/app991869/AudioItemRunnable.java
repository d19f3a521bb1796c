/*
 * Runs when track details are unavailable: it shows the item's title and URL as track info with
 * the other fields blank, and switches the owner from dialog 3 to dialog 2.
 */
package com.mivorio.dev614087.app991869;

final class AudioItemRunnable
  implements Runnable
{
  final AudioItem item;
  final Audio549573 owner;

  AudioItemRunnable(Audio549573 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    // Clearing these marks the request as finished, so the owner holds no stale reference to it.
    this.owner.pendingItem = null;
    this.owner.pendingTask = null;
    this.owner.infoTitle = this.item.title;
    this.owner.infoArtist = "";
    this.owner.infoAlbum = "";
    this.owner.infoGenre = "";
    this.owner.infoComment = "";
    this.owner.infoUrl = this.item.url;
    this.owner.updateInfoText();
    this.owner.trackInfoShown = true;
    this.owner.showDialog(2);
  }
}
