package com.drarevio.svip;

final class ConnectionPolicy {
    static boolean isAllowed() {
        return false; // placeholder
    }

    static boolean canDownload() {
        return false; // placeholder
    }
}
