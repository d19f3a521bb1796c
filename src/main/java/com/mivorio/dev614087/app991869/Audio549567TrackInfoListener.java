/*
 * Receives the result of a track-info lookup for one AudioItem and fills Audio549567's info
 * fields. Title and description come from the item, and artist, album and year come from the
 * TrackInfo when there is one; then dialog 2 opens.
 */
package com.mivorio.dev614087.app991869;

final class Audio549567TrackInfoListener implements TrackInfoCallback {
    final Audio549567 activity;
    final AudioItem item;

    Audio549567TrackInfoListener(Audio549567 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the info is filled in and dialog 2 is shown.
        activity.removeDialog(3);
        // The lookup is over, so the pending item and task are dropped.
        activity.pendingItem = null;
        activity.pendingTask = null;
        // Show the track info
        activity.trackInfoTitle = item.title;
        // With no track info, artist, album and year become empty strings rather than null.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Always empty on this path, whether or not a TrackInfo arrived.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Set before dialog 2 is shown.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
