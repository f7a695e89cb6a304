package com.welsanor.inteam.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import unnamed.ChatMessageStore;
import unnamed.Message2;

/**
 * The message store's queries the chat jobs rest on. As MessageProcessor and the
 * chat window build them, a message's second constructor argument is true for a received one.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatMessageStoreTest {
    private static Message2 message(String id, boolean received, String thread, long time) {
        return new Message2(id, received, thread, "127.0.0.1", new Date(time), "text " + id, !received, "");
    }

    @Test
    public void readMarksKeepToTheirConversationSideAndStopAtTheNamedMessage() {
        ChatMessageStore store = ChatMessageStore.getInstance(RuntimeEnvironment.getApplication());
        store.insertMessage(message("in1", true, "1002", 1000));
        store.insertMessage(message("out1", false, "1002", 2000));
        store.insertMessage(message("in2", true, "1002", 3000));
        store.insertMessage(message("other", true, "1003", 500));
        assertFalse(store.insertMessage(message("in1", true, "1002", 9000)));
        assertEquals(3, store.getUnreadMessageCount());

        // another device viewed the conversation up to in1
        store.markUnreadAsRead("1002", null, "in1");
        assertTrue(store.getMessage("in1").isRead);
        assertFalse(store.getMessage("in2").isRead);
        assertFalse(store.getMessage("other").isRead);
        assertEquals(2, store.getUnreadMessageCount());

        // the peer read what this account sent, up to in2: received messages keep their status
        store.markReadBefore("1002", null, "in2");
        assertEquals(Message2.MessageStatus.Read.getValue(), store.getMessage("out1").getProgress());
        assertEquals(0, store.getMessage("in2").getProgress());

        store.deleteMessagesFrom("1002", null);
        assertEquals(1, store.getUnreadMessageCount());
        assertEquals("text other", store.getMessages("1003", null).get(0).contentType);
    }
}
