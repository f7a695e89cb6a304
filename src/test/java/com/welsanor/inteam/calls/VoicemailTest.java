/*
 * Tests the voicemail notification: after sign-in the peer's voicemail box answers with two new
 * messages and the test waits for notification 99 with the matching title. The second test reads
 * RootService's private subscription through reflection, refreshes the registration and waits for
 * the earlier subscription to report Terminated.
 */
package com.welsanor.inteam.calls;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.BackendConfig;
import java.lang.reflect.Field;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.RootApplication;
import org.linphone.RootService;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import unnamed.LinphoneManager;

/** The voicemail box's message-summary NOTIFY ("Voice-Message: 2/0") gives the voicemail notification. */
@RunWith(RobolectricTestRunner.class)
public class VoicemailTest {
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
    public void messageSummaryGivesTheNotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CallsFlow.signInRegistered(app, "1001");
        // the peer's voicemail box answers the SUBSCRIBE with "Voice-Message: 2/0"
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The voicemail notification is posted with id 99.
        CallsFlow.await("voicemail notification", () -> shadowOf(notifications).getNotification(99) != null);
        // The title carries the new-message count from the NOTIFY, here 2.
        assertEquals("Youve got new voice mail: 2",
                shadowOf(shadowOf(notifications).getNotification(99)).getContentTitle().toString());
    }

    @Test
    public void registrationRefreshEndsTheEarlierSubscription() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CallsFlow.signInRegistered(app, "1001");
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        CallsFlow.await("voicemail notification", () -> shadowOf(notifications).getNotification(99) != null);
        // nothing on screen changes (the count stays 2), so the service's subscription is read
        Field field = RootService.class.getDeclaredField("voicemailSubscription");
        field.setAccessible(true);
        // Holds the subscription made at sign-in, before the refresh.
        Object first = field.get(((RootApplication) app).getRootService());
        // Re-registering makes the service subscribe again.
        LinphoneManager.getCore().refreshRegisters();
        // the service runs in the foreground here, so the refreshed registration subscribes again
        CallsFlow.await("the earlier voicemail subscription to end", () -> first.toString().endsWith("(Terminated)"));
    }
}
