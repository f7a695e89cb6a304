package com.welsanor.broadcast.receivers;

import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.linphone.BluetoothManager;
import org.linphone.core.LinphoneCore;

import unnamed.LinphoneManager;
import unnamed.Logger2;

/**
 * Follows a Bluetooth headset during calls: when one connects while a call is up the call audio
 * goes to it, and when it disconnects the audio returns to the earpiece.
 */
public class BluetoothHeadsetActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        LinphoneManager manager = LinphoneManager.getInstance();
        LinphoneCore core = LinphoneManager.getCoreIfAvailable();
        if (manager == null || core == null || intent == null) {
            return;
        }
        int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
        boolean inCall = core.getCallsNb() > 0;
        if (state == BluetoothProfile.STATE_CONNECTED && inCall) {
            Logger2.debug("Bluetooth headset connected during a call");
            BluetoothManager.getInstance(context).routeAudioToBluetooth();
        } else if (state == BluetoothProfile.STATE_DISCONNECTED && inCall) {
            Logger2.debug("Bluetooth headset disconnected during a call");
            manager.speakerOff();
        }
    }
}
