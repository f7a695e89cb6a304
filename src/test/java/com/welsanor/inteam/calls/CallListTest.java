package com.welsanor.inteam.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.activities.CallScreenActivity;
import com.welsanor.inteam.activities.MainActivity;
import com.welsanor.inteam.start.LoginFlow;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.BackendConfig;
import com.welsanor.pushtotalk.services.PushToTalkService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.RootApplication;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.ui.AddressText;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import unnamed.ConferenceFragment;
import unnamed.LinphoneManager;

/**
 * With two calls going on after a third (answered from the peer) ends, the main screen brings
 * the call list; it switches between the calls, holds one and merges both into a local conference.
 */
@RunWith(RobolectricTestRunner.class)
public class CallListTest {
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
    public void callListSwitchesHoldsAndMerges() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = CallsFlow.signInRegistered(app, "1001");
        LinphoneCore core = LinphoneManager.getCore();
        LinphoneCall first = dial(main, core, "1002");
        LinphoneCall second = dial(main, core, "1003");
        CallsFlow.await("the first call held", () -> first.getState() == LinphoneCall.State.Paused);

        // the peer calls in, the call is answered (the second goes on hold) and then ended
        Intent intent = answerAndEndPeerCall(app, main, core, 3, second);
        CallScreenActivity screen = Robolectric.buildActivity(CallScreenActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = screen.findViewById(R.id.rvMoreCalls);
        row(list, 0);
        assertEquals(2, list.getChildCount());

        // the held second call's button switches to it (the first stays held), a second tap holds it
        row(list, 1).findViewById(R.id.flHold).performClick();
        CallsFlow.await("the switch to the second call", () -> second.getState() == LinphoneCall.State.StreamsRunning);
        assertEquals(LinphoneCall.State.Paused, first.getState());
        row(list, 1).findViewById(R.id.flHold).performClick();
        CallsFlow.await("the second call held", () -> second.getState() == LinphoneCall.State.Paused);

        // merge: both calls and this phone in a local conference, on the conference screen
        row(list, 1).findViewById(R.id.flMerge).performClick();
        CallsFlow.await("the conference", () -> core.getConferenceSize() == 3
                && first.getState() == LinphoneCall.State.StreamsRunning && second.getState() == LinphoneCall.State.StreamsRunning);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(String.valueOf(screen.getSupportFragmentManager().getFragments()), screen.getSupportFragmentManager()
                .getFragments().stream().anyMatch(fragment -> fragment instanceof ConferenceFragment && fragment.isAdded()));
    }

    @Test
    public void callListAnswersARingingCall() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = CallsFlow.signInRegistered(app, "1001");
        LinphoneCore core = LinphoneManager.getCore();
        LinphoneCall first = dial(main, core, "1002");

        // the peer calls in, the call is answered (the first goes on hold) and then ended
        Intent intent = answerAndEndPeerCall(app, main, core, 2, first);
        ActivityController<CallScreenActivity> screen = Robolectric.buildActivity(CallScreenActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();

        // the peer calls in again; back on the call list, the ringing call's row answers it
        CallsFlow.peerCalls("1001");
        LinphoneCall[] incoming = new LinphoneCall[1];
        CallsFlow.await("the ringing call", () -> {
            for (LinphoneCall call : core.getCalls()) {
                if (call.getState() == LinphoneCall.State.IncomingReceived) {
                    incoming[0] = call;
                }
            }
            return incoming[0] != null;
        });
        screen.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = screen.get().findViewById(R.id.rvMoreCalls);
        row(list, 0);
        assertEquals(2, list.getChildCount());
        View ringingRow = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.llIncomingCallOptions).getVisibility() == View.VISIBLE) {
                ringingRow = list.getChildAt(i);
            }
        }
        assertNotNull("no ringing row", ringingRow);
        ringingRow.findViewById(R.id.btnAnswer).performClick();
        CallsFlow.await("the call answered from the list", () -> incoming[0].getState() == LinphoneCall.State.StreamsRunning);
        assertEquals(LinphoneCall.State.Paused, first.getState());
    }

    /**
     * The peer calls in and the call is answered (held goes on hold, calls in all) and then ended;
     * RootService brings the main screen back with CALL_LIST, whose call screen's intent is returned.
     */
    private static Intent answerAndEndPeerCall(Application app, MainActivity main, LinphoneCore core, int calls, LinphoneCall held) throws Exception {
        CallsFlow.peerCalls("1001");
        CallScreenActivity ringing = CallsFlow.awaitCallScreen(main);
        ringing.findViewById(R.id.answerCall).performClick();
        CallsFlow.await("the answered call", () -> core.getCallsNb() == calls && held.getState() == LinphoneCall.State.Paused
                && core.getCurrentCall() != null && core.getCurrentCall().getState() == LinphoneCall.State.StreamsRunning);
        shadowOf(Looper.getMainLooper()).idle();
        ringing.findViewById(R.id.flEndCall).performClick();

        // RootService brings the main screen back with CALL_LIST, which opens the call list
        Intent[] back = new Intent[1];
        CallsFlow.await("the main screen with the call list", () -> {
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (next.hasExtra("org.linphone.RootMainActivity.CALL_LIST")) {
                    back[0] = next;
                }
            }
            return back[0] != null;
        });
        // with a call going on the app binds push-to-talk with the HAS_ACTIVE_CALL action: Robolectric
        // hands out the service's binder only for the intents it was told (LoginFlow: plain ones)
        Intent ptt = new Intent(app, PushToTalkService.class).setAction("com.welsanor.pushtotalk.services.RootPushToTalkService.HAS_ACTIVE_CALL");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(ptt, new ComponentName(app, PushToTalkService.class),
                ((RootApplication) app).getPushToTalkService().onBind(ptt));
        MainActivity main2 = Robolectric.buildActivity(MainActivity.class, back[0]).setup().get();
        Intent intent = LoginFlow.awaitStarted(main2, CallScreenActivity.class);
        assertNotNull("no call screen", intent);
        return intent;
    }

    /** Types number into the dialer's address field and taps call; the peer answers. */
    private static LinphoneCall dial(MainActivity main, LinphoneCore core, String number) throws InterruptedException {
        ((AddressText) main.findViewById(R.id.Adress)).setText(number);
        main.findViewById(R.id.Call).performClick();
        CallsFlow.await("the call to " + number, () -> core.getCurrentCall() != null
                && number.equals(core.getCurrentCall().getRemoteAddress().getUserName())
                && core.getCurrentCall().getState() == LinphoneCall.State.StreamsRunning);
        assertNotNull("no call screen", LoginFlow.awaitStarted(main, CallScreenActivity.class));
        return core.getCurrentCall();
    }

    /** The list's row at position, laid out as the screen shows it. */
    private static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(position);
    }
}
