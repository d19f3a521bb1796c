/*
 * Fills the owner's track info fields from a TrackInfo result, using blanks when none came back.
 * It then clears the pending request and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev614087.app991869;

final class AudioTrackInfoCallback
  implements TrackInfoCallback
{
  final AudioItem item;
  final Audio549573 owner;

  AudioTrackInfoCallback(Audio549573 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    this.owner.pendingItem = null;
    this.owner.pendingTask = null;
    this.owner.infoTitle = this.item.title;
    // A null trackInfo still shows the dialog, with the item's title and URL but empty artist,
    // album and genre.
    if (trackInfo != null)
    {
      this.owner.infoArtist = trackInfo.artist;
      this.owner.infoAlbum = trackInfo.album;
      this.owner.infoGenre = trackInfo.genre;
    }
    else
    {
      this.owner.infoArtist = "";
      this.owner.infoAlbum = "";
      this.owner.infoGenre = "";
    }
    this.owner.infoComment = "";
    this.owner.infoUrl = this.item.url;
    this.owner.updateInfoText();
    this.owner.trackInfoShown = true;
    this.owner.showDialog(2);
  }
}
