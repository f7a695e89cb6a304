/*
 * Saves a status with known main and busy steps through the app's ScheduleManager against a
 * stubbed backend, reads all statuses back, and compares a text form of each step before and
 * after. The callbacks write into a shared one-element array that the test polls, so the save must
 * report before loading starts. Last, the status list screen is opened to check that the new
 * status's row shows the first dial step's number.
 */
package com.welsanor.inteam.presence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.stubs.server.Backend;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import unnamed.Callbacks;
import unnamed.DialStep;
import unnamed.HangupStep;
import unnamed.Program;
import unnamed.ScheduleManager;
import unnamed.Step;
import unnamed.VoicemailStep;

/**
 * The codecs: a status with dial (every option), voicemail and, over REST, hang-up steps, main
 * and busy, saved and read back through the app's schedule manager, comes back the same over
 * each transport (REST 12-field CSV parameter, legacy routing XML).
 */
@RunWith(RobolectricTestRunner.class)
public class StepCodecTest {
    /**
     * Set at the start of roundTrip; stopBackend stops it after each test.
     */
    private Backend backend;

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void stepsRoundTripOverRest() throws Exception {
        roundTrip(PresenceFlow.REST, true);
    }

    @Test
    public void stepsRoundTripOverLegacy() throws Exception {
        roundTrip(PresenceFlow.LEGACY, false); // the legacy protocol has no hang-up step
    }

    /**
     * Builds a comparable string for a step. Dial steps give ring time, screening, mobile,
     * desk-and-softphone and other number; voicemail gives its greeting; any other step, such as
     * hang-up, reduces to its class name and so compares by type alone.
     */
    private static String text(Step step) {
        if (step instanceof DialStep) {
            DialStep d = (DialStep) step;
            return "dial " + d.getRingTime() + " " + d.getCallScreening() + " " + d.getMobile() + " "
                    + d.getDeskAndSoftphone() + " " + d.getOtherNumber();
        }
        if (step instanceof VoicemailStep) {
            return "voicemail " + ((VoicemailStep) step).getGreeting();
        }
        return step.getClass().getSimpleName();
    }

    private void roundTrip(String serverVersion, boolean hangup) throws Exception {
        backend = PresenceFlow.startBackend(serverVersion);
        PreferenceFragmentCompat settings = PresenceFlow.signInToSettings();
        ScheduleManager manager = ScheduleManager.getInstance(null, null);
        // The two dial steps flip each boolean, and one has a number where the other has an empty
        // string, so each dial option is sent in both states.
        List<Step> main = new ArrayList<>(Arrays.asList(new DialStep(1, 25, true, true, false, "0611122233"),
                new DialStep(2, 15, false, false, true, ""), new VoicemailStep(3, 2)));
        List<Step> busy = new ArrayList<>(Arrays.asList(new VoicemailStep(1, 1)));
        // The hang-up step is added only where the transport supports it, so the legacy test sends
        // a busy list of one voicemail step.
        if (hangup) {
            busy.add(new HangupStep(2));
        }
        // The "|" marker splits main from busy steps, so a step moved from one list to the other
        // changes the sequence and fails the comparison.
        List<String> sent = new ArrayList<>();
        for (Step s : main) sent.add(text(s));
        sent.add("|");
        for (Step s : busy) sent.add(text(s));

        // A one-element array lets the anonymous callbacks hand back a result that the test can
        // poll; it stays null until either callback runs.
        String[] result = {null};
        manager.addStatus(new Program("Codec", "every step", main, busy), new Callbacks.UpdateCallback() {
            @Override
            public void onComplete() {
                result[0] = "saved";
            }

            @Override
            public void onResult(boolean success, String message) {
                result[0] = "failed " + message;
            }
        });
        // Waiting for any result and then expecting "saved" puts the backend's failure message
        // into the assertion if the save was rejected.
        assertTrue(PresenceFlow.await(() -> result[0] != null));
        assertEquals("saved", result[0]);

        Program[] back = {null};
        // result[0] is reused, so the load waits for "loaded" in particular, since it still holds
        // "saved" from the save.
        manager.loadStatuses(new Callbacks.ProgramMapCallback() {
            @Override
            public void onPrograms(Map<String, Program> statuses) {
                // If several statuses are named Codec, the last one in the map's iteration order
                // is kept.
                for (Program p : statuses.values()) {
                    if ("Codec".equals(p.getName())) {
                        back[0] = p;
                    }
                }
                result[0] = "loaded";
            }

            @Override
            public void onResult(boolean success, String message) {
                result[0] = "failed " + message;
            }
        });
        assertTrue(PresenceFlow.await(() -> "loaded".equals(result[0])));
        assertNotNull(back[0]);
        List<String> read = new ArrayList<>();
        // stepsFor(0) and stepsFor(1) are read as main and busy, in the same order the sent list
        // was built.
        for (Step s : back[0].stepsFor(0)) read.add(text(s));
        read.add("|");
        for (Step s : back[0].stepsFor(1)) read.add(text(s));
        assertEquals(sent, read);
        Preference row = settings.findPreference("preference_status");
        assertTrue(PresenceFlow.await(row::isEnabled));
        Activity list = PresenceFlow.open(settings.getActivity(), row::performClick);
        // The list must show a row with exactly this text, which holds the other number sent in
        // the first dial step.
        assertTrue(PresenceFlow.await(() -> PresenceFlow.findRow(list.findViewById(R.id.rvStatus), "Mobile, 0611122233") != null));
    }
}
