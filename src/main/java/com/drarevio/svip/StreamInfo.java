package com.drarevio.svip;

class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo();

    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;

    static StreamInfo empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return ""; // placeholder
    }
}
