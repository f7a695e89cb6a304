/*
 * Checks avatar upload for the user and for a group against a backend started for each test, with
 * camera and storage permissions granted and a team room seeded. Each test opens the image
 * options, and pickFromGallery answers the gallery request with a small generated JPEG. The test
 * waits until the backend holds exactly those bytes and then until the image view holds a bitmap.
 * assertFetched compares the MD5 kept under the avatar's cache key with the bytes sent. The group
 * test also listens, as peer 1002 in the room, for the avatar message. A third test expects an
 * expired token on upload to start LoginActivity.
 */
package com.welsanor.inteam.messaging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.activities.MainActivity;
import com.welsanor.inteam.login.LoginActivity;
import com.welsanor.inteam.messaging.group.GroupConversationDetailsActivity;
import com.welsanor.inteam.start.LoginFlow;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.BackendConfig;
import com.welsanor.messaging.common.Messaging;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.imageio.ImageIO;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import unnamed.AvatarCache;
import unnamed.AvatarUtils;
import unnamed.FileUtil;
import unnamed.ProfileStore;

/**
 * A photo picked from the gallery becomes an avatar on the server and shows, fetched back
 * through Picasso: the user's own (Settings tab, profile row) and a group's (group details, where
 * the room is told with an {@code <avatar>} element).
 */
@RunWith(RobolectricTestRunner.class)
public class AvatarTest {
    /**
     * The room id seeded in startBackend; the group test waits for the app to have joined it.
     */
    private static final String ROOM = "g19room";
    private Backend backend;
    private ImSession session;
    private XMPPTCPConnection bob;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start(BackendConfig.withDefaultSeed());
        // Granted before any screen opens, so the app's checks for camera and storage permission
        // pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ImSession.seedTeamRoom(backend, ROOM);
    }

    @After
    public void stop() {
        if (bob != null) {
            bob.disconnect();
        }
        if (session != null) {
            session.stop();
        }
        backend.stop();
    }

    @Test
    public void photoFromGalleryBecomesTheUsersAvatar() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        session = new ImSession(app).signIn("1001");
        MainActivity main = session.main;
        PreferenceFragmentCompat settings = LoginFlow.openSettings(main);

        settings.findPreference("preference_avatar").performClick();
        byte[] sent = pickFromGallery(app, main);
        // The account record is read under the state lock, as every read of backend.state() in
        // this file is.
        MainLooperWait.await(() -> {
            synchronized (backend.state()) {
                return backend.state().accounts.get("1001").avatar != null;
            }
        });
        synchronized (backend.state()) {
            assertArrayEquals(sent, backend.state().accounts.get("1001").avatar);
        }
        // Each poll moves the main looper clock on by 20 ms, so the list's next frame, which
        // rebinds the profile row, gets to run.
        MainLooperWait.await(() -> {
            // the list binds the row anew on its next frame
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return profilePicture(settings).getDrawable() instanceof BitmapDrawable;
        });
        // A size of 200 and a null group give the URL for the user's own avatar; the checksum
        // under its cache key must match the bytes sent.
        assertFetched(app, sent, AvatarUtils.getAvatarUrl(app, "1001", 200, null));
    }

    @Test
    public void rejectedTokenOnAvatarUploadSignsOut() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        session = new ImSession(app).signIn("1001");
        MainActivity main = session.main;
        PreferenceFragmentCompat settings = LoginFlow.openSettings(main);

        settings.findPreference("preference_avatar").performClick();
        // The tokens expire after the options dialog has opened but before the picked photo is
        // uploaded, so the upload is the request that is rejected.
        backend.expireTokens("1001");
        pickFromGallery(app, main);
        assertNotNull("LoginActivity was not started", LoginFlow.awaitStarted(main, LoginActivity.class));
    }

    @Test
    public void photoFromGalleryBecomesTheGroupsAvatar() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        session = new ImSession(app).signIn("1001");
        // The app must have joined the room before the conversation and its details can be opened.
        ImSession.await(() -> Messaging.getInstance().getGroupJoinedMap().containsKey(ROOM));
        bob = ImSession.peer("1002");
        // Copy-on-write, because the listener adds from Smack's thread while the test polls the
        // list from the main thread.
        List<Message> toRoom = new CopyOnWriteArrayList<>();
        // Only stanzas that carry an avatar element in this namespace are collected.
        bob.addAsyncStanzaListener(stanza -> toRoom.add((Message) stanza),
                new StanzaExtensionFilter("avatar", "http://www.welsanor.com/im"));
        // 1002 joins the room with the nickname bob, so that it receives what the app sends to the
        // room.
        MultiUserChatManager.getInstanceFor(bob).getMultiUserChat(ROOM + "@conference." + ImSession.DOMAIN).join("bob");

        Intent open = new Intent(app, ConversationActivity.class).putExtra("other_id", ROOM).putExtra("isMUC", true).putExtra("serverName", "");
        ConversationActivity chat = Robolectric.buildActivity(ConversationActivity.class, open).setup().get();
        // The info area starts group details; the intent it started is used to build the details
        // activity.
        chat.findViewById(R.id.flInfo).performClick();
        GroupConversationDetailsActivity details = Robolectric.buildActivity(GroupConversationDetailsActivity.class,
                shadowOf(chat).getNextStartedActivity()).setup().get();
        // Tapping the group picture opens the same image-options dialog that pickFromGallery
        // answers.
        details.findViewById(R.id.group_name_label_on_press).performClick();
        byte[] sent = pickFromGallery(app, details);
        MainLooperWait.await(() -> {
            synchronized (backend.state()) {
                return backend.state().groups.get(ROOM).avatar != null;
            }
        });
        synchronized (backend.state()) {
            assertArrayEquals(sent, backend.state().groups.get(ROOM).avatar);
        }
        MainLooperWait.await(() -> !toRoom.isEmpty());
        ImageView picture = details.findViewById(R.id.group_name_label);
        MainLooperWait.await(() -> picture.getDrawable() instanceof BitmapDrawable);
        String url = AvatarUtils.getAvatarUrl(app, ROOM, 200, Messaging.getInstance().getGroupChat(app, ROOM));
        // The cache-key entry is polled until it is non-empty, so that assertFetched compares
        // against a written checksum.
        MainLooperWait.await(() -> !PreferenceManager.getDefaultSharedPreferences(app)
                .getString(ProfileStore.getAccountId(app) + ":avatar:" + AvatarCache.buildCacheKey(app, url), "").isEmpty());
        assertFetched(app, sent, url);
    }

    /** Takes the image options' "Choose from gallery" and returns a JPEG as the gallery does. */
    private static byte[] pickFromGallery(Application app, Activity screen) throws Exception {
        // Index 1 of the options list is the gallery choice described in this method's doc.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult gallery = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        File photo = new File(app.getCacheDir(), "me.jpg");
        // A black 20 by 20 RGB image written as a JPEG into the cache directory is the picked
        // photo.
        ImageIO.write(new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        // The screen receives the result as if the gallery had returned this file's URI; the
        // returned bytes are what the backend should end up holding.
        shadowOf(screen).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        return Files.readAllBytes(photo.toPath());
    }

    /** The avatar at url was fetched anew: its checksum is kept under its cache key. */
    private static void assertFetched(Application app, byte[] sent, String url) {
        // The key joins the account id, ":avatar:" and the cache key built from the URL; a missing
        // entry reads as "" and fails the match.
        assertEquals(FileUtil.md5Hex(sent), PreferenceManager.getDefaultSharedPreferences(app)
                .getString(ProfileStore.getAccountId(app) + ":avatar:" + AvatarCache.buildCacheKey(app, url), ""));
    }

    /** The picture of the profile row (the row with the sign-out button). */
    private static ImageView profilePicture(PreferenceFragmentCompat settings) {
        // Only the rows currently laid out are children, so the profile row has to be on screen.
        RecyclerView list = settings.getListView();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // The profile row is told apart by holding the sign-out view, and its picture is the
            // standard icon view.
            if (row.findViewById(R.id.flSignOut) != null) {
                return row.findViewById(android.R.id.icon);
            }
        }
        // Reached when no laid-out row holds the sign-out view.
        throw new AssertionError("no profile row");
    }
}
