package com.drarevio.svip;

import android.os.AsyncTask;

abstract class TrackInfoTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    interface StreamInfoListener {
        void onStreamInfo(StreamInfo info);
    }

    interface MetadataListener {
        void onMetadata(String title, String artist, String album, String year);
    }
}
