package com.welsanor.inteam.ptt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import com.welsanor.pushtotalk.services.PushToTalkService;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.linphone.RootApplication;

/** What the push-to-talk and alarm tests share: the SIP peer's events and the service's start intents. */
final class PttSteps {
    private PttSteps() {
    }

    /** The SIP peer sends {@code user} a SUBSCRIBE of {@code event} with the header lines (tools/sip-peer.sh event). */
    static void peerEvent(String user, String event, String... headers) throws Exception {
        File root = new File(".").getCanonicalFile();
        while (!new File(root, "tools/sip-peer.sh").exists()) {
            root = root.getParentFile();
        }
        List<String> command = new ArrayList<>(Arrays.asList(new File(root, "tools/sip-peer.sh").getPath(), "event", user, event));
        command.addAll(Arrays.asList(headers));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!process.waitFor(30, TimeUnit.SECONDS) || process.exitValue() != 0) {
            throw new AssertionError("sip-peer event: " + out);
        }
    }

    /**
     * Hands the intents the app started PushToTalkService with to the running (bound) service, as the
     * phone does (Robolectric only records them); true when one had {@code action}.
     */
    static boolean deliverToService(Application app, String action) {
        PushToTalkService service = ((RootApplication) app).getPushToTalkService();
        boolean found = false;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent() != null && PushToTalkService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, 1);
                found |= action.equals(intent.getAction());
            }
        }
        return found;
    }
}
