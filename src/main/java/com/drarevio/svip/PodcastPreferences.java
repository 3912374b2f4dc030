package com.drarevio.svip;

import android.content.Context;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * STREAM is the only mode the app has.
     */
    static PodcastMode getPodcastMode(Context context) {
        return PodcastMode.STREAM;
    }
}
