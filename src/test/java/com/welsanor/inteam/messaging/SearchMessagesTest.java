/*
 * Signs in as user 1001 against a backend stub that is started before the test and stopped after
 * it. It puts two messages from 1002 into the local message store, then goes from the chat tab's
 * search button to the search screen, types a query and taps the hit. Robolectric records the
 * activities each screen starts instead of launching them, so the test reads each intent back from
 * a shadow and builds the next activity from it by hand.
 */
package com.welsanor.inteam.messaging;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.activities.MainActivity;
import com.welsanor.inteam.messaging.search.SearchMessagesActivity;
import com.welsanor.inteam.start.LoginFlow;
import com.welsanor.inteam.stubs.server.Backend;
import com.welsanor.inteam.stubs.server.BackendConfig;
import java.util.Date;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import unnamed.ChatMessageStore;
import unnamed.Message2;

/** The chat tab's search finds a stored message and opens its chat at that message. */
@RunWith(RobolectricTestRunner.class)
public class SearchMessagesTest {
    private Backend backend;

    @Before
    public void startBackend() throws Exception {
        // A new backend for each test, built from the default seed, so every run starts from the
        // same server data.
        backend = Backend.start(BackendConfig.withDefaultSeed());
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void searchFindsTheMessageAndOpensItsChat() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The returned main activity is the screen the test clicks through; 1001 is the signed-in
        // account and 1002 is the other person.
        MainActivity main = LoginFlow.signIn(app, "1001");
        ChatMessageStore store = ChatMessageStore.getInstance(app);
        // Only this message contains the word; the second one shows that the search filters rather
        // than listing everything. The query below is "PIZZA", so this hit also depends on the
        // match ignoring case.
        store.insertMessage(new Message2("m-pizza", false, "1002", "", new Date(), "Pizza at noon?", false, ""));
        store.insertMessage(new Message2("m-other", false, "1002", "", new Date(), "See you", false, ""));

        main.findViewById(R.id.menu_chat_layout).performClick();
        // Runs whatever opening the chat tab posted to the main looper before the search button is
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.btnSearch).performClick();
        // The click is only recorded, so the captured intent must name the search screen.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchMessagesActivity.class.getName(), started.getComponent().getClassName());
        SearchMessagesActivity search = Robolectric.buildActivity(SearchMessagesActivity.class, started).setup().get();

        ((EditText) search.findViewById(R.id.edtSearch)).setText("PIZZA");
        RecyclerView results = search.findViewById(R.id.rvSearchMessages);
        // a section header ("Messages") and the one hit
        MainLooperWait.await(() -> results.getAdapter() != null && results.getAdapter().getItemCount() == 2);
        // A RecyclerView creates its child views only during layout; without measuring and laying
        // it out in some fixed frame (480 by 800 here), getChildAt would return null.
        results.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        results.layout(0, 0, 480, 800);
        // Child 0 is the section header, so child 1 is the single hit.
        results.getChildAt(1).performClick();

        Intent chat = shadowOf(search).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), chat.getComponent().getClassName());
        // The chat is opened for the message's sender, and "msg_id" names the hit so the chat can
        // be positioned at that message.
        assertEquals("1002", chat.getStringExtra("other_id"));
        assertEquals("m-pizza", chat.getStringExtra("msg_id"));
    }
}
