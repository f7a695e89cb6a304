package org.linphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import unnamed.LinphoneManager;

/**
 * Receives the system's connectivity changes while RootService runs: tells the SIP core (which
 * marks the network unreachable or reachable again and re-registers) and passes the change on to
 * the app as the local broadcast NETWORK_CHANGE, which the main screen's status banner follows.
 */
public class NetworkManager extends BroadcastReceiver {

    public static final String NETWORK_CHANGE = "org.linphone.NetworkManager.NETWORK_CHANGE";

    /** getNetworkType values. */
    public static final int TYPE_NONE = 0;
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_MOBILE = 2;

    public NetworkManager() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LinphoneManager manager = LinphoneManager.getInstance();
        if (manager != null && LinphoneManager.getCoreIfAvailable() != null) {
            manager.updateNetworkState();
        }
        Intent change = new Intent(NETWORK_CHANGE);
        change.putExtra("networkType", getNetworkType(context));
        LocalBroadcastManager.getInstance(context).sendBroadcast(change);
    }

    /**
     * 0 when there is no connected network, 1 on Wi-Fi (or Ethernet), 2 on mobile data.
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return TYPE_NONE;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_ETHERNET:
                return TYPE_WIFI;
            default:
                return TYPE_MOBILE;
        }
    }
}
