/*
 * Checks the BMS alarm path end to end: 1001 signs in and registers with a stub backend, the SIP
 * peer script sends the alarm event, and PttSteps.deliverToService passes the service start intent
 * it leads to on to PushToTalkService. The test then watches three outputs: the tones recorded by
 * Robolectric, the backend's alarm record for the acknowledgement, and the "displayMissedCount"
 * local broadcasts for count updates. record reads the backend's alarm list while holding the
 * backend state's lock.
 */
package com.welsanor.inteam.ptt;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.ToneGenerator;
import android.support.v4.content.LocalBroadcastManager;
import com.welsanor.inteam.calls.CallsFlow;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.BackendConfig;
import com.welsanor.pushtotalk.services.PushToTalkService;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToneGenerator;
import unnamed.AppUtils;
import unnamed.MissedCallCounter;

/** The SIP event X-frSIP-BMS-Alarm sounds the alarm, is acknowledged and the missed alarms are counted. */
@RunWith(RobolectricTestRunner.class)
public class BmsAlarmEventTest {
    private Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start(BackendConfig.withDefaultSeed());
    }

    @After
    public void stopBackend() {
        // Call handling is shut down before the backend it talks to is stopped.
        CallsFlow.shutDown();
        backend.stop();
    }

    @Test
    public void alarmEventSoundsAcknowledgesAndCountsMissedAlarms() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CallsFlow.signInRegistered(app, "1001");
        // Counts "displayMissedCount" broadcasts; the receiver runs on the main thread while await
        // polls it.
        AtomicInteger counted = new AtomicInteger();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                counted.incrementAndGet();
            }
        }, new IntentFilter("displayMissedCount"));
        // alarm returns the backend's id for the new alarm, which the event carries as
        // frSIPBMSAlarmId.
        String first = alarm("Smoke in ward 3");
        raise(app, first);
        CallsFlow.await("the alarm tone", () -> ShadowToneGenerator.getPlayedTones().size() == 1);
        assertEquals(ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK, ShadowToneGenerator.getPlayedTones().get(0).type());
        // Two seconds, as the event's frSIPBMSAlarmAlertDuration: 2 header asked.
        assertEquals(2, ShadowToneGenerator.getPlayedTones().get(0).duration().getSeconds());
        // Acknowledging sets "missed" to "0" and records this device's key as acknowledgedBy.
        CallsFlow.await("the acknowledgement", () -> "0".equals(record(first).get("missed")));
        assertEquals(AppUtils.getPackageDeviceKey(app), record(first).get("acknowledgedBy"));

        // counting starts with this alarm; one this phone never got stays missed and is counted at the next
        CallsFlow.await("the first count", () -> counted.get() == 1);
        assertEquals(0, MissedCallCounter.getInstance().getMissedCount(app));
        // Puts more than a second between the first alarm and the two added next.
        Thread.sleep(1100);
        // Door open is added but never raised, so it stays missed; Water leak is raised and
        // acknowledged, which leaves a missed count of 1.
        alarm("Door open");
        raise(app, alarm("Water leak"));
        CallsFlow.await("the missed count", () -> counted.get() == 2);
        assertEquals(1, MissedCallCounter.getInstance().getMissedCount(app));
    }

    private String alarm(String description) {
        // Every alarm here is for 1001 and starts out missed.
        return backend.addAlarm("1001", "A7", "Facility", "OP2", "cfg9", description, true);
    }

    private void raise(Application app, String id) throws Exception {
        PttSteps.peerEvent("1001", "X-frSIP-BMS-Alarm", "frSIPBMSAlarmAlertDuration: 2", "frSIPBMSAlarmId: " + id);
        // Retried until an intent with ALARM_NOTIFY has been handed over, since the event reaches
        // the app asynchronously.
        CallsFlow.await("the alarm intent", () -> PttSteps.deliverToService(app, PushToTalkService.ALARM_NOTIFY));
    }

    private Map<String, Object> record(String id) {
        // The backend changes its state from its own threads, so the list is read under the
        // state's lock.
        synchronized (backend.state()) {
            for (Map<String, Object> alarm : backend.state().accounts.get("1001").alarms) {
                if (id.equals(alarm.get("id"))) {
                    return alarm;
                }
            }
        }
        // No alarm has that id.
        return null;
    }
}
