/*
 * Numbers start at 0 and the title empty; empty() returns one shared instance, so changing its
 * fields changes it for every caller.
 */
package com.drarevio.svip;

/** The figures of a SHOUTcast-style server's /7.html page. */
class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo();

    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String songTitle = "";

    static StreamInfo empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
