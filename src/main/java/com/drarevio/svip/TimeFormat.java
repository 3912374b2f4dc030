/*
 * Formats milliseconds as minutes:seconds, so 125999 gives 2:05; negative times show 0:00.
 */
package com.drarevio.svip;

import java.util.Locale;

final class TimeFormat {
    static String format(int millis) {
        int seconds = Math.max(0, millis) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
