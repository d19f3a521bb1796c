/*
 * Runnable that closes dialog 3, ends the lookup, fills the owner's info from the item alone
 * (title and description, other fields blank), refreshes the text, then shows dialog 2.
 */
package com.mivorio.dev614087.app991869;

final class Audio549561Refresher implements Runnable {
	final AudioItem item;
	final Audio549561 owner;

	Audio549561Refresher(Audio549561 audio,
			AudioItem audioItem) {
		this.owner = audio;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.endLookup();
		owner.infoTitle = this.item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoStation = "";
		owner.infoDescription = this.item.description;
		owner.updateInfoText();
		owner.trackInfoShown = true;
		owner.showDialog(2);
	}
}
