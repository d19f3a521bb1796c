/*
 * showTrackInfo may be called off the main thread. It posts to the handler, which removes dialog
 * 3, clears pendingItem and pendingTask, stores the six fields and shows dialog 2. onCreateDialog
 * builds dialog 2 from an empty track-info layout. fillTrackInfo, which overrides a
 * PlaylistActivity hook, writes the fields into that dialog's views, so the fields must be set
 * before the dialog is shown.
 */
package com.mivorio.dev614087.app991869;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * A PlaylistActivity whose dialog 2 shows the track-info layout: the title, then artist, album,
 * year, station and description, each hidden when empty. The screen's pieces fill the fields.
 */
abstract class TrackInfoActivity extends PlaylistActivity {
    /**
     * The field is volatile so that a value written off the main thread is seen when getLastError
     * reads it.
     */
    volatile String lastBadHtml;
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

    TrackInfoActivity(int titleRes, int filesRes, int titlesRes, int descriptionsRes, int typesRes, int rowLayoutRes,
            Class<?> manager, String managerPrefix) {
        super(titleRes, filesRes, titlesRes, descriptionsRes, typesRes, rowLayoutRes, manager, managerPrefix);
    }

    @Override
    String getLastError() {
        return lastBadHtml;
    }

    /** Shows the track's info with the station's data, once dialog 3 has closed. */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // All of these steps run on the main thread, where dialogs and the shared fields
                // are touched.
                removeDialog(3);
                pendingItem = null;
                pendingTask = null;
                trackInfoTitle = getTrackTitle(item, result);
                // Artist, album and year are blanked so a previous track's values never show, and
                // their rows hide.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoShoutcast = getStationText(result);
                trackInfoDescription = item.description;
                showDialog(2);
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // The inflated view carries no data; fillTrackInfo fills in the texts afterwards.
            return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                    .setView(LayoutInflater.from(this).inflate(R.layout.audio_track_info, null))
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        // Any other dialog id is left to PlaylistActivity.
        return super.onCreateDialog(id);
    }

    @Override
    void fillTrackInfo(Dialog dialog) {
        ((TextView) dialog.findViewById(R.id.title_text)).setText(TextUtils.isEmpty(trackInfoTitle) ?
                getString(R.string.track_has_no_title) : trackInfoTitle);
        // The four arrays run in parallel, with index i of each belonging to the same row. Adding
        // a field means adding an entry to all four in the same position.
        String[] values = {trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription};
        int[] headings = {R.id.artist_heading, R.id.album_heading, R.id.year_heading, R.id.shoutcast_heading, R.id.description_heading};
        int[] lines = {R.id.artist_line, R.id.album_line, R.id.year_line, R.id.shoutcast_line, R.id.description_line};
        int[] texts = {R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text};
        for (int i = 0; i < values.length; i++) {
            // isEmpty treats null and "" alike, so a row hides in both cases.
            int visibility = TextUtils.isEmpty(values[i]) ? View.GONE : View.VISIBLE;
            dialog.findViewById(headings[i]).setVisibility(visibility);
            dialog.findViewById(lines[i]).setVisibility(visibility);
            TextView text = (TextView) dialog.findViewById(texts[i]);
            // The text is still set when hidden, so a row never keeps an earlier track's value.
            text.setText(values[i]);
            text.setVisibility(visibility);
        }
    }
}
