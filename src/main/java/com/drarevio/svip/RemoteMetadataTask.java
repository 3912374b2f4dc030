package com.drarevio.svip;

class RemoteMetadataTask extends TrackInfoTask<String, Void, String[]> {
    RemoteMetadataTask(TrackInfoTask.MetadataListener listener) {
        // placeholder
    }

    @Override
    protected String[] doInBackground(String... uris) {
        return null; // placeholder
    }
}
