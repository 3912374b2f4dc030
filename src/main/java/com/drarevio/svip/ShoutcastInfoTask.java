package com.drarevio.svip;

class ShoutcastInfoTask extends TrackInfoTask<String, Void, StreamInfo> {
    ShoutcastInfoTask(TrackInfoTask.StreamInfoListener listener) {
        // placeholder
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        return null; // placeholder
    }
}
