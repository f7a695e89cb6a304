/*
 * Checks names for a person on a linked site: the backend is given a linked server named "east"
 * before sign-in, and the test waits until the app has loaded its domains. A one-to-one chat
 * window for 1003 on that site must show the looked-up name as its heading, and the same name must
 * then be kept in the cross-site contact cache under that site's domain.
 */
package com.welsanor.inteam.messaging;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.BackendConfig;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import unnamed.CrosssiteContactManager;
import unnamed.DomainManager;

/** A chat with a person of a linked site shows their name, looked up at the server and kept. */
@RunWith(RobolectricTestRunner.class)
public class CrossSiteNamesTest {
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
    public void linkedSiteNameIsLookedUpAndCached() throws Exception {
        // Added before sign-in, so the domain list the app fetches includes this site.
        backend.config().linkedServers.add(new String[] {"east", "east.example"});
        Application app = RuntimeEnvironment.getApplication();
        session = new ImSession(app).signIn("1001");
        MainLooperWait.await(() -> DomainManager.Companion.hasDomains(app));

        Intent open = new Intent(app, ConversationActivity.class)
                .putExtra("other_id", "1003").putExtra("serverName", "east").putExtra("isMUC", false);
        ConversationActivity chat = Robolectric.buildActivity(ConversationActivity.class, open).setup().get();
        TextView title = chat.findViewById(R.id.windowHeading);
        // The name lookup at the server finishes after setup, so the heading is polled.
        MainLooperWait.await(() -> "Carol Example".contentEquals(title.getText()));
        String domain = DomainManager.Companion.getDomain(app, "east");
        // The cache is keyed by user and by the domain that the site name resolves to.
        assertEquals("Carol Example", CrosssiteContactManager.Companion.getContact(app, "1003", domain).getName());
    }
}
