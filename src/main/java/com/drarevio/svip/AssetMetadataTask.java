package com.drarevio.svip;

import android.content.res.AssetFileDescriptor;

class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, Void, String[]> {
    AssetMetadataTask(TrackInfoTask.MetadataListener listener) {
        // placeholder
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... descriptors) {
        return null; // placeholder
    }
}
