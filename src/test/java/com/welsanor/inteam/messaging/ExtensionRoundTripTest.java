/*
 * Round-trips each message extension the app defines through Smack's parser. The providers are
 * registered once per class, then roundTrip wraps an extension in a chat message, serializes it to
 * XML, parses that XML back into a stanza and returns the extension found under the same element
 * name and namespace. Each test then compares the fields that were read back with the values it
 * wrote.
 */
package com.welsanor.inteam.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import unnamed.AttachmentExtension;
import unnamed.MucExtension;
import unnamed.OutgoingExtension;
import unnamed.ReadConversationExtension;
import unnamed.ReplyToExtension;
import unnamed.ViewConversationExtension;
import unnamed.XmppConnectionManager;

/** Each message extension the app writes is read back by the provider it registers. */
@RunWith(RobolectricTestRunner.class)
public class ExtensionRoundTripTest {
    /**
     * Namespace shared by all these extensions; roundTrip looks each one up under it.
     */
    private static final String NS = "http://www.welsanor.com/im";

    @BeforeClass
    public static void registerProviders() {
        // Runs before any parse; without these providers the parser cannot give back the app's
        // extension types, and the isInstance check fails.
        XmppConnectionManager.registerProviders();
    }

    /** The extension inside a message, through the parser as the connection reads it. */
    @SuppressWarnings("unchecked")
    private static <T extends ExtensionElement> T roundTrip(ExtensionElement extension) throws Exception {
        // A recipient and a stanza id make a complete message stanza for the parser.
        Message message = new Message("1002@127.0.0.1", Message.Type.chat);
        message.setStanzaId("rt1");
        message.addExtension(extension);
        // Parses the serialized text the way the connection reads an incoming stanza.
        Message parsed = (Message) PacketParserUtils.parseStanza(message.toXML().toString());
        ExtensionElement read = parsed.getExtension(extension.getElementName(), NS);
        // Fails when the element is missing (null) or comes back as another class, and prints the
        // written XML.
        assertTrue(extension.getElementName() + " not read back: " + message.toXML(), extension.getClass().isInstance(read));
        // The cast is unchecked; a caller expecting a different type gets a ClassCastException at
        // its assignment.
        return (T) read;
    }

    @Test
    public void outgoingAndReplyTo() throws Exception {
        OutgoingExtension outgoing = roundTrip(new OutgoingExtension("1002@127.0.0.1"));
        assertEquals("1002@127.0.0.1", outgoing.content);
        ReplyToExtension reply = roundTrip(new ReplyToExtension("m41"));
        assertEquals("m41", reply.getBody());
    }

    @Test
    public void viewAndReadConversation() throws Exception {
        ViewConversationExtension view = roundTrip(new ViewConversationExtension("1002@127.0.0.1", "m42", false));
        assertEquals("1002@127.0.0.1", view.getTarget());
        assertEquals("m42", view.getLastMsgId());
        ReadConversationExtension read = roundTrip(new ReadConversationExtension("1001@127.0.0.1", "m43", false));
        assertEquals("1001@127.0.0.1", read.getTarget());
        assertEquals("m43", read.getLastMsgId());
    }

    @Test
    public void mucJoin() throws Exception {
        // The action, room JID and message id are each written and checked.
        MucExtension muc = roundTrip(new MucExtension(MucExtension.MucAction.JOIN, "g1@conference.127.0.0.1", "m44"));
        assertEquals(MucExtension.MucAction.JOIN, muc.action);
        assertEquals("g1@conference.127.0.0.1", muc.jid);
        assertEquals("m44", muc.msgId);
    }

    @Test
    public void attachment() throws Exception {
        // Only the id, name, type and size are checked after the round trip.
        AttachmentExtension attachment = roundTrip(new AttachmentExtension(null, "f45", "photo.jpg", "image/jpeg", 2048L, true, 0));
        assertEquals("f45", attachment.fileId);
        assertEquals("photo.jpg", attachment.fileName);
        assertEquals(2048L, attachment.fileSize);
        assertEquals("image/jpeg", attachment.fileType);
    }
}
