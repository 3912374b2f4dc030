package com.drarevio.svip;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the cache may go to the network, judged from the device's active network. Its callers
 * pass no Context, so AudioCacheService.onCreate, which every caller follows, sets the
 * application context here.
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
