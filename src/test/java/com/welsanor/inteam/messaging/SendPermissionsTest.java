/*
 * Opens a chat with the saved contact Bob from the new-chat picker as 1001 and checks that the
 * send area is shown. The backend then withdraws the text and file-transfer permissions for 1001.
 * The test waits until the permissions stored on the phone show both as withdrawn, and it builds a
 * second chat window from the same intent. Visibility is checked only on windows built after the
 * stored state is known, so each window shows the permissions that held when it was created.
 */
package com.welsanor.inteam.messaging;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.messaging.single.CreateConversationActivity;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.BackendConfig;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import unnamed.MessageInfoStore;
import unnamed.NewLocalChatFragment;

/** Permissions the server withdraws (pushed as updatePermission) hide the chat window's text input and attachment button. */
@RunWith(RobolectricTestRunner.class)
public class SendPermissionsTest {
    private Backend backend;

    @Before
    public void startBackend() throws Exception {
        // A new backend for each test, built from the default seed.
        backend = Backend.start(BackendConfig.withDefaultSeed());
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void withdrawnPermissionsHideTextAndAttachments() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ChatPaths.saveContact(app, "Bob", "Example", "1002");
        CreateConversationActivity picker = ChatPaths.openNewChat(app, "1001");
        // Picks the first row of the local-contacts list, which is Bob, and gets the intent that
        // opens his chat.
        Intent chat = ChatPaths.pick(picker, ChatPaths.listOf(picker, NewLocalChatFragment.class), 0);
        ConversationActivity allowed = Robolectric.buildActivity(ConversationActivity.class, chat).setup().get();
        assertEquals(View.VISIBLE, allowed.findViewById(R.id.sendLayout).getVisibility());

        // The permission keys are the names the backend pushes, one call per permission.
        backend.setPermission("1001", "mIsTextMessageAllowed", false);
        backend.setPermission("1001", "mIsFileTransferAllowed", false);
        // Waits on the locally stored permissions and requires both to be off, so the new window
        // cannot read a state that is only half updated.
        MainLooperWait.await(() -> !MessageInfoStore.loadPermission(app).isFileTransferAllowed()
                && !MessageInfoStore.loadPermission(app).isTextMessageAllowed());
        // The same chat intent as before, so the only difference from the first window is the
        // withdrawn permissions.
        ConversationActivity withdrawn = Robolectric.buildActivity(ConversationActivity.class, chat).setup().get();
        assertEquals(View.GONE, withdrawn.findViewById(R.id.sendLayout).getVisibility());
        assertEquals(View.GONE, withdrawn.findViewById(R.id.flAttachment).getVisibility());
    }
}
