package com.drarevio.svip;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a remote file's metadata from its address. An address that cannot be read gives all
 * nulls, so the listener is always answered.
 */
class RemoteMetadataTask extends TrackInfoTask<String, Void, String[]> {
    private final TrackInfoTask.MetadataListener listener;

    RemoteMetadataTask(TrackInfoTask.MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readMetadata(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return new String[4];
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] metadata) {
        listener.onMetadata(metadata[0], metadata[1], metadata[2], metadata[3]);
    }
}
