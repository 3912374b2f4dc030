package com.drarevio.svip;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the app may go to the network, judged from the device's active network. Its callers
 * pass no Context, so AudioCacheService.onCreate and Playlist.isExpandable, which come before
 * every other caller, set the application context here.
 */
final class ConnectionPolicy {
    static volatile Context context;

    static boolean isAllowed() {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    static boolean canDownload() {
        return isAllowed();
    }
}
