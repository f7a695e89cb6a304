package com.welsanor.inteam.background;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import java.util.ArrayList;
import java.util.List;
import com.welsanor.inteam.activities.MainActivity;
import com.welsanor.inteam.deep.link.DeepLinkActivity;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.BackendConfig;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.RootApplication;
import org.linphone.core.LinphoneCore;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import unnamed.LinphoneManager;

/**
 * A deep link inteam://dial/NUMBER opened while signed in (SIP service up) dials NUMBER at
 * once (the call screen opens) and hands over to the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkDialTest {
    private Backend backend;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start(BackendConfig.withDefaultSeed());
    }

    @After
    public void stopBackend() {
        try {
            LinphoneManager.destroyInstance(); // the SIP core is process-wide: end the one this test made
        } catch (IllegalArgumentException e) {
            // a core an earlier test's app made (its receivers are not this app's)
        }
        backend.stop();
    }

    @Test
    public void linkDialsTheNumber() throws Exception {
        SignedInPhone.signIn(app, "1001");
        // The link is opened only after registration succeeds, so the later call check is not
        // mixed up with a failed registration.
        Await.until("the SIP service bound and registered", () -> ((RootApplication) app).getRootService() != null
                && LinphoneManager.getInstance() != null
                && LinphoneManager.getInstance().getRegistrationState() == LinphoneCore.RegistrationState.RegistrationOk);

        // setup() runs the activity through its start-up, which is when it reads the URI and
        // dials.
        DeepLinkActivity link = Robolectric.buildActivity(DeepLinkActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("inteam://dial/2000"))).setup().get();

        List<String> opened = new ArrayList<>();
        // getNextStartedActivity returns null once the queue is empty, so the loop collects every
        // activity the link started.
        for (Intent next; (next = shadowOf(link).getNextStartedActivity()) != null; ) {
            opened.add(next.getComponent().getClassName());
        }
        // The message lists the opened class names, so a failure shows where the link went
        // instead.
        assertTrue(opened.toString(), opened.contains(MainActivity.class.getName()));
        assertTrue(link.isFinishing());
        // The core can be null while it is not available. The check also needs exactly one call,
        // so a second dial would fail it.
        Await.until("a call to 2000", () -> {
            LinphoneCore core = LinphoneManager.getCoreIfAvailable();
            return core != null && core.getCallsNb() == 1
                    && "2000".equals(core.getCalls()[0].getRemoteAddress().getUserName());
        });
    }
}
