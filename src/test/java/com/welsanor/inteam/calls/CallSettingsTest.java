/*
 * Checks that the settings' video box and call rate decide the SDP offer of the next outgoing
 * video call. The offer is read from the INVITE that the SIP stack writes to the Android log. The
 * test enables video and sets the rate, then places a video call, captures its offer and ends it.
 * It then clears the box and checks that a video call no longer offers video.
 */
package com.welsanor.inteam.calls;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.activities.MainActivity;
import com.welsanor.inteam.start.LoginFlow;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.BackendConfig;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCore;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import unnamed.CallManager;
import unnamed.LinphoneManager;

/** The settings' call rate and video box decide what the next video call offers. */
@RunWith(RobolectricTestRunner.class)
public class CallSettingsTest {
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
    public void callRateAndVideoBoxShapeTheNextOffer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = CallsFlow.signInRegistered(app, "1001");
        PreferenceFragmentCompat settings = LoginFlow.openSettings(main);
        CheckBoxPreference video = (CheckBoxPreference) settings.findPreference(app.getString(R.string.pref_enable_disable_video_ui));
        video.performClick();
        if (!video.isChecked()) {
            // A click toggles the box, so if it started checked the first click cleared it; the
            // second click guarantees it ends up checked either way.
            video.performClick();
        }
        // call rate 3: 768 kbit/s
        settings.findPreference(app.getString(R.string.pref_call_rate)).callChangeListener("3");

        String offer = nextVideoCallOffer();
        // The offer must carry a video line with H264 and a bandwidth line matching the chosen
        // rate.
        assertTrue(offer, offer.contains("m=video") && offer.contains("H264/90000") && offer.contains("b=AS:768"));

        video.performClick();
        assertFalse(video.isChecked());
        offer = nextVideoCallOffer();
        // placeCall still asks for video, yet with the box cleared the offer has no video line.
        assertFalse(offer, offer.contains("m=video"));
    }

    /** The SDP of the INVITE that a video call to 1002 sends (as the SIP stack logs it); the call is ended. */
    private static String nextVideoCallOffer() throws Exception {
        LinphoneCore core = LinphoneManager.getCore();
        // Clearing the log first keeps an INVITE from an earlier call from being matched.
        ShadowLog.clear();
        CallManager.getInstance().placeCall(core.interpretUrl("1002"), true);
        String[] invite = new String[1];
        CallsFlow.await("the INVITE", () -> {
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                // The message must hold both the INVITE request line and the SDP audio line, so it
                // is the full request with its body; the last match wins.
                if (item.msg != null && item.msg.contains("INVITE sip:1002@") && item.msg.contains("m=audio")) {
                    invite[0] = item.msg;
                }
            }
            return invite[0] != null;
        });
        core.terminateAllCalls();
        // Waiting for zero calls leaves the core idle, so the next call starts with no call in
        // progress.
        CallsFlow.await("the end of the call", () -> core.getCallsNb() == 0);
        return invite[0];
    }
}
