/*
 * Opens a one-to-one chat window for 1002 after sign-in, types "Hi " and puts the cursor at the
 * end. The emoji button must make the keyboard container visible, and tapping the first key of the
 * first GridView found inside the emoji view must add that key's characters at the cursor.
 */
package com.welsanor.inteam.messaging;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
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

/** The chat window's emoji button shows the emoji keyboard, whose keys type into the message. */
@RunWith(RobolectricTestRunner.class)
public class EmojiKeyboardTest {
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

    /**
     * Depth-first search returning the first GridView met, or null when the subtree has none.
     */
    private static GridView findGrid(View view) {
        if (view instanceof GridView) {
            return (GridView) view;
        }
        if (view instanceof ViewGroup) {
            // Children are searched in order, so an earlier child's grid wins over a later one's.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                GridView grid = findGrid(((ViewGroup) view).getChildAt(i));
                if (grid != null) {
                    return grid;
                }
            }
        }
        return null;
    }

    @Test
    public void emojiKeyTypesIntoTheMessage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        session = new ImSession(app).signIn("1001");
        Intent open = new Intent(app, ConversationActivity.class)
                .putExtra("other_id", "1002").putExtra("serverName", "").putExtra("isMUC", false);
        ConversationActivity chat = Robolectric.buildActivity(ConversationActivity.class, open).setup().get();
        EditText input = chat.findViewById(R.id.sendText);
        input.setText("Hi ");
        // With the cursor at the end, the emoji lands after "Hi " and does not replace any text.
        input.setSelection(input.length());

        chat.findViewById(R.id.flEmoticon).performClick();
        // The emoji button shows the container that holds the keyboard.
        assertEquals(View.VISIBLE, chat.findViewById(R.id.containerLayout).getVisibility());
        GridView keys = findGrid(chat.findViewById(R.id.emojicons));
        // Taps the grid's position 0, the first key of the first grid found.
        keys.performItemClick(keys.getAdapter().getView(0, null, keys), 0, 0);
        // The expected text is "Hi " followed by the two UTF-16 chars of the first key.
        assertEquals("Hi \uD83D\uDE00", input.getText().toString());
    }
}
