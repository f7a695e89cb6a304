/*
 * Keeps one process-wide object that listens for headset connection and SCO audio state broadcasts
 * and holds a headset profile proxy that arrives asynchronously. start must run first: until then
 * adapter and headset stay null, so every availability check reports false. Routing puts the audio
 * manager into communication mode and starts SCO, and the later SCO broadcast sets scoConnected.
 * isBluetoothConnected combines that flag with the audio manager's own SCO flag. destroy stops
 * SCO, unregisters the receiver and releases the proxy.
 */
package org.linphone;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import unnamed.Logger2;

/**
 * Follows the Bluetooth headset (the HEADSET profile) and routes call audio to it over SCO: the
 * call screens and push-to-talk ask whether a headset is there, whether audio goes to it, and
 * move audio to it or back to the phone.
 */
public class BluetoothManager extends BroadcastReceiver implements BluetoothProfile.ServiceListener {
    /**
     * Created lazily under the class lock by getInstance; only the first caller's context is used,
     * and later contexts are ignored.
     */
    private static BluetoothManager instance;

    private final Context context;
    private final AudioManager audioManager;
    private BluetoothAdapter adapter;
    private BluetoothHeadset headset;
    private boolean started;
    /**
     * Set by onReceive and disableBluetoothSco and read without the lock by isBluetoothConnected,
     * hence volatile.
     */
    private volatile boolean scoConnected;

    private BluetoothManager(Context context) {
        // The application context is kept so the long-lived singleton never holds the caller's
        // activity; registering and unregistering both go through this same context.
        this.context = context.getApplicationContext();
        this.audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static synchronized BluetoothManager getInstance(Context context) {
        if (instance == null) {
            instance = new BluetoothManager(context);
        }
        return instance;
    }

    /** Starts following the headset; nothing happens on devices without Bluetooth. */
    public synchronized void start() {
        // Repeated calls do nothing, but with no adapter started stays false, so a later call
        // tries again.
        if (started) {
            return;
        }
        adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return;
        }
        started = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        context.registerReceiver(this, filter);
        try {
            // The proxy comes later through onServiceConnected; if permission is refused, the
            // receiver stays registered, headset stays null and availability reports false.
            adapter.getProfileProxy(context, this, BluetoothProfile.HEADSET);
        } catch (SecurityException e) {
            Logger2.warn("BluetoothManager: no Bluetooth permission: " + e);
        }
    }

    public synchronized void destroy() {
        // SCO is stopped even when start never ran or found no adapter.
        disableBluetoothSco();
        if (started) {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered; that case is ignored.
                context.unregisterReceiver(this);
            } catch (IllegalArgumentException e) {
                // not registered any more
            }
            started = false;
        }
        if (adapter != null && headset != null) {
            adapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
        }
        headset = null;
    }

    /** A headset is connected to the phone. */
    public boolean isBluetoothHeadsetAvailable() {
        // The field is read once so that onServiceDisconnected nulling it cannot break the null
        // check and the later use.
        BluetoothHeadset current = headset;
        try {
            return adapter != null && adapter.isEnabled() && current != null && !current.getConnectedDevices().isEmpty();
        } catch (SecurityException e) {
            return false;
        }
    }

    public boolean isHeadsetConnected() {
        return isBluetoothHeadsetAvailable();
    }

    /** Call audio goes to the headset now. */
    public boolean isBluetoothConnected() {
        return scoConnected || (audioManager != null && audioManager.isBluetoothScoOn());
    }

    public boolean isAudioConnected() {
        return isBluetoothConnected();
    }

    public void routeAudioToBluetooth() {
        if (audioManager == null || !isBluetoothHeadsetAvailable()) {
            return;
        }
        // Nothing here sets scoConnected; it turns true only when the SCO state broadcast reports
        // connected.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.startBluetoothSco();
        audioManager.setBluetoothScoOn(true);
    }

    public void disableBluetoothSco() {
        if (audioManager == null) {
            return;
        }
        audioManager.stopBluetoothSco();
        audioManager.setBluetoothScoOn(false);
        // Cleared directly rather than waiting for the broadcast, so toggleAudio sees the phone
        // route at once.
        scoConnected = false;
    }

    /** Moves audio to the headset, or back to the phone when it is on the headset. */
    public void toggleAudio() {
        if (isBluetoothConnected()) {
            disableBluetoothSco();
        } else {
            routeAudioToBluetooth();
        }
    }

    @Override
    public void onServiceConnected(int profile, BluetoothProfile proxy) {
        if (profile == BluetoothProfile.HEADSET) {
            headset = (BluetoothHeadset) proxy;
        }
    }

    @Override
    public void onServiceDisconnected(int profile) {
        if (profile == BluetoothProfile.HEADSET) {
            headset = null;
            disableBluetoothSco();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
            int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
            // Any other state, such as connecting, or a missing extra, which defaults to
            // disconnected, counts as not connected.
            scoConnected = state == AudioManager.SCO_AUDIO_STATE_CONNECTED;
        } else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
            int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
            // When the headset drops while audio is on it, SCO is stopped and audio returns to the
            // phone.
            if (state == BluetoothProfile.STATE_DISCONNECTED && isBluetoothConnected()) {
                disableBluetoothSco();
            }
        }
    }
}
