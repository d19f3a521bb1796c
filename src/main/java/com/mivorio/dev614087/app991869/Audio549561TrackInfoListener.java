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
		// A null trackInfo clears artist, album and genre to empty strings. Lyrics are always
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
		owner.infoLyrics = "";
		owner.infoDescription = this.item.description;

		owner.updateInfoText();
		owner.canShowLyrics = true;
		owner.showDialog(2);
	}
}
