/*
 * Base of the background lookup tasks. A subclass runs on AsyncTask and answers through
 * StreamInfoListener or MetadataListener. It can use the static helpers to read metadata from a
 * MediaMetadataRetriever and release it.
 */
package com.drarevio.svip;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

abstract class TrackInfoTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    interface StreamInfoListener {
        void onStreamInfo(StreamInfo info);
    }

    interface MetadataListener {
        void onMetadata(String title, String artist, String album, String year);
    }

    /**
     * Reads title, artist, album and year from a retriever whose data source is set. Missing
     * values are null.
     */
    static String[] readMetadata(MediaMetadataRetriever retriever) {
        // The order is fixed as title, artist, album, year, matching the onMetadata parameters.
        return new String[]{retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
    }

    /**
     * An IOException from release is logged, not rethrown, so callers can release from a finally
     * block.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
