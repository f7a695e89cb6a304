/*
 * Sets up a phone with a paired Bluetooth headset and signs 1001 in registered. It places a call
 * to 1002 and waits until the call's streams are running. The headset is then connected and
 * disconnected through A2DP state broadcasts, and the test checks BluetoothManager's state after
 * each. Finally, with the speaker on, a wired-headset plug broadcast must turn the speaker off.
 * Each broadcast is followed by idling the main looper so its receiver runs before the assertion.
 */
package com.welsanor.inteam.calls;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.BackendConfig;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.BluetoothManager;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.ui.AddressText;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import unnamed.LinphoneManager;

/** During a call a Bluetooth headset takes the audio and gives it back; a wired headset turns the speaker off. */
@RunWith(RobolectricTestRunner.class)
public class AudioRoutingTest {
    private Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start(BackendConfig.withDefaultSeed());
    }

    /**
     * Shuts the calls down before stopping the backend.
     */
    @After
    public void stop() {
        CallsFlow.shutDown();
        backend.stop();
    }

    @Test
    public void bluetoothAndWiredHeadsetRouteTheCall() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // a phone with a paired Bluetooth headset
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The shadow headset is registered as the adapter's HEADSET proxy, so the app's profile
        // lookup gets this instance.
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        CallsFlow.signInRegistered(app, "1001");
        LinphoneCore core = LinphoneManager.getCore();

        AddressText number = new AddressText(app, null);
        number.setText("1002");
        LinphoneManager.getInstance().newOutgoingCall(number);
        // The Bluetooth checks begin only once the call's streams are running.
        CallsFlow.await("the call", () -> core.getCurrentCall() != null
                && core.getCurrentCall().getState() == LinphoneCall.State.StreamsRunning);

        // the headset connects during the call: the audio goes to it; it leaves: back to the phone
        shadowOf(headset).addConnectedDevice(device);
        app.sendBroadcast(a2dpState(BluetoothProfile.STATE_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(BluetoothManager.getInstance(app).isBluetoothConnected());
        // The device is removed before the disconnect broadcast, mirroring the connect order
        // above.
        shadowOf(headset).removeDevice(device);
        app.sendBroadcast(a2dpState(BluetoothProfile.STATE_DISCONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(BluetoothManager.getInstance(app).isBluetoothConnected());

        // on the speaker, a wired headset is plugged in: the speaker goes off
        LinphoneManager.getInstance().speakerOn();
        // Confirms the speaker is on first, so the assertion after the plug shows the broadcast
        // turned it off.
        assertTrue(core.isSpeakerEnabled());
        // A "state" of 1 in ACTION_HEADSET_PLUG means a headset was plugged in.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(core.isSpeakerEnabled());
    }

    /**
     * Builds an A2DP connection-state broadcast with the given BluetoothProfile state, such as
     * STATE_CONNECTED.
     */
    private static Intent a2dpState(int state) {
        return new Intent("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED")
                .putExtra(BluetoothProfile.EXTRA_STATE, state);
    }
}
