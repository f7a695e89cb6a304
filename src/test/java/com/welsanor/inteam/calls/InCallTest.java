/*
 * One Robolectric test presses the call screen's controls during an answered call to 1002 and
 * checks the SIP core after each press. It covers mute, speaker, hold and resume on the same
 * button, and a DTMF digit from the pad. It finally ends the call. The DTMF send is confirmed
 * through a log handler installed on the core's factory.
 */
package com.welsanor.inteam.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.activities.CallScreenActivity;
import com.welsanor.inteam.activities.MainActivity;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.BackendConfig;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreFactory;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import unnamed.LinphoneManager;

/** In a call the screen's buttons mute, switch the speaker, hold and resume (re-INVITE), send DTMF from the pad and end the call. */
@RunWith(RobolectricTestRunner.class)
public class InCallTest {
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
    public void callControls() throws Exception {
        MainActivity main = CallsFlow.signInRegistered(RuntimeEnvironment.getApplication(), "1001");
        CallsFlow.dial(main, "1002");
        CallScreenActivity screen = CallsFlow.awaitCallScreen(main);
        // Controls are pressed only once media is running; hold and DTMF need an established call.
        CallsFlow.await("the answered call", () -> CallsFlow.currentCall() != null
                && CallsFlow.currentCall().getState() == LinphoneCall.State.StreamsRunning);
        LinphoneCore core = LinphoneManager.getCore();

        screen.findViewById(R.id.flMute).performClick();
        assertTrue(core.isMicMuted());
        screen.findViewById(R.id.flSpeaker).performClick();
        // Each assertion expects a single click to turn the feature on, so both mute and speaker
        // must start off.
        assertTrue(core.isSpeakerEnabled());

        screen.findViewById(R.id.flHold).performClick();
        // The same hold button toggles: the first press pauses the call and the second resumes it.
        CallsFlow.await("hold", () -> CallsFlow.currentCall().getState() == LinphoneCall.State.Paused);
        assertTrue("the microphone stays muted on hold", core.isMicMuted());
        screen.findViewById(R.id.flHold).performClick();
        CallsFlow.await("resume", () -> CallsFlow.currentCall().getState() == LinphoneCall.State.StreamsRunning);
        assertTrue("the microphone stays muted on resume", core.isMicMuted());

        // A thread-safe list lets the handler add messages while the test streams over them.
        List<String> coreLog = new CopyOnWriteArrayList<>();
        // The handler is installed only after hold and resume, so only later core messages are
        // collected.
        LinphoneCoreFactory.instance().setLogHandler((tag, level, levelText, message, e) -> coreLog.add(message));
        screen.findViewById(R.id.flDialpad).performClick();
        // Idling shows the pad before its key is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.llFive).performClick();
        assertEquals("5", ((TextView) screen.findViewById(R.id.tvInputDtmf)).getText().toString());
        // The core logs a message beginning "DTMF 5" when the digit goes to the call; on failure,
        // the collected log is included in the message.
        assertTrue("the digit went to the call: " + coreLog, coreLog.stream().anyMatch(m -> m.startsWith("DTMF 5")));
        screen.findViewById(R.id.fabAction).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        screen.findViewById(R.id.flEndCall).performClick();
        CallsFlow.await("the call to end", () -> core.getCallsNb() == 0);
        // Once no calls remain, the core also reports that it is not in a call.
        assertFalse(core.isIncall());
    }
}
