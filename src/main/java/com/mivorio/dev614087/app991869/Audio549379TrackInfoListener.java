/*
 * Gets the result of a tag lookup for one item and ends that lookup before it fills any field.
 * Only the artist, album and year come from the info; everything else comes from the item or is
 * reset.
 */
package com.mivorio.dev614087.app991869;

/**
 * Fills the track info fields from the fetched info and shows dialog 2 in place of dialog 3.
 */
final class Audio549379TrackInfoListener implements TrackInfoCallback {
	final Audio549379 audio;
	final AudioItem item;
	Audio549379TrackInfoListener(Audio549379 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.audio.removeDialog(Audio549379.DIALOG_TRACK_INFO_WAITING);
		
		// The lookup has ended.
		this.audio.trackInfoTask = null;
		this.audio.trackInfoItem = null;
		
		this.audio.trackInfoTitle = this.item.title;
		// A null info still shows the dialog, with empty artist, album and year.
		if (info != null) {
			// Tags are copied as given, so a missing value inside a non-null info is not replaced
			// by an empty string.
			this.audio.trackInfoArtist = info.artist;
			this.audio.trackInfoAlbum = info.album;
			this.audio.trackInfoYear = info.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		// The shoutcast field is emptied on both branches.
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		// Scroll goes back to 0 for the new item.
		this.audio.trackInfoScrollY = 0;
		// This flag is set before showDialog.
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(Audio549379.DIALOG_TRACK_INFO);
	}

	
}
