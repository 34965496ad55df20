/*
 * Caches the system's connectivity flag in a static field, so any thread can ask cheaply without
 * querying ConnectivityManager.
 */
package com.cytalia.music.chebbilal.aghani.pro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Keeps what the last CONNECTIVITY_CHANGE broadcast said; connected until told otherwise.
 */
public class ConnectivityChecker extends BroadcastReceiver {

    private static volatile boolean connected = true;

    public static boolean isConnected() {
        return connected;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are ignored, and a missing EXTRA_NO_CONNECTIVITY counts as connected.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()))
            connected = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
    }
}
