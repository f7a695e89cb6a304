package com.welsanor.inteam.messaging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.activities.MainActivity;
import com.welsanor.inteam.messaging.broadcast.BroadcastListActivity;
import com.welsanor.inteam.start.LoginFlow;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.BackendConfig;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import unnamed.MessageInfoStore;

/** M14: a broadcast list pushed by the server is fetched, picked on the broadcast screen and handed to the chat window. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastListTest {
    private Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.start(BackendConfig.withDefaultSeed());
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void pushedListIsPickedAndOpensTheChatWindow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = LoginFlow.signIn(app, "1001");
        String listId = backend.addBroadcastList("1001", "Night shift", "1002", "1003");
        MainLooperWait.await(() -> MessageInfoStore.loadBroadcastList(app).size() == 1);

        main.findViewById(R.id.menu_chat_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.buttonTwo).performClick();
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(3, options.getListView().getAdapter().getCount());
        shadowOf(options).clickOnItem(2);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(BroadcastListActivity.class.getName(), started.getComponent().getClassName());

        BroadcastListActivity screen = Robolectric.buildActivity(BroadcastListActivity.class, started).setup().get();
        ListView list = screen.findViewById(R.id.chatsList);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(screen).clickMenuItem(R.id.action_broadcast);
        Intent chat = shadowOf(screen).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), chat.getComponent().getClassName());
        assertTrue(chat.getBooleanExtra("isBroadcasting", false));
        assertArrayEquals(new String[] {listId}, chat.getStringArrayExtra("broadcastGroups"));
    }
}
