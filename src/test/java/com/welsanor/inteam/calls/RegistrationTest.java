/*
 * Tests the SIP registration and the status banner: after sign-in the peer must log a REGISTER of
 * 1001, then the test marks the network unreachable and waits for the banner to show the failure
 * text. After a tap on the banner and the network's return, it waits for a new REGISTERED line and
 * RegistrationOk, then for the banner's connected text. Peer log counts are compared with earlier
 * counts, never with fixed numbers.
 */
package com.welsanor.inteam.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.TextView;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.activities.MainActivity;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.BackendConfig;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCore;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import unnamed.LinphoneManager;

/** After the login the SIP account registers with the peer; a lost registration turns the banner red (a tap re-registers) and green when it is back. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start(BackendConfig.withDefaultSeed());
    }

    @After
    public void stop() {
        CallsFlow.shutDown();
        backend.stop();
    }

    @Test
    public void registersAndReRegistersFromTheRedBanner() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Counted before sign-in, so only this sign-in's REGISTER makes the count grow.
        int registered = CallsFlow.peerLogLines("REGISTERED 1001 ");
        MainActivity main = CallsFlow.signInRegistered(app, "1001");
        assertTrue("the peer saw no REGISTER of 1001", CallsFlow.peerLogLines("REGISTERED 1001 ") > registered);

        // the network goes: the banner turns red and a tap on it asks for a new registration
        LinphoneCore core = LinphoneManager.getCore();
        // The core's own reachability switch stands for the lost network.
        core.setNetworkReachable(false);
        View banner = main.findViewById(R.id.rlStatus);
        TextView text = main.findViewById(R.id.tvStatus);
        // Both the visible banner and its failure text are required.
        CallsFlow.await("red banner", () -> banner.getVisibility() == View.VISIBLE
                && app.getString(R.string.failed_to_connect).contentEquals(text.getText()));
        // True only when the banner has a click listener, the one that asks for re-registration.
        assertTrue(banner.performClick());

        // Baseline for the second registration.
        int before = CallsFlow.peerLogLines("REGISTERED 1001 ");
        core.setNetworkReachable(true);
        // The peer must log a new REGISTER and the app must report RegistrationOk; either alone is
        // not enough.
        CallsFlow.await("registration again", () -> CallsFlow.peerLogLines("REGISTERED 1001 ") > before
                && LinphoneManager.getInstance().getRegistrationState() == LinphoneCore.RegistrationState.RegistrationOk);
        // The banner text follows the state on the main thread, so it is awaited separately.
        CallsFlow.await("green banner", () -> app.getString(R.string.connected).contentEquals(text.getText()));
        // The default proxy config agrees with the app's registration state.
        assertEquals(LinphoneCore.RegistrationState.RegistrationOk, core.getDefaultProxyConfig().getState());
    }
}
