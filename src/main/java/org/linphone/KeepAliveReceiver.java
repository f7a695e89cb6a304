package org.linphone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.linphone.core.LinphoneCore;

import unnamed.LinphoneManager;
import unnamed.Logger2;

/**
 * Keeps the SIP registration fresh across screen changes: when the screen comes back on, the
 * registrations are refreshed at once, so a phone that slept past its expiry is reachable again
 * without waiting for the next periodic refresh.
 */
public class KeepAliveReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        LinphoneCore core = LinphoneManager.getCoreIfAvailable();
        if (core == null || intent == null) {
            return;
        }
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            Logger2.debug("Screen on: refreshing registrations");
            core.refreshRegisters();
        }
    }
}
