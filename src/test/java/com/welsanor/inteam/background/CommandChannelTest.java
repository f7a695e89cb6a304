/*
 * Signs user 1001 in against a Backend started fresh for each test, waits until the backend lists
 * 1001 on the command channel, then pushes commands and checks what the app stores or does in
 * response. The first test edits the seeded backend state before pushing, so each handler has new
 * data to fetch, and then waits on one local store per command. It ends with a sign-out command.
 * The second test checks that a minimum-version command opens the login screen with the
 * forced-update flag and turns auto start off.
 */
package com.welsanor.inteam.background;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.activities.MainActivity;
import com.welsanor.inteam.login.LoginActivity;
import com.welsanor.inteam.start.LoginFlow;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.BackendConfig;
import com.welsanor.inteam.stubs.server.BackendState;
import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import unnamed.AppUtils;
import unnamed.AvatarUtils;
import unnamed.BlockRule;
import unnamed.ChatMessageStore;
import unnamed.ChatRoom;
import unnamed.ContactsRegistry;
import unnamed.MessageInfoStore;

/**
 * The server command channel. After sign-in the app logs in to wss://…:12122 (appAuth) and
 * each pushed command reaches its handler: the block list, broadcast lists, permissions, extra
 * settings, IM groups, phonebook and an avatar are fetched anew; AppLogout signs out and
 * AppMinimumVersion signs out to the forced-update login.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandChannelTest {
    /**
     * Made anew in startBackend for every test and stopped in stopBackend, so no state carries
     * over between tests.
     */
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

    /**
     * Returns only once the backend reports 1001 connected, so any command pushed afterwards has a
     * live channel to go out on.
     */
    private MainActivity signInWithCommandChannel() throws Exception {
        MainActivity main = LoginFlow.signIn(app, "1001");
        Await.until("appAuth on the command channel", () -> backend.connectedUsers().contains("1001"));
        return main;
    }

    @Test
    public void eachCommandReachesItsHandler() throws Exception {
        signInWithCommandChannel();
        BackendState state = backend.state();
        // All edits are made while holding the state's monitor, the lock the other tests here also
        // take on BackendState, so a reader taking that lock sees the whole change or none of it.
        synchronized (state) {
            BackendState.Account me = state.accounts.get("1001");
            Map<String, Object> rule = new LinkedHashMap<>();
            rule.put("id", "r1");
            rule.put("block_type", "All");
            // The block-list wait below looks for exactly this bare JID, so the two strings must
            // stay equal.
            rule.put("from", "1002@127.0.0.1");
            me.blocklist.add(rule);
            // The wait below reads the simultaneous-call preference with a default of true, so it
            // passes only once the handler has stored false.
            me.extras.put("simring", "1");
            BackendState.Group group = new BackendState.Group();
            group.uniqueId = "g77";
            group.name = "Night shift";
            // 1001 is listed as a member, and the IM-group wait expects room g77 among 1001's
            // rooms.
            group.members.put("1001", "OWNER");
            state.groups.put(group.uniqueId, group);
            Map<String, Object> contact = new LinkedHashMap<>();
            contact.put("id", "p77");
            contact.put("firstname", "Ada");
            state.phonebook.put("p77", contact);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // A 4x4 bitmap compressed to PNG in memory gives 1002 a real image for the Avatar
            // command to fetch and cache.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
            state.accounts.get("1002").avatar = png.toByteArray();
            state.accounts.get("1002").avatarType = "image/png";
        }
        // Every command is pushed only after the state is final. Each wait below checks its own
        // store, so the handlers may finish in any order.
        backend.pushCommand("1001", "updateBlocklist", "");
        backend.addBroadcastList("1001", "Team", "1002"); // pushes updateBroadcastList
        backend.setPermission("1001", "mIsFileTransferAllowed", false); // pushes updatePermission
        backend.pushCommand("1001", "updateExtraSettings", "");
        backend.pushCommand("1001", "updateIMGroup", "g77");
        backend.pushCommand("1001", "Phonebook", "");
        backend.pushCommand("1001", "Avatar", "1002");

        Await.until("block list", () -> {
            for (BlockRule r : MessageInfoStore.loadBlockList(app)) {
                if ("1002@127.0.0.1".equals(r.getFromBareJid())) return true;
            }
            return false;
        });
        Await.until("broadcast list", () -> {
            for (ChatRoom room : MessageInfoStore.loadBroadcastList(app)) {
                if ("Team".equals(room.roomName)) return true;
            }
            return false;
        });
        // The null check comes first because no permission set is stored until the update has been
        // handled.
        Await.until("permissions", () -> MessageInfoStore.loadPermission(app) != null
                && !MessageInfoStore.loadPermission(app).isFileTransferAllowed());
        Await.until("extra settings (simring 1 = no simultaneous ringing)", () -> !PreferenceManager
                .getDefaultSharedPreferences(app).getBoolean(app.getString(R.string.pref_simultaneous_call), true));
        Await.until("IM group", () -> {
            for (ChatRoom room : ChatMessageStore.getInstance(app).getRooms()) {
                if (room != null && "g77".equals(room.roomId)) return true;
            }
            return false;
        });
        Await.until("phonebook, with its names", () -> ContactsRegistry.getInstance(app).getContacts(app).toString().contains("Ada"));
        // Looks up the cache entry for 1002's avatar URL at size 200.
        Await.until("avatar", () -> AvatarUtils.getCachedAvatarFile(app,
                AvatarUtils.getAvatarUrl(app, "1002", 200, null)) != null);

        // Pushed last so that every check above runs while the user is still signed in.
        backend.pushCommand("1001", "AppLogout", "");
        Await.until("signed out", () -> !AppUtils.isAutoStart(app));
    }

    @Test
    public void minimumVersionSignsOutToForcedUpdate() throws Exception {
        MainActivity main = signInWithCommandChannel();
        backend.pushCommand("1001", "AppMinimumVersion", "");

        // awaitStarted can return null when LoginActivity is never started, hence the
        // assertNotNull before the extra is read.
        Intent login = LoginFlow.awaitStarted(main, LoginActivity.class);
        assertNotNull("the login screen was not opened", login);
        assertTrue(login.getBooleanExtra(
                "com.welsanor.frsipmobile.application.frsipmobileapplication.AUTOMATIC_SIGN_OUT_FORCE_APP_UPDATE", false));
        assertFalse(AppUtils.isAutoStart(app));
    }
}
