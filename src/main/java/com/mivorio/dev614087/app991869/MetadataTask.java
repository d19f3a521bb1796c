/*
 * Base type for the track lookups. It shares readTags, so every subclass turns a retriever's tags
 * into a TrackInfo the same way.
 */
package com.mivorio.dev614087.app991869;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/** A background lookup of a track's details; the screens keep the running one to cancel it. */
public abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R> {

    /** The tags the retriever found, or null when it found none. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        // extractMetadata gives null for a key the source lacks, so each field may be null on its
        // own.
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        if (info.artist == null && info.album == null && info.year == null && info.genre == null) {
            return null;
        }
        return info;
    }
}
