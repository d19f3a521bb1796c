/*
 * TrackInfoCallback for one item: closes dialog 3, ends the lookup, fills the owner's info from
 * the item plus the artist, album and genre in the result, then shows dialog 2.
 */
package com.mivorio.dev614087.app991869;

final class Audio549561TrackInfoListener implements
		TrackInfoCallback {
	final AudioItem item;
	final Audio549561 owner;

	Audio549561TrackInfoListener(Audio549561 audio,
			AudioItem audioItem) {
		this.owner = audio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.endLookup();
		owner.infoTitle = this.item.title;
		// A null trackInfo clears artist, album and genre to empty strings. Station text is always
		// reset.
		if (trackInfo != null) {
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoGenre = trackInfo.genre;
		} else {
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}
		owner.infoStation = "";
		owner.infoDescription = this.item.description;

		// The text is rebuilt only after every field is set, and trackInfoShown is set before
		// dialog 2 opens.
		owner.updateInfoText();
		owner.trackInfoShown = true;
		owner.showDialog(2);
	}
}
