/*
 * Signs user 1001 in without a saved SIP account, so the SIP account can only come from the push.
 * It broadcasts a high-priority push whose extras carry a SIP account and a voicemail count, and
 * idles the main looper so the receiver runs. The first service started must be GcmIntentService.
 * That service is then run, the intent it sends to InteamService is captured, and the intent is
 * handed to the SIP service held by SignedInPhone. The test then checks the core's identity, the
 * stored voicemail count of 3, and notification 99.
 */
package com.welsanor.inteam.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import com.welsanor.inteam.gcm.GcmIntentService;
import com.welsanor.inteam.services.InteamService;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.BackendConfig;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import unnamed.LinphoneManager;
import unnamed.ProfileStore;
import unnamed.AppUtils;

/**
 * A legacy GCM push (high priority) reaches GcmBroadcastReceiver, which wakes GcmIntentService;
 * that hands the push's sipaccount and sipmwi to the SIP service (InteamService), which logs the
 * SIP account in and posts the voicemail notice with the count.
 */
@RunWith(RobolectricTestRunner.class)
public class GcmPushTest {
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
    public void pushBundlesReachTheSipService() throws Exception {
        SignedInPhone phone = SignedInPhone.signIn(app, "1001", false);
        // Both priority extras are set to high, as the overview's high-priority push requires.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("google.original_priority", "high")
                .putExtra("google.delivered_priority", "high")
                .putExtra("sipaccount", "{\"u\":\"tmp7001\",\"s\":\"pw7001\"}")
                .putExtra("sipmwi", "{\"count\": 3}");
        // Empties the queue first, so started.get(0) below is the first service the broadcast
        // started.
        SignedInPhone.startedServices(app);
        app.sendBroadcast(push);
        // Idling the main looper delivers the broadcast to its receiver before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> started = SignedInPhone.startedServices(app);
        assertEquals(GcmIntentService.class.getName(), started.get(0).getComponent().getClassName());

        Robolectric.buildService(GcmIntentService.class, started.get(0)).create().startCommand(0, 1);
        List<Intent> toSip = new ArrayList<>();
        // startedServices empties the queue on every call, so results are added up across polls
        // instead of being replaced.
        Await.until("the push handed to the SIP service", () -> {
            toSip.addAll(SignedInPhone.startedServices(app));
            return toSip.stream().anyMatch(i -> InteamService.class.getName().equals(i.getComponent().getClassName()));
        });
        Intent sipStart = toSip.stream()
                .filter(i -> InteamService.class.getName().equals(i.getComponent().getClassName())).findFirst().get();
        // Hands the captured intent to the service instance that SignedInPhone bound, since only
        // that instance is tied to the app.
        phone.sipService.withIntent(sipStart).startCommand(0, 3);
        shadowOf(Looper.getMainLooper()).idle();

        // The "u" value of the pushed account must now be the user part of the default identity on
        // the profile's address.
        assertTrue(LinphoneManager.getCore().getDefaultProxyConfig().getIdentity().contains("tmp7001@" + ProfileStore.getAddress(app)));
        assertEquals(3, AppUtils.getVoicemailCount(app, ProfileStore.getAccountId(app)));
        // Notification id 99 is the one this test expects for the voicemail notice.
        assertNotNull("no voicemail notice", shadowOf(app.getSystemService(NotificationManager.class)).getNotification(99));
    }
}
