/*
 * Checks that a permissions push makes the app fetch and store the full set of flags. Two flags
 * change on the server without notice, then a third change pushes the notice. Only a full fetch
 * can bring all three into the stored copy.
 */
package com.welsanor.inteam.presence;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import com.welsanor.inteam.start.LoginFlow;
import com.welsanor.inteam.stubs.server.Backend;
import java.util.Map;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import unnamed.FeaturePermissions;
import unnamed.MessageInfoStore;

/**
 * When the server says the permissions changed, the app fetches them and keeps all nine
 * flags as the server has them.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionsFetchTest {
    private Backend backend;

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void keepsEveryFlagFetched() throws Exception {
        backend = PresenceFlow.startBackend(PresenceFlow.REST);
        Application app = RuntimeEnvironment.getApplication();
        LoginFlow.signIn(app, "1001");
        Map<String, Boolean> server = backend.state().accounts.get("1001").permissions;
        // These puts bypass setPermission, so no notice is sent for them.
        synchronized (backend.state()) {
            server.put("mIsScreenSharingAllowed", false);
            server.put("mIsDialpadSsoidAllowed", false);
        }
        backend.setPermission("1001", "mIsVideoCallAllowed", false); // pushes updatePermission

        assertTrue(PresenceFlow.await(() -> {
            FeaturePermissions kept = MessageInfoStore.loadPermission(app);
            // A null store means no copy has been kept yet, so the wait goes on.
            if (kept == null) {
                return false;
            }
            JSONObject json = kept.toJson();
            for (Map.Entry<String, Boolean> flag : server.entrySet()) {
                // The default is the opposite of the server value, so a missing key counts as a
                // mismatch: a server false with no key reads true and keeps the wait going.
                if (json.optBoolean(flag.getKey(), !flag.getValue()) != flag.getValue()) {
                    return false;
                }
            }
            return true;
        }));
    }
}
