/*
 * Reads a bundled asset's tags with MediaMetadataRetriever and hands them, or null on any failure,
 * to the callback in onPostExecute. Only the first descriptor is read, and the task closes that
 * descriptor itself.
 */
package com.mivorio.dev614087.app991869;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled track. */
class AssetInfoTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length limit reading to this asset's byte range inside the file
            // descriptor.
            retriever.setDataSource(descriptors[0].getFileDescriptor(), descriptors[0].getStartOffset(), descriptors[0].getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A null result still reaches onPostExecute, so the callback must accept null info.
            return null;
        } finally {
            try {
                // Release runs before close, so the retriever is freed even when closing the
                // descriptor throws.
                retriever.release();
                descriptors[0].close();
            } catch (IOException e) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
