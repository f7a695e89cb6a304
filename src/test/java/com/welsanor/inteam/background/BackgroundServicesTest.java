package com.welsanor.inteam.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.messaging.MessagingService;
import com.welsanor.inteam.services.InteamJobService;
import com.welsanor.inteam.services.InteamService;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.BackendConfig;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotification;
import unnamed.LinphoneManager;

/**
 * Background services. The SIP service runs in the foreground with the SIP registration
 * state in its notice; after a reboot (BootReceiver) or the end of doze (DozeModeReceiver) the
 * SIP and messaging services start again; the job service starts the SIP service and ends its job
 * when the service reports back.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundServicesTest {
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
    public void servicesRunInForegroundAndRestart() throws Exception {
        SignedInPhone phone = SignedInPhone.signIn(app, "1001");
        InteamService sip = phone.sipService.get();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        String registered = app.getString(R.string.notification_registered);
        Await.until("the foreground notice shows the registration", () -> {
            Notification n = shadowOf(notifications).getNotification(1);
            return n != null && registered.equals(String.valueOf(((ShadowNotification) shadowOf(n)).getContentText()));
        });
        assertEquals(1, shadowOf(sip).getLastForegroundNotificationId());
        assertFalse(shadowOf(sip).isForegroundStopped());

        for (String action : new String[] {Intent.ACTION_BOOT_COMPLETED, "android.os.action.LIGHT_DEVICE_IDLE_MODE_CHANGED"}) {
            SignedInPhone.startedServices(app);
            app.sendBroadcast(new Intent(action));
            shadowOf(Looper.getMainLooper()).idle();
            List<Intent> started = SignedInPhone.startedServices(app);
            assertTrue(action, started.stream().anyMatch(i -> InteamService.class.getName().equals(i.getComponent().getClassName())));
            assertTrue(action, started.stream().anyMatch(i -> MessagingService.class.getName().equals(i.getComponent().getClassName())));
        }

        InteamJobService job = Robolectric.buildService(InteamJobService.class).create().get();
        SignedInPhone.startedServices(app);
        assertTrue(job.onStartJob(null));
        List<Intent> started = SignedInPhone.startedServices(app);
        assertEquals(InteamService.class.getName(), started.get(0).getComponent().getClassName());
        phone.sipService.withIntent(started.get(0)).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the job was not finished", shadowOf(job).getIsJobFinished());
    }
}
