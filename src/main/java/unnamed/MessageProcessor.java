/*
 * Turns a batch of received XMPP chat stanzas into Message2 records on a background thread, then
 * stores and announces them on the main thread. startSending submits the task. doInBackground
 * holds a partial wake lock while it reads the custom extensions in the app namespace from each
 * stanza. It drops stanzas that shouldIgnoreMessage rejects, fires at most one ProcessorListener
 * event per stanza from an if-else chain, and keeps only stanzas with a body, an attachment or a
 * system message. onPostExecute inserts the kept records into ChatMessageStore and reports them
 * through ProcessorCallback. The last accepted message id and timestamp are saved through
 * Messaging, and saveMessageTimestamp compares against them on later stanzas.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;

import com.welsanor.messaging.common.Messaging;
import com.welsanor.messaging.services.FrsipMessagingService;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smackx.delay.packet.DelayInformation;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;

/**
 * The task takes no input; it returns the built Message2 list, which AsyncTask hands from
 * doInBackground to onPostExecute.
 */
public class MessageProcessor extends AsyncTask<Void, Void, List<Message2>> {
    private static final String TAG = "aep";

    /**
     * The context is captured once and reused for every store, domain and jid lookup across both
     * threads.
     */
    private Context context;
    /**
     * The connection is read from XmppConnectionManager at construction time, so a connection
     * replaced later is not seen by this task.
     */
    private XMPPConnection xmppConnection;
    /**
     * The wake lock is created here but is only acquired and released inside doInBackground.
     */
    private PowerManager.WakeLock wakeLock;
    private ChatMessageStore chatStore;
    private List<org.jivesoftware.smack.packet.Message> messages;
    /**
     * When true, group chat echoes and outgoing or muc packets that shouldIgnoreMessage would drop
     * as coming from this account are kept instead.
     */
    private boolean fromSameDevice = false;
    /**
     * Receives side effects: most events fire from doInBackground on the worker thread, but
     * onUnknownEvent and onSentMessage fire from onPostExecute.
     */
    private ProcessorListener eventHandler;
    /**
     * Receives the final records, one call per saved message and one call per batch.
     */
    private ProcessorCallback listener;

    public MessageProcessor(Context context,
                            List<org.jivesoftware.smack.packet.Message> messages,
                            ProcessorListener eventHandler,
                            ProcessorCallback listener) {
        this.context = context;
        this.xmppConnection = XmppConnectionManager.getInstance(this.context).getConnection();
        // A partial wake lock keeps the CPU running while the stanzas are processed, even if the
        // screen turns off.
        this.wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "XmppConnectionUtils");
        this.chatStore = ChatMessageStore.getInstance(this.context);
        this.messages = messages;
        this.eventHandler = eventHandler;
        this.listener = listener;
    }

    public MessageProcessor(Context context,
                            List<org.jivesoftware.smack.packet.Message> messages,
                            boolean fromSameDevice,
                            ProcessorListener eventHandler,
                            ProcessorCallback listener) {
        // Delegates all setup to the four-argument constructor and only then overrides the default
        // of false.
        this(context, messages, eventHandler, listener);
        this.fromSameDevice = fromSameDevice;
    }

    /**
     * Runs off the main thread, so it only reads the store and fires listener events; inserting
     * into the store is left to onPostExecute.
     */
    protected List<Message2> doInBackground(Void... voids) {
        List<Message2> chatMessages = new ArrayList<>();
        // The lock is acquired before the loop and released in the finally block, so an exception
        // from any stanza still frees it.
        wakeLock.acquire();
        try {
        // Each stanza is handled on its own; a continue skips only the current stanza, but a
        // thrown exception ends the whole batch.
        for(org.jivesoftware.smack.packet.Message message : messages) {
            Logger2.log("handling message: " + message.toXML().toString());

            // get all custom extensions
            OutgoingExtension outgoingPacketExtension = findExtension(message, "outgoing");
            KickExtension kickExtension = findExtension(message, "kick");
            TitleExtension titleExtension = findExtension(message, "title");
            KickedExtension kickedExtension = findExtension(message, "kicked");
            // Smack's receipt request lives in the standard receipts namespace, not the app
            // namespace that findExtension uses.
            DeliveryReceiptRequest deliveryRequestExtension = (DeliveryReceiptRequest) message.getExtension("request", "urn:xmpp:receipts");
            MucExtension mucExtension = findExtension(message, "muc");
            AttachmentExtension attachmentExtension = findExtension(message, "attachment");
            ViewConversationExtension viewExtension = findExtension(message, "view-conversation");
            ReadConversationExtension readExtension = findExtension(message, ReadConversationExtension.Companion.getElementNameKey());
            ReplyToExtension replyToExtension = findExtension(message, "reply-to");
            BlockExtension blockExtension = findExtension(message, "block");
            ScreenSharingExtension screenSharingExt = findExtension(message, "screensharing");
            AvatarExtension avtExt = findExtension(message, "avatar");
            GroupExtension groupExtension = findExtension(message, "group");

            // The unread element carries the stored timestamp, read flag and tone flag, and its
            // presence also blocks the muc event branch below.
            DefaultExtensionElement unreadExtension = (DefaultExtensionElement) message.getExtension("unread", "http://www.welsanor.com/im");
            DelayInformation delayExtension = (DelayInformation) message.getExtension("x", "jabber:x:delay");
            CommandExtension commandExt=findExtension(message, "command");

            // get delay extension to determine if it was old message or not
            if (delayExtension == null) {
                // The legacy jabber:x:delay element is checked first and the newer urn:xmpp:delay
                // element is used as a fallback; either one marks a stored, older message.
                delayExtension = (DelayInformation) message.getExtension("delay", "urn:xmpp:delay");
            }

            // get message properties
            String sender = (outgoingPacketExtension != null)
                    ? outgoingPacketExtension.content
                    : SipAddressUtils.getFirstSegment(message.getFrom());
            String recipient = message.getFrom();
            String fullJid = Messaging.getInstance().getFullJid(context);
            String bareJid = Messaging.getInstance().getBareJid(context);
            boolean isGroupChat = message.getType() == org.jivesoftware.smack.packet.Message.Type.groupchat;
            // For group chats the resource part of the from address names the real member. Both
            // derived values stay empty for one-to-one chats, so domain1 is then built from an
            // empty sender.
            String groupChatResource = isGroupChat ? SipAddressUtils.getParams(message.getFrom()) : "";
            String mucActualSenderBareJid = isGroupChat ? SipAddressUtils.getFirstSegment(groupChatResource) : "";
            String domain1 = SipAddressUtils.getDomain(mucActualSenderBareJid);
            // A missing stanza id becomes an empty string, so the store lookups and saves below
            // never receive null.
            String msgId = message.getStanzaId() == null ? "" : message.getStanzaId();

            // determine whether message is for (received)-incoming or to (sent)-outgoing internal user
            boolean isIncoming;
            // In a group chat the message is ours when the real member equals our bare jid. In a
            // one-to-one chat, only the outgoing extension marks it as ours.
            if (isGroupChat) {
                isIncoming = !mucActualSenderBareJid.equals(bareJid);
            } else {
                isIncoming = outgoingPacketExtension == null;
            }

            // mark a message id that is already stored and was sent by this account as duplicate
            if (outgoingPacketExtension == null && chatStore.hasMessage(msgId)) {
                // A stored id is rewritten only when our own account sent it without the outgoing
                // extension. The prefix keeps the new row apart from the stored one, and
                // saveMessageTimestamp strips it again.
                if (sender.equals(bareJid)) {
                    message.setStanzaId("DUPLICATE-" + msgId);
                    msgId = message.getStanzaId();
                }
            }

            // The read flag, status and timestamp are worked out before the ignore check, so a bad
            // timestamp value can still end the batch even for a stanza that would be ignored.
            boolean isMessageRead = isMessageRead(message, outgoingPacketExtension);

            int status1 = getMessageStatus(isIncoming, message);

            Date timestamp = getMessageTimestamp(message);
            String messageBody = message.getBody();
            // The tenant is the domain key for the user part of the sender and is stored with the
            // record.
            String tenant = DomainManager.Companion.getDomainKey(context, SipAddressUtils.getUser(sender));

            // This value is the conversation key used for room lookups, events and the stored
            // record; the kicked branch replaces it.
            String user = SipAddressUtils.getDomain(sender);
            // The save below comes after this check, so ignored stanzas never advance the saved
            // timestamp.
            if (shouldIgnoreMessage(message)) {
                Logger2.log("Ignoring message: " + message.toXML().toString());
                continue;
            }

            if(!isGroupChat) {
                // The avatar key gets a tenant suffix only when domains are configured and the
                // sender's tenant is not the local one.
                String mergeUserAndTenant = user;
                if(DomainManager.Companion.hasDomains(context) && !DomainManager.Companion.isLocalDomain(context,tenant)) {
                    mergeUserAndTenant = user + "@" + SipAddressUtils.getUser(sender);
                }

                // fetch avatar on receive message
                AvatarUtils.fetchAvatar(context, mergeUserAndTenant, null);

            }

            // save the incoming msg id and timestamp
            saveMessageTimestamp(message, msgId, timestamp);

            // When the store has no room row for this conversation, the room is copied from the
            // running messaging service, if there is one and it knows the room.
            if (chatStore.getRoomInfo(user) == null) {
                FrsipMessagingService service = Messaging.getInstance().getApplication().getMessagingService();
                if(service != null) {
                    if (service.getRooms().containsKey(user)) {
                        ChatRoom room = (ChatRoom)service.getRooms().get(user);
                        chatStore.updateRoom(room);
                    }
                }
            }

            // A non-null system message alone is enough to keep the stanza below, even with an
            // empty body.
            SystemMessage msg = null;
            boolean showNotification = true;

            // The branches are exclusive and checked in this order, so a stanza with several
            // extensions is handled only by the first match; for example, kicked wins over title.
            if (kickedExtension != null) {
                // *** hide kicked event message ***
                user = SipAddressUtils.getDomain(kickedExtension.getMid());

                if(Messaging.getInstance().getGroupChat(context, user) != null) {
                    msg = new MucSystemMessage(Messaging.getInstance().getApplication(), MucSystemMessage.MucAction.Kick,
                            SipAddressUtils.getDomain(bareJid));
                    showNotification = false;
                } else {
                    showNotification = true;
                }

                // The kicked event fires whether or not the group is known locally; only the
                // visible system message depends on it.
                eventHandler.onKicked(context, xmppConnection, kickedExtension, bareJid);
            } else if (titleExtension != null) {
                // Title changes always produce a silent system message naming the sender and fire
                // the title event for the room.
                msg = new TitleSystemMessage(Messaging.getInstance().getApplication(), domain1, titleExtension.getTitle());
                showNotification = false;
                eventHandler.onTitleChanged(context, user, titleExtension);

            } else if (kickExtension != null) {
                // no notification when someone else is kicked from a group that is in the contact list
                if (Messaging.getInstance().getGroupChat(context, user) != null && !kickExtension.mid.equals(bareJid)) {
                    // The kick is shown silently only for a known group and for someone other than
                    // us; otherwise no system message is built and only a body can keep the
                    // stanza.
                    msg = new MucSystemMessage(Messaging.getInstance().getApplication(), MucSystemMessage.MucAction.Kick,
                            SipAddressUtils.getDomain(kickExtension.mid));
                    showNotification = false;
                } else
                    showNotification = true;

                // The kick event fires in every case, after the display decision.
                eventHandler.onKick(context, message, kickExtension, user);

            } else if (deliveryRequestExtension != null) {
                // The receipt request branch builds no system message, so the stanza is kept only
                // if it has a body or attachment.
                eventHandler.onSystemEvent(xmppConnection, msgId, sender);
            } else if (mucExtension != null && delayExtension == null && unreadExtension == null) {
                // The muc event fires only for live stanzas that carry neither a delay nor an
                // unread element.
                eventHandler.onMucEvent(context, mucExtension);
            }  else if (blockExtension != null) {
                // The id is replaced by a value built from the blocked member, so every block
                // stanza about the same member gets the same id.
                msgId = "block" + blockExtension.blockedMid;
                messageBody = blockExtension.content;

                msg = new BlockSystemMessage(blockExtension.content);
            } else if (screenSharingExt != null) {
                // Screen sharing always yields a notifying system message built from the
                // extension's content and state.
                msg = new ScreenSharingSystemMessage(screenSharingExt.content, screenSharingExt.state);
                showNotification = true;
            } else if (avtExt != null) {
                // The avatar is fetched again for the conversation key, and a system message names
                // the real group member.
                AvatarUtils.fetchAvatar(context,user,null);
                msg = new AvatarSystemMessage(Messaging.getInstance().getApplication(), domain1, false);

                Log.d("AvatarSystemMessage","fromOrToUserExtension = " + user);
                Log.d("AvatarSystemMessage","mucActualSenderBareJid = " + mucActualSenderBareJid);

                showNotification = true;

            } else if(groupExtension != null) {
                GroupExtension.GroupAction action = groupExtension.getAction();
                // An invite is shown only for a group already known locally, and the invited jids
                // are reduced with getDomain before display.
                if(action == GroupExtension.GroupAction.INVITE) {
                    if(Messaging.getInstance().getGroupChat(context, user) != null) {
                        ArrayList<String> jids = new ArrayList<String>();
                        for(String jid : groupExtension.getJids()) {
                            jids.add(SipAddressUtils.getDomain(jid));
                        }

                        msg = new GroupSystemMessage(Messaging.getInstance().getApplication(),
                                GroupExtension.GroupAction.INVITE,
                                jids,
                                domain1);
                        showNotification = true;
                    }
                } else if(action == GroupExtension.GroupAction.LEAVE) {
                    // A leave is shown only for a group known locally.
                    ChatRoom room = Messaging.getInstance().getGroupChat(context, user);
                    if(room != null) {

                        boolean isFound = false;
                        // Looks for the leaving member by comparing each participant's vCard
                        // jabber id with domain1.
                        for(Participant _participant : room.members) {
                            if(_participant.vCard.getJabberId().equals(domain1)) {
                                isFound = true;
                                break;
                            }
                        }

                        // If member list is updated on server side and does not include the leaver,
                        // then show leave group message to local participants.

                        if(isFound || (room.members.size() > 0)) {
                            // A found member always means the list is non-empty, so the leave
                            // message appears whenever the room lists at least one member.
                            msg = new GroupSystemMessage(Messaging.getInstance().getApplication(),
                                    GroupExtension.GroupAction.LEAVE,
                                    null,
                                    domain1);
                            showNotification = true;
                        }
                    }
                }

                // The group event fires for invite, leave and any other action, whether or not a
                // system message was built; isIncoming is passed as the group-changed flag.
                eventHandler.onGroupEvent(context, xmppConnection, message, groupExtension, user, isIncoming,domain1);
            } else if(viewExtension != null) {
                // The target's user part is turned into a domain key before the event is fired.
                String tmpTarget = SipAddressUtils.getUser(viewExtension.getTarget());
                tmpTarget = DomainManager.Companion.getDomainKey(context,tmpTarget);

                eventHandler.onViewConversation(context, tmpTarget, viewExtension);
            } else if (readExtension != null && readExtension.getTarget().equals(Messaging.getInstance().getBareJid(context))) {
                // The read event fires only when our own bare jid is the target, and passes the
                // room, tenant and last read id.
                eventHandler.onRoomEvent(context, user, tenant, readExtension.getLastMsgId());
            } else if (commandExt != null && commandExt.getType()==CommandExtension.CommandType.UPDATE_GROUP) {
                // Only the update-group command fires an event; other command types fall through
                // and no event fires.
                eventHandler.onChatEvent(context,user);
            }

            // only keep messages with content, an attachment or a system message
            if ((messageBody != null && !messageBody.isEmpty())
                    || attachmentExtension != null || msg != null) {

                // The tone plays only when the unread element's withTone attribute is exactly "1".
                boolean playTone = (unreadExtension != null) && unreadExtension.getValue("withTone").equals("1");

                // A missing reply element becomes an empty reply body rather than null.
                String replyBody = (replyToExtension == null) ? "" : replyToExtension.getBody();

                // The record bundles the possibly rewritten id and body, the system message, the
                // read and notification flags, the tone flag and the status code.
                Message2 chatMessage = new Message2(msgId, isIncoming, user, tenant, timestamp, messageBody, msg, isMessageRead, attachmentExtension,domain1,showNotification, playTone,status1,replyBody);
                chatMessages.add(chatMessage);
            }
        }

        } finally {
            // Releasing here pairs with the acquire above, so each run holds the lock exactly
            // once.
            wakeLock.release();
        }
        return chatMessages;
    }

    /**
     * AsyncTask runs this on the main thread, so store inserts and callbacks happen there, in the
     * order of the list.
     */
    @Override
    protected void onPostExecute(List<Message2> chatMessages) {
        super.onPostExecute(chatMessages);

        for (Message2 chatMessage : chatMessages) {
            // A record is reported individually only when the store says the insert succeeded;
            // unsaved records still reach onMessages below.
            boolean saved = chatStore.insertMessage(chatMessage);
            if(saved) {
                // An outgoing record that is not yet read triggers onUnknownEvent with its id
                // before the callback.
                if (chatMessage.isOutgoing) {
                    if(!chatMessage.isRead) {
                        // if outgoing message is still not read yet
                        eventHandler.onUnknownEvent(chatMessage.messageId);
                    }
                }

                listener.onMessage(chatMessage);
                // A record with media is marked finished and then reported through onSentMessage
                // after the onMessage callback.
                if(chatMessage.mediaInfo != null) {
                    chatMessage.mediaInfo.finished = true;
                    eventHandler.onSentMessage(context, chatMessage);
                }
            }
        }

        // The whole batch is passed once, including records the store did not save.
        listener.onMessages(chatMessages);
    }

    /**
     * This is the entry point for callers; each instance can be started only once, as with any
     * AsyncTask.
     */
    public void startSending() {
        // Runs on the executor held by BackgroundTaskExecutorsAlt instead of the default AsyncTask
        // executor.
        executeOnExecutor(BackgroundTaskExecutorsAlt.serialExecutor);
    }

    //region === Utility Methods ===

    private boolean isMessageRead(org.jivesoftware.smack.packet.Message message, OutgoingExtension outgoingPacketExtension) {
        // An outgoing extension means our own account sent the message, so it counts as read no
        // matter what else is present.
        boolean isFromSameDevice = outgoingPacketExtension != null;

        DefaultExtensionElement unreadExtension = (DefaultExtensionElement) message.getExtension("unread", "http://www.welsanor.com/im");
        // With only an unread element, the isRead attribute decides. For example, "true" gives
        // read, while "false" or a missing attribute gives unread. With neither element the result
        // is false.
        if (isFromSameDevice || unreadExtension != null)
            return isFromSameDevice || Boolean.parseBoolean(unreadExtension.getValue("isRead"));
        else
            return false;
    }

    /**
     * Maps the read element to a status code. For an outgoing stanza with receivedAt set and
     * readAt absent, readAt becomes empty, so ReceivedByRemote is returned.
     */
    private int getMessageStatus(boolean isIncoming, org.jivesoftware.smack.packet.Message message) {
        // incoming messages stay idle, outgoing ones take their state from the read extension
        int idleStatus = Message2.MessageStatus.Idle.getValue();
        // Missing attributes are turned into empty strings just as a missing element is, so the
        // checks below only test for emptiness.
        DefaultExtensionElement readStatusExtension = (DefaultExtensionElement) message.getExtension("read", "http://www.welsanor.com/im");
        String receivedAt = (readStatusExtension == null) ? "" : readStatusExtension.getValue("receivedAt");
        if (receivedAt == null) {
            receivedAt = "";
        }
        String readAt = (readStatusExtension == null) ? "" : readStatusExtension.getValue("readAt");
        if (readAt == null) {
            readAt = "";
        }

        // Incoming messages are always Idle, whatever the read element holds.
        if (isIncoming) {
            return idleStatus;
        }
        // Read takes priority over received, and Sent is the fallback when neither attribute is
        // set.
        if (!readAt.isEmpty()) {
            return Message2.MessageStatus.Read.getValue();
        }
        if (!receivedAt.isEmpty()) {
            return Message2.MessageStatus.ReceivedByRemote.getValue();
        }
        return Message2.MessageStatus.Sent.getValue();
    }

    /**
     * Chooses the time stored with the record: the unread element's timestamp when present,
     * otherwise the current time.
     */
    private Date getMessageTimestamp(org.jivesoftware.smack.packet.Message message) {
        // get timestamp from unread extension if present, otherwise use current datetime
        Date timestamp = new Date(System.currentTimeMillis());
        DefaultExtensionElement unreadExtension = (DefaultExtensionElement) message.getExtension("unread", "http://www.welsanor.com/im");
        if (unreadExtension != null) {
            String tmstamp = unreadExtension.getValue("timestamp");
            // The attribute is read as epoch milliseconds; for example "1500" gives a Date 1.5
            // seconds after the epoch. A missing or non-numeric value makes Long.valueOf throw,
            // which ends the batch.
            timestamp = new Date(Long.valueOf(tmstamp));
        }
        return timestamp;
    }

    /**
     * Decides from the stanza alone, plus the fromSameDevice flag and the block list, whether
     * doInBackground should skip it.
     */
    @SuppressWarnings("unchecked")
    private boolean shouldIgnoreMessage(org.jivesoftware.smack.packet.Message message) {
        boolean shouldIgnore = false;

        boolean isGroupChat = message.getType()== org.jivesoftware.smack.packet.Message.Type.groupchat;
        // Unlike doInBackground, the sender here always comes from the from address and never from
        // the outgoing extension.
        String sender = SipAddressUtils.getFirstSegment(message.getFrom());
        String recipient = message.getFrom();
        String fullJid = Messaging.getInstance().getFullJid(context);
        String bareJid = Messaging.getInstance().getBareJid(context);
        String groupChatResource = isGroupChat ? SipAddressUtils.getParams(message.getFrom()) : "";
        String mucActualSenderBareJid = isGroupChat ? SipAddressUtils.getFirstSegment(groupChatResource) : "";
        OutgoingExtension outgoingPacketExtension = findExtension(message, "outgoing");
        GroupExtension groupExtension = findExtension(message, "group");
        KickExtension kickExtension = findExtension(message, "kick");
        TitleExtension titleExtension = findExtension(message, "title");
        MucExtension mucExtension = findExtension(message, "muc");
        BlockExtension blockExtension = findExtension(message, "block");
        DeliveryReceipt deliveryReceiptExtension = (DeliveryReceipt) message.getExtension("received", "urn:xmpp:receipts");
        DelayInformation delayExtension = (DelayInformation) message.getExtension("x", "jabber:x:delay");

        // get delay extension to determine if it was old message or not
        if (delayExtension == null) {
            delayExtension = (DelayInformation) message.getExtension("delay", "urn:xmpp:delay");
        }

        // In a group chat this is true when both the real member and the resource match our own
        // jids; in a one-to-one chat it is true when the from address equals our full jid.
        boolean isSentFromAnotherDevice = (isGroupChat)
                ? (mucActualSenderBareJid.equals(bareJid)) && groupChatResource.equals(fullJid)
                : recipient.equals(fullJid);

        // ignore subject messages generated by the MUC server, delayed messages and delivery receipts
        shouldIgnore = (isGroupChat && message.getSubject() != null) || delayExtension != null || deliveryReceiptExtension != null;

        // The log shows which of the three starting conditions applied.
        if (shouldIgnore) {
            Logger2.log("Ignoring because !hasAccountInfo() = " + !Messaging.getInstance().isSetUp(context)
                    + ", isGroupChat && message.getSubject() != null " + (isGroupChat && message.getSubject() != null)
                    + ", delayExtension != null = " + (delayExtension != null)
                    + ", deliveryReceiptExtension != null = " + (deliveryReceiptExtension != null));
        }

        // don't process sent group chat messages from the same device unless it is a group-chat or kick or title extension packet
        if (isGroupChat && isSentFromAnotherDevice) {
            // Group, kick and title packets from our own account are still processed, so invites
            // and membership changes we made ourselves show up.
            boolean shouldProcessGroupChatFromSameDevice = (groupExtension != null || kickExtension != null || titleExtension != null); // allow group extension packet i.e. for 'invite'
            shouldProcessGroupChatFromSameDevice = shouldProcessGroupChatFromSameDevice || fromSameDevice;

            // This assignment replaces the earlier result, so it can clear a skip set by the delay
            // or receipt checks.
            shouldIgnore = !shouldProcessGroupChatFromSameDevice;
            if (shouldIgnore) Logger2.log("Ignoring because !shouldProcessGroupChatFromSameDevice = " + !shouldProcessGroupChatFromSameDevice);
        }

        // don't process sent outgoing messages from the same device unless it is a group chat packet
        if ((outgoingPacketExtension != null || mucExtension != null)) {
            // Unlike the group chat branch, this one only adds to earlier reasons and never clears
            // them.
            shouldIgnore = shouldIgnore || (isSentFromAnotherDevice && !fromSameDevice);

            if (shouldIgnore)
                Logger2.log("ignoring because msgId was sent from same device and outgoing or muc extension is null");
        }

        // This is false only when the outgoing, muc and block extensions are all present.
        boolean canBlock = outgoingPacketExtension == null || mucExtension == null || blockExtension == null;
        // The block list is keyed by getDomain of the from-derived sender.
        boolean isFromBlockedSender = MessageInfoStore.isBlocked(context, SipAddressUtils.getDomain(sender));
        if (isFromBlockedSender) {
            Logger2.log("Ignoring because we should block sender. hasAccountInfo = " + Messaging.getInstance().isSetUp(context) + ",isFromBlockedSender = " + MessageInfoStore.isBlocked(context, SipAddressUtils.getDomain(sender)));
        }

        // ignore messages from blocked senders unless outgoing, muc and block extensions are all present
        boolean shouldBlockMessage = (isFromBlockedSender && canBlock);
        // A blocked sender whose stanza may be blocked always makes the method return true,
        // whatever shouldIgnore holds.
        if (shouldBlockMessage) {
            String message1 = String.format("Ignoring because message can be blocked. outgoingPacketExtension == null = %b, mucExtension == null = %b, blockExtension == null = %b", outgoingPacketExtension == null, mucExtension == null, blockExtension == null);
            shouldIgnore = false;
            Logger2.log(message1);
        }
        return (shouldBlockMessage ? true : shouldIgnore);
    }

    /**
     * Looks up an element in the app namespace by name and casts it to the type the caller
     * expects; a missing element gives null.
     */
    private <T extends ExtensionElement> T findExtension(org.jivesoftware.smack.packet.Message message, String elementName) {
        T extension = null;
        try {
            extension = (T) message.getExtension(elementName, "http://www.welsanor.com/im");
        } catch (Exception e) {
            Logger2.log("getting extension of " + elementName + ": " + message.toString());
            Logger2.log(message.getStanzaId() + " receives a crash. " + e.getMessage());
            // Any exception from the lookup is logged with the stanza and rethrown, so it ends the
            // batch in doInBackground.
            throw e;
        }
        return extension;
    }

    /**
     * Keeps the newest accepted message id and timestamp, stored apart for group and one-to-one
     * chats.
     */
    private void saveMessageTimestamp(org.jivesoftware.smack.packet.Message message, String msgId, Date timestamp) {
        // update and insert the last incoming packet id into store
        boolean isGroupChat = message.getType() == org.jivesoftware.smack.packet.Message.Type.groupchat;
        // A null or empty map means nothing is saved yet, and the first valid stanza is then
        // accepted.
        Map<String, Object> ProcessedMessages = Messaging.getInstance().loadPendingMessages(context, isGroupChat);

        // update last msgid only if new msgid is newer and the message is not a receipt
        boolean isNewerMsgId =
                (ProcessedMessages == null || ProcessedMessages.size() == 0) || timestamp.getTime() > ((Long) ProcessedMessages.get("timeStamp")).longValue();

        // Receipts are excluded, and so are message types other than chat and groupchat.
        boolean isReceiptMessage = (message.getExtension("received", "urn:xmpp:receipts") != null);
        boolean validMessageToSave = (message.getType() == org.jivesoftware.smack.packet.Message.Type.groupchat
                || message.getType() == org.jivesoftware.smack.packet.Message.Type.chat)
                && !isReceiptMessage;

        // The check is strict: with a stored timeStamp of 1000, a stanza at 1500 is saved, but one
        // at exactly 1000 is not.
        if (isNewerMsgId && validMessageToSave && msgId != null) {
            // get rid of the "DUPLICATE-" prefix
            if (msgId.startsWith("DUPLICATE-")) {
                // The duplicate prefix added in doInBackground is removed, so the saved id matches
                // the server's id.
                msgId = msgId.substring("DUPLICATE-".length());
            }
            long lastTimestamp = timestamp.getTime();

            Map<String, Object> messageInfo = new HashMap<String, Object>();
            messageInfo.put("msgId", msgId);
            messageInfo.put("timeStamp", lastTimestamp);
            // The saved map has the same msgId and timeStamp keys that the comparison above reads
            // back.
            Messaging.getInstance().savePendingMessages(context, messageInfo, isGroupChat);
        }
    }
    //endregion

    //region === Listeners ===
    public static interface ProcessorListener {
        /**
         * Kicked and kick events come from the kicked and kick branches of doInBackground, with
         * our bare jid or the conversation key as the jid.
         */
        void onKicked(Context context, XMPPConnection connection, KickedExtension kicked, String jid);
        void onKick(Context context, org.jivesoftware.smack.packet.Message message, KickExtension kick, String jid);
        /**
         * Called with the stanza id and sender when a delivery receipt is requested.
         */
        void onSystemEvent(XMPPConnection connection, String messageId, String address);
        void onTitleChanged(Context context, String groupChatJID, TitleExtension titleExtension);
        /**
         * roomJid is the conversation key, and groupInfoFetchingJid is the real member in a group
         * chat.
         */
        void onGroupEvent(Context context, XMPPConnection connection, org.jivesoftware.smack.packet.Message message,
                          GroupExtension groupExtension, String roomJid, boolean onGroupChangedNeeded,String groupInfoFetchingJid);
        void onMucEvent(Context context, MucExtension mucExtension);
        void onViewConversation(Context context, String jid, ViewConversationExtension viewExtension);
        /**
         * Called from onPostExecute on the main thread, after the record has been saved and marked
         * finished.
         */
        void onSentMessage(Context context, Message2 message);
        /**
         * Called from onPostExecute for a saved outgoing record that is still unread.
         */
        void onUnknownEvent(String messageId);
        void onChatEvent(Context context,String jid);
        void onRoomEvent(Context context, String roomId, String domainId, String readId);
    }

    /**
     * Both methods are called on the main thread from onPostExecute, per saved record first and
     * then for the whole batch.
     */
    public static interface ProcessorCallback {
        void onMessage(Message2 message);
        void onMessages(List<Message2> messages);
    }
    //endregion
}
