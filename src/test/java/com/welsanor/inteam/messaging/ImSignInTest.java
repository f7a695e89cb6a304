package com.welsanor.inteam.messaging;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.BackendConfig;
import com.welsanor.messaging.common.Messaging;
import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import unnamed.XmppConnectionManager;

/**
 * After login the messaging service the main screen starts runs IM init at the backend and
 * logs in to the XMPP server with the returned PIN, and the connected state starts its
 * running-time record.
 */
@RunWith(RobolectricTestRunner.class)
public class ImSignInTest {
    private Backend backend;
    private ImSession session;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start(BackendConfig.withDefaultSeed());
    }

    @After
    public void stop() {
        if (session != null) {
            session.stop();
        }
        backend.stop();
    }

    @Test
    public void signedInUserIsLoggedInToXmpp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        session = new ImSession(app).signIn("1001");

        XMPPConnection connection = XmppConnectionManager.getInstance(app).getConnection();
        assertTrue(connection.isAuthenticated());
        assertTrue(connection.getUser(), connection.getUser().startsWith("1001@" + ImSession.DOMAIN + "/"));
        ImSession.await(() -> Messaging.fetchRunningTime(app) != null);
        assertNotNull(Messaging.fetchRunningTime(app));
    }
}
