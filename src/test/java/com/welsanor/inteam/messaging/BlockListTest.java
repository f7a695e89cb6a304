/*
 * Tests message blocking. The first test ticks the block-incoming-messages checkbox and waits
 * until the backend's blocklist holds one rule from "*" of type IM. It then waits for the app's
 * local store to get that rule back, opens the block list screen, unblocks its single row and
 * waits for both lists to be empty. The second test writes rules into the local store directly,
 * feeds two chat stanzas to a MessageProcessor and checks that only the sender with a Call rule,
 * not the one with an IM rule, reaches the callback and the store.
 */
package com.welsanor.inteam.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.ListView;
import com.welsanor.blockage.BlockListActivity;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.activities.MainActivity;
import com.welsanor.inteam.start.LoginFlow;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.BackendConfig;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import unnamed.BlockRule;
import unnamed.ChatMessageStore;
import unnamed.Message2;
import unnamed.MessageProcessor;
import unnamed.MessageInfoStore;

/** Blocking messages in the settings puts a rule at the server; the block list screen shows it and unblocks it; blocked senders' messages are dropped. */
@RunWith(RobolectricTestRunner.class)
public class BlockListTest {
    /**
     * A new backend for each test; the first test reads 1001's blocklist from its state.
     */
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
    public void blockFromSettingsThenUnblockFromBlockList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = LoginFlow.signIn(app, "1001");
        PreferenceFragmentCompat settings = LoginFlow.openSettings(main);
        // This preference's key comes from a string resource, unlike the literal keys used for the
        // other settings rows.
        CheckBoxPreference blockMessages = (CheckBoxPreference)
                settings.findPreference(app.getString(R.string.pref_block_incoming_message));
        blockMessages.performClick();

        // The reference is kept and polled, so the waits below see the backend add rules to this
        // list and remove them from it.
        final List<Map<String, Object>> serverList = backend.state().accounts.get("1001").blocklist;
        MainLooperWait.await(() -> serverList.size() == 1);
        // The rule's sender is "*", and the assertion two lines below shows that 1002 counts as
        // blocked although no rule names it.
        assertEquals("*", serverList.get(0).get("from"));
        assertEquals("IM", serverList.get(0).get("block_type"));
        // the server pushes updateBlocklist and the app fetches the list again
        MainLooperWait.await(() -> MessageInfoStore.findBlockEntry(app, "*", BlockRule.BlockType.IM) != null);
        assertTrue(MessageInfoStore.isBlocked(app, "1002"));

        settings.findPreference("preference_block_list").performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(BlockListActivity.class.getName(), started.getComponent().getClassName());
        BlockListActivity blockList = Robolectric.buildActivity(BlockListActivity.class, started).setup().get();
        ListView list = blockList.findViewById(R.id.chatsList);
        // Exactly one row is expected: the rule that was just added.
        assertEquals(1, list.getAdapter().getCount());

        // performItemClick needs a row view, so the adapter's own view for position 0 is passed,
        // with an id of 0.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the dialog removes the rule; the wait covers both the server's list and the
        // screen's list.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainLooperWait.await(() -> serverList.isEmpty() && list.getAdapter().getCount() == 0);
        assertTrue(!MessageInfoStore.isBlocked(app, "1002"));
    }

    /** Chat messages from a sender with an IM block are dropped on receipt; others are kept. */
    @Test
    public void messagesOfBlockedSendersAreDropped() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The rules go straight into the local store with no backend call, so this test never
        // signs in.
        MessageInfoStore.upsertBlockEntry(app, new BlockRule(BlockRule.BlockType.IM, "1002", "", "", ""));
        // A Call rule for 1003 must not drop 1003's chat messages.
        MessageInfoStore.upsertBlockEntry(app, new BlockRule(BlockRule.BlockType.Call, "1003", "", "", ""));
        List<org.jivesoftware.smack.packet.Message> arrived = new ArrayList<>();
        for (String from : new String[] {"1002", "1003"}) {
            org.jivesoftware.smack.packet.Message m = new org.jivesoftware.smack.packet.Message("1001@localhost",
                    org.jivesoftware.smack.packet.Message.Type.chat);
            // The sender has a domain and a resource, while the rules name only 1002 and 1003.
            m.setFrom(from + "@localhost/phone");
            m.setStanzaId("from-" + from);
            m.setBody("hello from " + from);
            arrived.add(m);
        }
        final List<Message2> kept = new ArrayList<>();
        // The listener's events are not checked; a proxy that returns null for every call fills
        // this parameter.
        MessageProcessor.ProcessorListener events = (MessageProcessor.ProcessorListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {MessageProcessor.ProcessorListener.class}, (p, m, a) -> null);
        // onMessage collects each message that is kept; onMessages is left empty.
        new MessageProcessor(app, arrived, events, new MessageProcessor.ProcessorCallback() {
            @Override
            public void onMessage(Message2 message) {
                kept.add(message);
            }

            @Override
            public void onMessages(List<Message2> messages) {
            }
        }).startSending();
        // 1003's message is the later of the two in the list, and waiting for it in the store
        // marks the run as done.
        MainLooperWait.await(() -> ChatMessageStore.getInstance(app).hasMessage("from-1003"));
        assertEquals(1, kept.size());
        // The one kept message's contentType field is compared with 1003's body text.
        assertEquals("hello from 1003", kept.get(0).contentType);
        assertTrue(!ChatMessageStore.getInstance(app).hasMessage("from-1002"));
    }
}
