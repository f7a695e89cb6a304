/*
 * Signs user 1001 in, then runs InteamFirebaseMessagingService with a new-token intent. It waits
 * until the backend lists a device for 1001 with that registration id, and until DeviceRegistrar
 * reports status 1. It then drains the started-service queue, runs the service again with a
 * messaging event, and checks that InteamService and MessagingService were both started.
 */
package com.welsanor.inteam.background;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.welsanor.inteam.fcm.InteamFirebaseMessagingService;
import com.welsanor.inteam.messaging.MessagingService;
import com.welsanor.inteam.services.InteamService;
import com.welsanor.inteam.start.LoginFlow;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.BackendConfig;
import com.welsanor.inteam.stubs.server.BackendState;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import unnamed.DeviceRegistrar;

/**
 * Push through the Firebase stand-in. A new push token reaching InteamFirebaseMessagingService
 * is registered with the backend (device/register, DeviceRegistrar: status 1); a delivered push
 * message starts the SIP and messaging services.
 */
@RunWith(RobolectricTestRunner.class)
public class FcmPushTest {
    private Backend backend;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start(BackendConfig.withDefaultSeed());
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void newTokenIsRegisteredAndPushStartsServices() throws Exception {
        LoginFlow.signIn(app, "1001");
        // Each startCommand uses its own start id, 1 here and 2 for the push below.
        Robolectric.buildService(InteamFirebaseMessagingService.class,
                new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra(FirebaseMessagingService.EXTRA_TOKEN, "fcm-7f3a"))
                .create().startCommand(0, 1);
        // The device map is read under the state's lock, the same lock the backend state is edited
        // under in the other tests.
        Await.until("device/register with the token", () -> {
            BackendState state = backend.state();
            synchronized (state) {
                return state.accounts.get("1001").devices.values().stream()
                        .anyMatch(d -> "fcm-7f3a".equals(d.info.get("registrationId")));
            }
        });
        Await.until("registration status 1", () -> DeviceRegistrar.getRegistrationStatus(app) == 1);

        // Drains the queue so the list taken after the push holds only the services that the push
        // started.
        SignedInPhone.startedServices(app);
        Robolectric.buildService(InteamFirebaseMessagingService.class,
                new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("from", "1234"))
                .create().startCommand(0, 2);
        List<Intent> started = SignedInPhone.startedServices(app);
        assertTrue(started.stream().anyMatch(i -> InteamService.class.getName().equals(i.getComponent().getClassName())));
        assertTrue(started.stream().anyMatch(i -> MessagingService.class.getName().equals(i.getComponent().getClassName())));
    }
}
