/*
 * Turns one asset descriptor into a metadata array: doInBackground builds it, and onPostExecute
 * passes entries 0 to 3 in order to the listener, so readMetadata must return at least four.
 */
package com.drarevio.svip;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a bundled file's metadata from its AssetFileDescriptor, which it closes. A file that
 * cannot be read gives all nulls, so the listener is always answered.
 */
class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, Void, String[]> {
    private final TrackInfoTask.MetadataListener listener;

    AssetMetadataTask(TrackInfoTask.MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read.
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit the retriever to this asset's own bytes inside the
            // packed file.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            // Four nulls, the same shape a successful read hands to onPostExecute.
            return new String[4];
        } finally {
            // Runs on both paths, releasing the retriever before the descriptor is closed.
            release(retriever);
            try {
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(String[] metadata) {
        listener.onMetadata(metadata[0], metadata[1], metadata[2], metadata[3]);
    }
}
