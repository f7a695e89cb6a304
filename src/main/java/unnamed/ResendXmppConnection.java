package unnamed;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;

/**
 * If a message is scheduled for sending, it will be captured via the send packet method over here and the
 * resend manager will schedule it for resending in ten seconds. It will remain scheduled as long as an
 * ack is not received.
 *
 */
public class ResendXmppConnection extends XMPPTCPConnection {

    private ResendManager resendManager;

    public ResendXmppConnection(XMPPTCPConnectionConfiguration config, ResendManager resendManager) {
        super(config);
        this.resendManager = resendManager;
    }

    /**
     * Override sendPacket() in the XMPPTCPConnection so that chat and group chat messages
     * are handed to the resend manager before they are sent.
     */
    @Override
    public void sendPacket(Stanza packet) throws SmackException.NotConnectedException 
    {

        Logger2.c("sendPacket in XMPPTCPResendConnection: " + packet.getStanzaId());

        // Marks which of the resend manager's two lists the packet belongs to.
        boolean isOutgoing = (OutgoingExtension) packet.getExtension("outgoing", "http://www.welsanor.com/im") != null;
        boolean instanceOfMessage = (packet instanceof Message);
        boolean isTypeChat = false, isTypeGroupChat = false;
        if (instanceOfMessage)
        {
            isTypeChat = (((Message)packet).getType() == Message.Type.chat);
            isTypeGroupChat = (((Message)packet).getType() == Message.Type.groupchat);
        }
        // This is true when the resend manager does not yet track this id. It keeps a resend from
        // being added again when it passes back through this method.
        boolean packetDoesntHaveReceivedStamp = !resendManager.containsMessage(packet.getPacketID(), isOutgoing);
        // Despite its name, this is true when the packet has no delivery receipt, so receipts
        // themselves are never tracked.
        boolean hasReceivedExtension = packet.getExtension("received", "urn:xmpp:receipts") == null;

        Logger2.c("isPacketInstanceOfMessage: " + instanceOfMessage +
                ", isPacketTypeChatOrGroupChat: " + (isTypeChat || isTypeGroupChat) + ", resendManagerDoesntHaveMessage: " +
                packetDoesntHaveReceivedStamp + ", packetDoesntHaveDeliveryReceipt: " +
                hasReceivedExtension);


        // The message is added before it is sent, so its resend timer exists even if the send
        // below throws.
        if (instanceOfMessage && ((isTypeChat || isTypeGroupChat)) &&
                (packetDoesntHaveReceivedStamp == true) && hasReceivedExtension)
        {

            // add the messages to the resend manager.
            resendManager.addMessage((Message)packet);
        }
         super.sendPacket(packet);

    }

    /**
     * Is overriden for keeping track of delivery receipts. If a delivery receipt arrives for
     * a packet in RAM, it will be removed preventing the message from being resent. 
     */
    @Override
    protected void processPacket(Stanza packet) throws InterruptedException 
    {
        // The packet is handed to the normal listeners before the receipt is checked.
        super.processPacket(packet);

        if (packet instanceof Message) 
        {
            DeliveryReceipt pr2 = (DeliveryReceipt)packet.getExtension("received", "urn:xmpp:receipts");

            boolean isNull = pr2 == null;
            if (!isNull)
            {
                String name = SipAddressUtils.getDomain(packet.getFrom());

                // Server and user acks are handled the same way and differ only in the log line.
                if (name.equals("serverAck")) 
                {
                    Logger2.b("Received server ack of packet with ack to message id " + pr2.getId());
                    resendManager.cancelByPacketId(pr2.getId());

                } else 
                {
                    Logger2.b("Received user ack of packet with ack to message id " + pr2.getId());
                    resendManager.cancelByPacketId(pr2.getId());
                }
            }
        }
    }
}
