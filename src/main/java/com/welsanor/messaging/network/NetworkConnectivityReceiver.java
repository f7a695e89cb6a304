/*
 * Turns connectivity broadcasts into messages for the XMPP connection handler. The receiver
 * compares the active network's type name with the one stored in default shared preferences and
 * records the new value. It then posts a type-changed message when the two differ, followed by a
 * connected or disconnected message. Nothing is stored or sent while the application or its
 * messaging service is absent.
 */
package com.welsanor.messaging.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Message;
import android.preference.PreferenceManager;

import com.welsanor.messaging.common.Messaging;

import java.util.LinkedList;
import java.util.List;

import unnamed.XmppConnectionManager;
import unnamed.Logger2;

/**
 * Broadcast receiver that will listen to network state change events and
 * appropriately respond to them.
 */
public class NetworkConnectivityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        boolean connected = false;
        boolean typeChanged = false;

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        // Returning here skips the commit, so the stored network name stays as it was and the next
        // broadcast compares against it.
        if (Messaging.getInstance().getApplication() == null || Messaging.getInstance().getApplication().getMessagingService() == null) {
            return;
        }

        String lastActiveNetwork = preferences.getString("com.welsanor.messaging.pref.last.active.network", "");

        if (networkInfo != null) {
            connected = true;

            String activeNetworkName = networkInfo.getTypeName();
            // A first connection is compared against the empty default, so, for example, a stored
            // "" and an active "WIFI" count as a change.
            if (!activeNetworkName.equals(lastActiveNetwork)) {
                editor.putString("com.welsanor.messaging.pref.last.active.network", activeNetworkName);
                typeChanged = true;
            }
        } else {
            connected = false;

            // Losing the network counts as a change only if a name was stored, so repeated
            // disconnect broadcasts with "" stored report just the disconnection.
            if (lastActiveNetwork.length() != 0) {
                typeChanged = true;
            }

            editor.putString("com.welsanor.messaging.pref.last.active.network", "");
        }
        editor.commit();

        List<String> messages = new LinkedList<String>();
        if (typeChanged) {
            Logger2.log("onNetworkTypeChanged()");
            messages.add("XmppConnectionUtils.NETWORK_TYPE_CHANGED");
        }

        if (connected) {
            Logger2.log("onNetworkConnected()");
            messages.add("XmppConnectionUtils.NETWORK_CONNECTED");
        } else {
            Logger2.log("onNetworkDisconnected()");
            messages.add("XmppConnectionUtils.NETWORK_DISCONNECTED");
        }

        // Each message carries the string in obj and its hashCode in what, and the list order
        // sends the type change before the connection state.
        for (String message : messages) {
            XmppConnectionManager.ConnectionHandler connectHandler = XmppConnectionManager.getInstance(context).getConnectionHandler();
            Message msg = connectHandler.obtainMessage();
            msg.what = message.hashCode();
            msg.obj = message;
            connectHandler.sendMessage(msg);
        }
    }
}
