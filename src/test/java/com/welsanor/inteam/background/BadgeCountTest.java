package com.welsanor.inteam.background;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import com.welsanor.inteam.activities.SplashActivity;
import com.welsanor.inteam.messaging.MessagingService;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.BackendConfig;
import com.welsanor.messaging.common.Messaging;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCore;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import unnamed.LinphoneManager;
import unnamed.XmppConnectionManager;

/**
 * The app-icon badge. After a missed call, a chat message that arrives (and is notified)
 * puts missed calls plus unread chats on the launcher icon (BADGE_COUNT_UPDATE for the launcher
 * activity).
 */
@RunWith(RobolectricTestRunner.class)
public class BadgeCountTest {
    private Backend backend;
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<MessagingService> messaging;
    private XMPPTCPConnection bob;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start(BackendConfig.withDefaultSeed());
    }

    @After
    public void stop() {
        if (bob != null) {
            bob.disconnect();
        }
        Messaging.cancelRefreshTimer();
        if (messaging != null) {
            XMPPTCPConnection connection = (XMPPTCPConnection) XmppConnectionManager.getInstance(app).getConnection();
            messaging.destroy();
            if (connection != null) {
                connection.instantShutdown();
            }
        }
        try {
            LinphoneManager.destroyInstance(); // the SIP core is process-wide: end the one this test made
        } catch (IllegalArgumentException e) {
            // a core an earlier test's app made (its receivers are not this app's)
        }
        backend.stop();
    }

    @Test
    public void badgeCountsMissedCallsAndUnreadChats() throws Exception {
        Peers.prepareIm(app);
        SignedInPhone.signIn(app, "1001");
        Intent start = SignedInPhone.startedServices(app).stream()
                .filter(i -> MessagingService.class.getName().equals(i.getComponent().getClassName())).findFirst().get();
        messaging = Robolectric.buildService(MessagingService.class, start).create().startCommand(0, 1);
        // a first connect that got the host but no user name yet fails at login and stays
        // disconnected until the service starts again, as the messaging job starts it on a phone
        int[] starts = {1};
        Await.untilInRealTime("SIP registered and IM connected", () -> {
            if (XmppConnectionManager.getInstance(app).getState() == XmppConnectionManager.ConnectionState.Disconnected
                    && PreferenceManager.getDefaultSharedPreferences(app).contains("com.welsanor.messaging.pref.xmpp.auth.password")
                    && starts[0]++ % 100 == 0) {
                messaging.startCommand(0, starts[0]);
            }
            return XmppConnectionManager.getInstance(app).isConnected()
                    && LinphoneManager.getInstance().getRegistrationState() == LinphoneCore.RegistrationState.RegistrationOk;
        });

        Peers.sip("SIP_PEER_RING_MS=1500", "call", "1001"); // 2000 rings and gives up
        Await.until("a missed call", () -> LinphoneManager.getCore().getMissedCallsCount() == 1
                && LinphoneManager.getCore().getCallsNb() == 0);

        bob = Peers.xmpp("1002");
        Message hello = new Message("1001@127.0.0.1", Message.Type.chat);
        hello.setBody("Call me back");
        bob.sendStanza(hello);

        Await.until("badge 2 on the launcher icon", () -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())
                        && i.getIntExtra("badge_count", -1) == 2
                        && SplashActivity.class.getName().equals(i.getStringExtra("badge_count_class_name"))));
    }
}
