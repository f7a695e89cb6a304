/*
 * Fetches chat and group messages from the server and applies them, along with live group and read
 * events, to the local store. Each public fetch method calls a loader with a callback and passes
 * the returned JSON array to processMessages, which uses an UnreadSyncTask to turn it into Smack
 * Message stanzas. Those stanzas go to a MessageProcessor, which reports events back through one
 * of two listeners: quietListener only starts attachment downloads, while notifyingListener
 * updates rooms, membership, read marks and delivery receipts. A shared fetching flag is set when
 * a fetch starts and cleared from its last callback, and every change is broadcast locally. A
 * failed unread-chat or unread-group request is remembered, and the next call of that kind resends
 * it.
 */
package unnamed;

import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;
import android.content.Intent;

import com.welsanor.messaging.activities.MessagingBaseActivity;
import com.welsanor.messaging.common.Messaging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only getInstance creates the single instance, and the context passed to the first call is the
 * one every later method uses for broadcasts and stores.
 */
public class ChatMessageManager {
    private static final String TAG = "aeo";
    /**
     * Set once on the first getInstance call and never replaced or cleared.
     */
    private static ChatMessageManager instance;
    private Context context;
    /**
     * Changed only through setFetching, so every change reaches the local broadcast that screens
     * listen to.
     */
    private boolean fetching = false;
    /**
     * Set together with failedChatParams when an unread-chat request fails, and cleared when a
     * request succeeds; while either is non-null, fetchUnreadChatMessages sends the stored request
     * instead of the caller's.
     */
    private String failedChatUrl;
    private Map<String, Object> failedChatParams;
    /**
     * Group counterpart of the failed chat request fields, handled the same way by
     * fetchUnreadGroupMessages.
     */
    private String failedGroupUrl;
    private Map<String, Object> failedGroupParams;
    /**
     * Listener for history pages loaded through processMessageList: every event is dropped except
     * a sent message, which may still start an attachment download.
     */
    private MessageProcessor.ProcessorListener quietListener = new MessageProcessor.ProcessorListener() {
        @Override
        public void onKicked(Context context, XMPPConnection connection, KickedExtension kicked, String from) {

        }

        @Override
        public void onGroupEvent(Context context, XMPPConnection connection,
                                Message message, GroupExtension groupExtension, String roomName, boolean pendingService, String from) {

        }

        @Override
        public void onKick(Context context, Message message, KickExtension kickExtension, String from) {

        }

        @Override
        public void onTitleChanged(Context context, String from, TitleExtension titleExtension) {

        }

        @Override
        public void onSystemEvent(XMPPConnection connection, String receiptId, String toJid) {

        }

        @Override
        public void onMucEvent(Context context, MucExtension mucExtension) {

        }

        @Override
        public void onViewConversation(Context context, String from,
                                 ViewConversationExtension viewConversationExtension) {

        }

        @Override
        public void onRoomEvent(Context context, String domain, String senderId, String lastReadMsgId) {

        }

        @Override
        public void onSentMessage(Context context, Message2 message) {
            // Passes false as isViewConversation, where notifyingListener passes true for the same
            // event.
            sendMessageNotification(context, message, false);
        }

        @Override
        public void onUnknownEvent(String messageId) {

        }

        @Override
        public void onChatEvent(Context context, String chatId) {

        }
    };
    /**
     * Listener for messages handled by processFetchedMessages, which covers unread batches and
     * live stanzas; each event is sent to a private handler below that changes stored rooms, MUC
     * membership, read marks or receipts.
     */
    private MessageProcessor.ProcessorListener notifyingListener = new MessageProcessor.ProcessorListener() {
        @Override
        public void onKicked(Context context, XMPPConnection connection, KickedExtension kicked, String from) {
            // leaveGroupChat removes the sender from the room and leaves its MUC.
            leaveGroupChat(context, connection, kicked, from);
        }

        @Override
        public void onTitleChanged(Context context, String from, TitleExtension titleExtension) {
            // Renames the stored room identified by from to the extension's title.
            updateMessageStatus(context, from, titleExtension);

        }

        @Override
        public void onKick(Context context, Message message, KickExtension kickExtension, String from) {
            // Removes the kicked member from the local copy of the room, but only for groupchat
            // messages.
            updateGroupSubject(context, message, kickExtension, from);
        }

        @Override
        public void onSystemEvent(XMPPConnection connection, String receiptId, String toJid) {
            // Acknowledges the received stanza with a delivery receipt sent to toJid.
            sendDeliveryReceipt(connection, receiptId, toJid);
        }

        @Override
        public void onMucEvent(Context context, MucExtension mucExtension) {
            handleJoinOrLeave(context, mucExtension);
        }

        @Override
        public void onGroupEvent(Context context, XMPPConnection connection,
                                Message message, GroupExtension groupExtension, String roomName, boolean pendingService, String from) {
            handleRoomEvent(context, connection, message, groupExtension, roomName, pendingService, from);
        }

        @Override
        public void onViewConversation(Context context, String from,
                                 ViewConversationExtension viewConversationExtension) {
            handleReadStatus(context, from, viewConversationExtension);
        }

        @Override
        public void onRoomEvent(Context context, String domain, String senderId, String lastReadMsgId) {
            handleMessageIsRead(context, domain, senderId, lastReadMsgId);
        }

        @Override
        public void onSentMessage(Context context, Message2 message) {
            sendMessageNotification(context, message, true);
        }

        @Override
        public void onUnknownEvent(String messageId) {
            // No handler exists for this event here; the id is broadcast to local receivers, using
            // the manager's own context field rather than a callback parameter.
            Intent intent = new Intent("com.welsanor.messages.show.message.notification");
            intent.putExtra("com.welsanor.messages.msg.notification.msg.id", messageId);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }

        @Override
        public void onChatEvent(Context context, String roomId) {
            // Rooms unknown to Messaging are ignored; known ones are refreshed from the server
            // without joining or fetching history, because goToGroupChat is false.
            ChatRoom room = Messaging.getInstance().getGroupChat(context, roomId);
            if (room == null) return;
            refreshGroupChat(room, "", "", false);
        }
    };

    /**
     * Private, so the only way to get a manager is getInstance.
     */
    private ChatMessageManager(Context context) {
        this.context = context;
    }

    /**
     * Later calls return the existing instance and ignore their context argument.
     */
    public static ChatMessageManager getInstance(Context context) {
        if (instance == null) {
            instance = new ChatMessageManager(context);
        }
        return instance;
    }

    /**
     * The broadcast carries the new value, so a receiver can show or hide a progress indicator
     * without calling isFetching.
     */
    private void setFetching(boolean fetching) {
        this.fetching = fetching;
        Intent intent = new Intent("com.welsanor.messaging.get.messagess.BROADCAST_FETCHING_MESSAGES");
        intent.putExtra("com.welsanor.messaging.get.messagess.BROADCAST_FETCHING_MESSAGES_EXTRA", this.fetching);
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
    }

    public boolean isFetching() {
        return fetching;
    }

    /**
     * Loads the initial chat log and processes the one-to-one and group arrays as two separate
     * batches that run side by side. On success the fetching flag is cleared when the group batch
     * finishes processing, or when either batch reports an error. A loader failure reports to the
     * callback and clears the flag at once.
     */
    public void fetchMessages(int limit, final LoadMoreCallback callback) {
        setFetching(true);
        ChatLogInitializer.initChatLog(this.context, limit, new ChatLogInitializer.ChatLogCallback() {
            @Override
            public void onSuccess(JSONArray jsonArrayChat, JSONArray jsonArrayGroupChat) {
                // The one-to-one array is read with the full JID and isFromJid true; its success
                // callback is empty, so this batch can clear the flag only through its error path.
                processMessages(context, jsonArrayChat, Messaging.getInstance().getFullJid(context), true, false, new UnreadSyncTask.ResultCallback() {
                    @Override
                    public void onMessagesLoaded(List<Message> stanzas) {
                        processMessageBatch(stanzas, new MessageListCallback() {
                            @Override
                            public void onMessages(List<Message2> messages) {
                            }

                            @Override
                            public void onError(String error) {
                                setFetching(false);
                            }
                        });
                    }
                });

                // The group array is read with the bare JID and isFromJid false, and its
                // completion is what clears the fetching flag on the normal path.
                processMessages(context, jsonArrayGroupChat, Messaging.getInstance().getBareJid(context), false, false, new UnreadSyncTask.ResultCallback() {
                    @Override
                    public void onMessagesLoaded(List<Message> stanzas) {
                        processMessageBatch(stanzas, new MessageListCallback() {
                            @Override
                            public void onMessages(List<Message2> messages) {
                                setFetching(false);
                            }

                            @Override
                            public void onError(String error) {
                                setFetching(false);
                            }
                        });
                    }
                });

                // Runs as soon as both batches have been started, so the caller hears success
                // before the processor has reported on either batch.
                if (callback != null) callback.onSuccess();
            }

            @Override
            public void onError(String message) {
                // The callback is told first, then the flag is cleared and broadcast.
                if (callback != null) callback.onError(message);
                setFetching(false);
            }
        });
    }

    /**
     * Loads one conversation's history starting from lastMessageId and processes it like an unread
     * batch through notifyingListener; refreshGroupChat calls this with a null callback after
     * joining a group.
     */
    public void fetchConversation(String conversationId, String lastMessageId, final SimpleCallback callback) {
        setFetching(true);
        GroupHistoryFetcher.fetch(context, conversationId, lastMessageId, new GroupHistoryFetcher.HistoryCallback() {
            @Override
            public void onSuccess(JSONArray jsonArray) {
                // Read with the full JID and isFromJid true, the same arguments the one-to-one
                // array gets in fetchMessages.
                processMessages(context, jsonArray, Messaging.getInstance().getFullJid(context), true, false, new UnreadSyncTask.ResultCallback() {
                    @Override
                    public void onMessagesLoaded(List<Message> stanzas) {
                        processMessageBatch(stanzas, new MessageListCallback() {
                            @Override
                            public void onMessages(List<Message2> messages) {
                                setFetching(false);
                            }

                            @Override
                            public void onError(String error) {
                                setFetching(false);
                            }
                        });
                    }
                });
                // Like fetchMessages, success is reported once processing has been started, not
                // when it ends.
                if (callback != null) callback.onSuccess();
            }

            @Override
            public void onError(String message) {
                if (callback != null) callback.onError(message);
                setFetching(false);
            }
        });
    }

    /**
     * Fetches unread one-to-one messages, processes them, then applies the read-status array that
     * came with them. A failed request is stored and takes the place of the next call's url and
     * params until one succeeds.
     */
    public void fetchUnreadChatMessages(String url, Map<String, Object> params,
                                        final UnreadChatCallback callback) {
        setFetching(true);
        String targetUrl = url;
        Map<String, Object> targetParams = params;
        // A previously failed request is retried instead of the new one
        if (failedChatUrl != null || failedChatParams != null) {
            // Example: a call with url A fails and A is stored; the next call with url B sends A;
            // when that succeeds both fields are cleared, so a third call sends its own url.
            Logger2.c("Failed request found. Using the failed one to send GetUnreadChatMessages");
            targetUrl = failedChatUrl;
            targetParams = failedChatParams;
        }
        UnreadChatFetcher.fetch(this.context, targetUrl, targetParams,
                new UnreadChatFetcher.UnreadCallback() {
                    @Override
                    public void onSuccess(JSONArray jsonArray, final JSONArray readStatusArray) {
                        // Cleared as soon as the server answers, before processing starts, so a
                        // processing error does not make the next call resend this request.
                        failedChatUrl = null;
                        failedChatParams = null;

                        final MessageListCallback messagesCallback = new MessageListCallback() {
                            @Override
                            public void onMessages(List<Message2> messages) {
                                // Read marks are applied only after this batch has been processed,
                                // and the flag is cleared after that.
                                ChatMessageManager.this.markMessagesRead(context, readStatusArray);
                                setFetching(false);
                            }

                            @Override
                            public void onError(String error) {
                                setFetching(false);
                            }
                        };
                        // The unread chat array is read with the bare JID and isFromJid false.
                        ChatMessageManager.this.processMessages(context, jsonArray, Messaging.getInstance().getBareJid(context), false, false, new UnreadSyncTask.ResultCallback() {
                            @Override
                            public void onMessagesLoaded(List<Message> stanzas) {
                                processMessageBatch(stanzas, messagesCallback);
                            }
                        });

                        // The caller hears success once processing has been started.
                        if (callback != null) callback.onSuccess();
                    }

                    @Override
                    public void onError(String error) {
                        // Stores the caller's own url and params, not targetUrl, so if a resent
                        // older request fails again it is replaced by the newer one. The params
                        // are copied into a new map, so later changes to the caller's map do not
                        // change what is resent.
                        failedChatUrl = url;
                        failedChatParams = new HashMap<>(params);
                        if (callback != null) callback.onError(error);
                        setFetching(false);
                    }
                });
    }

    /**
     * Group version of fetchUnreadChatMessages with its own stored failure, so a failed chat
     * request does not affect group requests or the reverse.
     */
    public void fetchUnreadGroupMessages(String url, Map<String, Object> params,
                                         final UnreadGroupCallback callback) {
        setFetching(true);
        String targetUrl = url;
        Map<String, Object> targetParams = params;
        // A previously failed request is retried instead of the new one
        if (failedGroupUrl != null || failedGroupParams != null) {
            Logger2.c("Failed request found. Using the failed one to send GetUnreadGroupMessages");
            targetUrl = failedGroupUrl;
            targetParams = failedGroupParams;
        }
        UnreadGroupFetcher.fetch(this.context, targetUrl, targetParams,
                new UnreadGroupFetcher.UnreadGroupCallback() {
                    @Override
                    public void onSuccess(JSONArray jsonArray, final JSONArray readStatusArray) {
                        // Cleared when the server answers, as in the chat version.
                        failedGroupParams = null;
                        failedGroupUrl = null;
                        final MessageListCallback messagesCallback = new MessageListCallback() {
                            @Override
                            public void onMessages(List<Message2> messages) {
                                ChatMessageManager.this.markMessagesRead(context, readStatusArray);
                                setFetching(false);
                            }

                            @Override
                            public void onError(String error) {
                                setFetching(false);
                            }
                        };
                        // Unlike the chat version, the group array is read with the full JID and
                        // isFromJid true.
                        ChatMessageManager.this.processMessages(context, jsonArray, Messaging.getInstance().getFullJid(context), true, false, new UnreadSyncTask.ResultCallback() {
                            @Override
                            public void onMessagesLoaded(List<Message> stanzas) {
                                processMessageBatch(stanzas, messagesCallback);
                            }
                        });
                        if (callback != null) callback.onSuccess();
                    }

                    @Override
                    public void onError(String error) {
                        // Stores the caller's url and a copy of its params, as in the chat
                        // version.
                        failedGroupUrl = url;
                        failedGroupParams = new HashMap<>(params);
                        if (callback != null) callback.onError(error);
                        setFetching(false);
                    }
                });
    }

    /**
     * Loads one page of one-to-one history for remoteJid, starting from syncId, and processes it
     * quietly through processMessageList. The flag and its broadcast are touched only when notify
     * is true, so a background page load does not show progress. After processing, the loader's
     * isFetchable value is saved in FetchablePrefs under the account id and remoteJid, and then
     * passed to the callback with the messages.
     */
    public void fetchChatLog(String remoteJid, String userJid, int limit, String syncId, boolean notify,
                             final PagedChatCallback callback) {
        if (notify) setFetching(true);
        ChatHistoryLoader.loadChatHistory(this.context, remoteJid, userJid, limit, syncId, new ChatHistoryLoader.ChatHistoryCallback() {
            @Override
            public void onHistory(JSONArray jsonArray, final boolean isFetchable) {
                final MessageListCallback messagesCallback = new MessageListCallback() {
                    @Override
                    public void onMessages(List<Message2> messages) {
                        // Saved before the callback runs, so the callback can already read the
                        // stored value.
                        FetchablePrefs.setFetchable(context, ProfileStore.getAccountId(context), remoteJid, isFetchable);
                        if (callback != null) callback.onMessages(messages, isFetchable);
                        if (notify) setFetching(false);
                    }

                    @Override
                    public void onError(String error) {
                        if (callback != null) callback.onError(error);
                        if (notify) setFetching(false);

                    }
                };
                // isLoadMore is true here, while the initial and unread fetches pass false.
                ChatMessageManager.this.processMessages(context, jsonArray, Messaging.getInstance().getBareJid(context), false, true, new UnreadSyncTask.ResultCallback() {
                    @Override
                    public void onMessagesLoaded(List<Message> stanzas) {
                        // History goes through processMessageList, which uses quietListener, so
                        // events in older pages are not acted on again.
                        processMessageList(stanzas, messagesCallback);
                    }
                });
            }

            @Override
            public void onFailure(String message) {
                // Loader failures reach the callback directly; nothing is processed or saved.
                if (callback != null) callback.onError(message);
                if (notify) setFetching(false);
            }
        });
    }

    /**
     * Group counterpart of fetchChatLog: no sync id, the array is read with the full JID and
     * isFromJid true, and the fetchable value is saved under groupJid.
     */
    public void fetchGroupLog(String groupJid, String userJid, int limit, boolean notify,
                              final PagedGroupCallback callback) {
        if (notify) setFetching(true);
        GroupHistoryLoader.loadGroupHistory(this.context, groupJid, userJid, limit,
                new GroupHistoryLoader.GroupHistoryCallback() {
                    @Override
                    public void onHistory(JSONArray jsonArray, final boolean bool) {
                        final MessageListCallback messagesCallback = new MessageListCallback() {
                            @Override
                            public void onMessages(List<Message2> messages) {
                                // Stored per account and group JID, as fetchChatLog does for the
                                // remote JID.
                                FetchablePrefs.setFetchable(context, ProfileStore.getAccountId(context), groupJid, bool);
                                if (callback != null) callback.onMessages(messages, bool);
                                if (notify) setFetching(false);
                            }

                            @Override
                            public void onError(String error) {
                                if (callback != null) callback.onError(error);
                                if (notify) setFetching(false);

                            }
                        };
                        ChatMessageManager.this.processMessages(context, jsonArray, Messaging.getInstance().getFullJid(context), true, true, new UnreadSyncTask.ResultCallback() {
                            @Override
                            public void onMessagesLoaded(List<Message> stanzas) {
                                processMessageList(stanzas, messagesCallback);
                            }
                        });
                    }

                    @Override
                    public void onFailure(String message) {
                        if (callback != null) callback.onError(message);
                        if (notify) setFetching(false);
                    }
                });
    }

    /**
     * Handles one live stanza with notifyingListener. The stanza is cast to Message, so a stanza
     * of another type throws ClassCastException before the flag is cleared. quietly is passed
     * through to MessageProcessor unchanged.
     */
    public void processStanza(final Stanza stanza, boolean quietly, final MessageListCallback callback) {
        setFetching(true);
        // Wrapped in a mutable one-element list; processFetchedMessages then adds a sender extra
        // to its broadcast because the list has exactly one entry.
        processFetchedMessages(new ArrayList<Message>(Collections.singletonList((Message) stanza)), quietly, new MessageListCallback() {
            @Override
            public void onMessages(List<Message2> messages) {
                if (callback != null)
                    callback.onMessages(messages);
                setFetching(false);
            }

            @Override
            public void onError(String error) {
                if (callback != null)
                    callback.onError(error);
                setFetching(false);
            }
        });
    }

    /**
     * Turns a JSON array into stanzas with UnreadSyncTask and passes them to callback. A null
     * array skips the task and hands back an empty list, so the chain still reaches the processor
     * and its callbacks instead of stopping with the flag left on.
     */
    private void processMessages(final Context context, JSONArray jsonArray, String jid, boolean isFromJid,
                                 boolean isLoadMore, final UnreadSyncTask.ResultCallback callback) {
        if (jsonArray == null) {
            Logger2.b("jsonArray is null. Will not start ProcessMessagesTask");
            callback.onMessagesLoaded(new ArrayList<Message>());
            return;
        }
        // The inner callback only forwards to the caller's callback; the task gets the jid,
        // isFromJid and isLoadMore values unchanged.
        new UnreadSyncTask(context, jsonArray, jid, isFromJid, isLoadMore,
                new UnreadSyncTask.ResultCallback() {
                    @Override
                    public void onMessagesLoaded(List<Message> messages) {
                        callback.onMessagesLoaded(messages);
                    }
                }).execute();
    }

    /**
     * Applies a read-status array: each entry needs string fields toJid and msgId. The domain and
     * user parts of toJid are split with SipAddressUtils, the user part is mapped to a domain key,
     * and unread messages are marked read up to msgId. A null array does nothing.
     */
    private void markMessagesRead(Context context, JSONArray jsonArray) {
        if (jsonArray == null) {
            Logger2.b("jsonArray is null. Will process read status");
            return;
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String fromJid = jsonObject.getString("toJid");
                String msgId = jsonObject.getString("msgId");

                String bareJid = SipAddressUtils.getDomain(fromJid);
                String currentUser = SipAddressUtils.getUser(fromJid);
                String domain = DomainManager.companion.getDomainKey(this.context, currentUser);

                ChatMessageStore.getInstance(context).markUnreadAsRead(bareJid, domain, msgId);
            } catch (JSONException e) {
                e.printStackTrace();
                setFetching(false);
            }
        }
    }

    /**
     * Processes a history page quietly with quietListener, hands the result to callback, then
     * broadcasts the load-more action so message lists can reload.
     */
    private void processMessageList(List<Message> messages, final MessageListCallback callback) {
        MessageProcessor processor = new MessageProcessor(this.context, messages,
                true, this.quietListener, new MessageProcessor.ProcessorCallback() {
            @Override
            public void onMessages(List<Message2> messages) {
                callback.onMessages(messages);
                Intent intent = new Intent("com.welsanor.messaging.get.messages.GetMessagesManager.BROADCAST_LOAD_MORE_MESSAGES");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }

            @Override
            public void onMessage(Message2 message) {

            }
        });
        // Nothing is processed until startSending; the callbacks are passed to the constructor so
        // they are in place first.
        processor.startSending();
    }

    /**
     * Processes new or live messages with notifyingListener and hands the result to callback. Then
     * it broadcasts the chat-log-fetched action, followed by the missed-chat-count action, so
     * counters refresh after the store changes.
     */
    private void processFetchedMessages(final List<Message> messages, boolean quietly, final MessageListCallback callback) {
        MessageProcessor processor = new MessageProcessor(this.context, messages, quietly,
                this.notifyingListener, new MessageProcessor.ProcessorCallback() {
            @Override
            public void onMessages(List<Message2> processed) {
                if (callback != null) callback.onMessages(processed);
                // Based on what the processor returned, not on the input: two stanzas in and none
                // processed gives false.
                boolean isViewConversation = processed.size() > 0;
                Intent intent = new Intent("com.welsanor.messaging.chat.log.did.fetch");
                // The sender extra is added only for a single input stanza, as from processStanza;
                // a batch of three has no single sender and gets no extra.
                if (messages.size() == 1) {
                    String from = messages.get(0).getFrom();
                    // messages is the input list the method received, so from is the raw stanza's
                    // address, reduced to its first segment by SipAddressUtils.
                    String sender = SipAddressUtils.getFirstSegment(from);
                    intent.putExtra("com.welsanor.messaging.chat.log.did.fetch.sender", sender);
                }
                intent.putExtra("com.welsanor.messaging.chat.log.did.fetch.is.view.conversation", isViewConversation);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(MessagingBaseActivity.missedChatCountAction));
            }

            @Override
            public void onMessage(Message2 message) {

            }
        });
        processor.startSending();
    }

    /**
     * Unread and initial batches are processed quietly but still through notifyingListener, unlike
     * history pages.
     */
    private void processMessageBatch(List<Message> messages, final MessageListCallback callback) {
        processFetchedMessages(messages, true, callback);
    }

    /**
     * Starts a background download for an image or playable attachment when the network settings
     * allow it. Because && binds tighter than ||, there are three ways to allow it: neither
     * roaming nor mobile, roaming with the roaming setting on, or mobile with the mobile setting
     * on. Example: on mobile data, not roaming, with the mobile setting off, none of the three
     * holds and nothing is downloaded. Other message kinds are ignored.
     */
    private void sendMessageNotification(final Context context, final Message2 message2,
                                         final boolean isViewConversation) {
        boolean isRoamingForAttachmentsEnabled = AppPreferences.getInstance()
                .isRoamingDataForAttachmentsEnabled(context);
        boolean isMobileForAttachmentsEnabled = AppPreferences.getInstance()
                .isMobileDataForAttachmentsEnabled(context);
        if (message2.isImage() || message2.isPlayable()) {
            if (!NetworkUtils2.isRoaming(context) && !NetworkUtils2.isMobile(context)
                    || NetworkUtils2.isRoaming(context) && isRoamingForAttachmentsEnabled
                    || NetworkUtils2.isMobile(context) && isMobileForAttachmentsEnabled) {
                // Runs on the shared thread pool executor, not the default AsyncTask executor.
                new AttachmentDownloadTask(message2, isViewConversation)
                        .executeOnExecutor(BackgroundTaskExecutorsAlt.threadPoolExecutor);
            }
        }
    }

    /**
     * Looks up the room on the server, stores the parsed result, and checks whether the member
     * list still contains the user's own username. If the user is a member and goToGroupChat is
     * true, a group invite is sent; if the user is not a member, a joined MUC for the room is
     * left. When goToGroupChat is true, the conversation from lastMsgId is fetched whether or not
     * the user is still a member. Lookup failures are ignored.
     */
    private void refreshGroupChat(final ChatRoom room, final String toJid, final String lastMsgId, final boolean goToGroupChat) {
        RoomLookup.Companion.lookupRoom(this.context, room.roomId, new RoomLookup.RoomCallback() {
            @Override
            public void onSuccess(JSONObject room) {
                // If messaging was torn down while the lookup ran, the result is discarded without
                // storing or joining.
                if (!Messaging.getInstance().isSetUp(context)) return;
                ChatRoom chatRoom = Messaging.getInstance().parseGroupChat(context, room);
                // The stored room is replaced with the server's version before membership is
                // checked.
                ChatMessageStore.getInstance(context).updateRoom(chatRoom);
                boolean includesSelf = false;
                // A null or empty member list leaves includesSelf false, which leads to the leave
                // branch below.
                if (chatRoom.members != null && chatRoom.members.size() > 0) {
                    for (Participant p : chatRoom.members) {
                        if (p.vCard.getJabberId().equals(Messaging.getInstance().getUsernameFromJid(context))) {
                            includesSelf = true;
                            break;
                        }
                    }
                }
                if (goToGroupChat && includesSelf) {
                    Logger2.b("Will join the group after getting group chat info");
                    Messaging.getInstance().sendGroupInvite(context, chatRoom);
                } else if (!includesSelf) {
                    Logger2.b("After getting the group chat info, self is not included anymore.");
                    XMPPConnection connection = Messaging.getConnection(context);
                    if (connection != null && connection.isConnected()) {
                        // The MUC is looked up by the room's display name; leaving is tried only
                        // if the connection is up and the chat reports itself joined.
                        MultiUserChat mucChat = MultiUserChatManager.getInstanceFor(connection)
                                .getMultiUserChat(chatRoom.getDisplayName(context));
                        if (mucChat != null && mucChat.isJoined()) {
                            Logger2.b("You are still joined. leaving");
                            try {
                                mucChat.leave();
                                Logger2.b("Successfully left the group");
                            } catch (SmackException.NotConnectedException nce) {
                                Logger2.b("Cannot leave the group");
                                nce.printStackTrace();
                            }
                        }
                    }
                }

                if (goToGroupChat) {
                    Logger2.b("Will join the group after getting group chat info");
                    // A null callback is passed, so only the fetching flag and its broadcast
                    // report the outcome.
                    fetchConversation(toJid, lastMsgId, null);
                }
            }

            @Override
            public void onFailure() {

            }
        });
    }

    /**
     * Marks unread messages from from as read up to the extension's last message id, keyed by the
     * domain part of the extension's target.
     */
    private void handleReadStatus(Context context, String from, ViewConversationExtension viewConversationExtension) {
        ChatMessageStore chatMessageStore = ChatMessageStore.getInstance(context);
        String toJid = viewConversationExtension.getTarget();
        String domain = SipAddressUtils.getDomain(toJid);
        String lastMsgId = viewConversationExtension.getLastMsgId();
        chatMessageStore.markUnreadAsRead(domain, from, lastMsgId);
    }

    /**
     * Marks messages up to msgId as read, then broadcasts the domain as other_id and senderId as
     * serverName so an open conversation can update its read marks.
     */
    private void handleMessageIsRead(Context context, String domain, String senderId,
                                     String msgId) {
        ChatMessageStore.getInstance(context).markReadBefore(domain, senderId, msgId);
        Intent intent = new Intent("com.welsanor.messaging.get.messages.GetMessagesManager.BROADCAST_MESSAGE_IS_READ");
        intent.putExtra("other_id", domain);
        intent.putExtra("serverName", senderId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Handles group invites and leaves. For groupchat messages: an invite to an unknown room
     * builds a placeholder room holding only the user, but only when the invite lists at least one
     * JID, then turns group notification off and refreshes without joining; a leave refreshes a
     * known room. For normal messages, only invites are handled and only when
     * goToGroupConversation is true: the room is built from the first listed JID and refreshed
     * with goToGroupChat true, so it is joined and its history fetched.
     */
    private void handleRoomEvent(Context context, XMPPConnection connection, Message message,
                                 GroupExtension groupExtension, String roomId, boolean goToGroupConversation, String jid) {
        GroupExtension.GroupAction action = groupExtension.getAction();
        if (message.getType() == Message.Type.groupchat) {
            if (action == GroupExtension.GroupAction.INVITE) {
                ChatRoom room = Messaging.getInstance().getGroupChat(context, roomId);
                if (room == null) {
                    // Here the collected domains are only counted, to decide whether to build a
                    // placeholder.
                    List<String> members = new ArrayList<>();
                    for (String member : groupExtension.getJids()) {
                        members.add(SipAddressUtils.getDomain(member));
                    }
                    if (members.size() > 0) {
                        room = new ChatRoom();
                        room.roomId = roomId;
                        room.members = new ArrayList<>();
                        Participant p = new Participant();
                        p.vCard = new VCard();
                        p.vCard.setJabberId(Messaging.getInstance()
                                .getUsernameFromJid(this.context));
                        room.members.add(p);
                        // The room is no longer pending once an invite for it arrives.
                        if (Messaging.getInstance().getPendingIds().contains(room.roomId)) {
                            Messaging.getInstance().getPendingIds().remove(room.roomId);
                        }
                    }
                }
                // Still null when the room is unknown and the invite listed no JIDs, so nothing
                // else happens.
                if (room == null) return;
                Messaging.getInstance().setGroupNotification(context, room, false);
                refreshGroupChat(room, "", "", false);
            } else if (action == GroupExtension.GroupAction.LEAVE) {
                ChatRoom room = Messaging.getInstance().getGroupChat(context, roomId);
                if (room == null) return;
                boolean selfLeft = false;
                for (Participant p : room.members) {
                    if (p.vCard.getJabberId().equals(jid)) {
                        selfLeft = true;
                        break;
                    }
                }
                // True whenever the room has any members; with an empty member list the loop finds
                // no match, so neither part holds and nothing is refreshed.
                if (selfLeft || room.members.size() > 0) {
                    refreshGroupChat(room, "", "", false);
                }
            }
        } else if (message.getType() == Message.Type.normal) {
            // Without this flag, a normal-type invite is ignored.
            if (!goToGroupConversation) return;
            if (action == GroupExtension.GroupAction.INVITE) {
                List<String> members = new ArrayList<>();
                for (String member: groupExtension.getJids()) {
                    members.add(SipAddressUtils.getDomain(member));
                }
                // Cancel if there are no members
                if (members.size() == 0) return;
                ChatRoom room = new ChatRoom();
                // Both the room id and the toJid passed to refreshGroupChat come from the domain
                // part of the first listed JID.
                room.roomId = members.get(0);
                room.members = new ArrayList<>();
                Participant p = new Participant();
                p.vCard = new VCard();
                p.vCard.setJabberId(Messaging.getInstance()
                        .getUsernameFromJid(this.context));
                room.members.add(p);
                if (Messaging.getInstance().getPendingIds().contains(room.roomId)) {
                    Messaging.getInstance().getPendingIds().remove(room.roomId);
                }
                Messaging.getInstance().setGroupNotification(context, room, false);
                // goToGroupChat true makes refreshGroupChat send the invite and fetch history from
                // the invite's message id.
                refreshGroupChat(room, members.get(0), groupExtension.getMsgId(), true);
            }
        }
    }

    /**
     * On JOIN, builds a placeholder room for the JID's domain holding only the user, then
     * refreshes it with goToGroupChat true, which joins and fetches history from msgId. On LEAVE,
     * finds the room in Messaging or else in the store, leaves its chat if one is attached, and
     * turns group notification on. Other actions do nothing.
     */
    private void handleJoinOrLeave(Context context, MucExtension mucExtension) {
        ChatMessageStore chatMessageStore = ChatMessageStore.getInstance(context);
        ChatRoom room;
        String domain = SipAddressUtils.getDomain(mucExtension.jid);
        if (mucExtension.action == MucExtension.MucAction.JOIN) {
            room = new ChatRoom();
            room.roomId = domain;
            room.members = new ArrayList<>();
            Participant p = new Participant();
            p.vCard = new VCard();
            p.vCard.setJabberId(Messaging.getInstance()
                    .getUsernameFromJid(this.context));
            room.members.add(p);
            refreshGroupChat(room, mucExtension.jid, mucExtension.msgId, true);
        } else if (mucExtension.action == MucExtension.MucAction.LEAVE) {
            room = Messaging.getInstance().getGroupChat(context, domain);
            // Falls back to the stored room info when Messaging does not hold the room; if neither
            // has it, nothing is left or changed.
            if (room == null) room = chatMessageStore.getRoomInfo(domain);
            if (room == null) return;
            try {
                if (room.chat != null) room.chat.leave();
            } catch (SmackException.NotConnectedException e) {
                e.printStackTrace();
            }
            Messaging.getInstance().setGroupNotification(context, room, true);
        }
    }

    /**
     * Sends a normal-type message to toJid that carries a delivery receipt for receiptId. A
     * DUPLICATE- prefix is removed first, so "DUPLICATE-abc" is acknowledged as "abc". A send that
     * fails because the connection is down is only logged.
     */
    private void sendDeliveryReceipt(XMPPConnection connection, String receiptId,
                                     String toJid) {
        Message ack = new Message(toJid, Message.Type.normal);
        String receivedId = receiptId;
        if (receivedId.startsWith("DUPLICATE-")) {
            receivedId = receivedId.substring("DUPLICATE-".length());
        }
        ack.addExtension(new DeliveryReceipt(receivedId));
        try {
            connection.sendPacket(ack);
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        }
    }

    /**
     * For groupchat messages only, removes the member named by the domain part of the extension's
     * mid from the local room and stores the result; an unknown room is ignored.
     */
    private void updateGroupSubject(Context context, Message message, KickExtension kickExtension,
                                    String from) {
        if (message.getType() == Message.Type.groupchat) {
            ChatRoom roomLocal = Messaging.getInstance().getGroupChat(context, from);
            if (roomLocal != null) {
                roomLocal.removeMember(SipAddressUtils.getDomain(kickExtension.mid));
                ChatMessageStore chatMessageStore = ChatMessageStore.getInstance(context);
                chatMessageStore.updateRoom(roomLocal);
            }
        }
    }

    private void updateMessageStatus(Context context, String from, TitleExtension titleExtension) {
        // The room is identified by the raw from value, which is not reduced to its domain part as
        // in the other handlers.
        ChatMessageStore.getInstance(context).renameRoom(from, titleExtension.getTitle());
    }

    /**
     * Removes the sender from the room named by the domain part of kicked.getMid(), then leaves
     * that room's MUC. The chat id is added to the pending ids while leaving and removed once a
     * leave call returns. The MUC is taken from the room, or from Messaging's chat map (and
     * removed from it), or else from the Smack manager. If the connection is down, one more leave
     * is tried through the manager. The room is stored after all of this, whatever the outcome.
     */
    private void leaveGroupChat(Context context, XMPPConnection connection, KickedExtension kicked,
                                String from) {
        String chatId = SipAddressUtils.getDomain(kicked.getMid());
        String memberId = SipAddressUtils.getDomain(from);
        ChatRoom room = Messaging.getInstance().getGroupChat(context, chatId);
        // Unknown rooms are ignored and the pending ids are left unchanged.
        if (room == null) return;
        if (!Messaging.getInstance().getPendingIds().contains(chatId)) {
            Messaging.getInstance().getPendingIds().add(chatId);
        }
        room.removeMember(memberId);
        try {
            if (room.chat != null) {
                room.chat.leave();
            } else if (Messaging.getInstance().getMucChats().containsKey(chatId)) {
                room.chat = Messaging.getInstance().getMucChats().get(chatId);
                room.chat.leave();
                Messaging.getInstance().getMucChats().remove(chatId);
            } else {
                room.chat = MultiUserChatManager.getInstanceFor(connection)
                        .getMultiUserChat(chatId);
                room.chat.leave();
            }
            if (Messaging.getInstance().getPendingIds().contains(chatId)) {
                Messaging.getInstance().getPendingIds().remove(chatId);
            }
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
            // Retry through the manager; if this also fails, the chat id stays in the pending ids.
            try {
                MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(chatId).leave();
                if (Messaging.getInstance().getPendingIds().contains(chatId)) {
                    Messaging.getInstance().getPendingIds().remove(chatId);
                }
            } catch (SmackException.NotConnectedException nce) {
                nce.printStackTrace();
            }
        }

        ChatMessageStore chatMessageStore = ChatMessageStore.getInstance(context);
        // Stored even if every leave attempt failed, so the removed member is not kept locally.
        chatMessageStore.updateRoom(room);
    }

    /**
     * Shared error half of every callback type below; it receives the message from the loader or
     * processor.
     */
    public interface ErrorCallback {
        void onError(String message);
    }

    /**
     * Used by fetchMessages; onSuccess means the loader answered, not that processing has
     * finished.
     */
    public interface LoadMoreCallback extends ErrorCallback {
        void onSuccess();
    }

    /**
     * Used by fetchConversation, with the same timing as LoadMoreCallback.
     */
    public interface SimpleCallback extends ErrorCallback {
        void onSuccess();
    }

    /**
     * Used by fetchUnreadChatMessages; onSuccess also fires before read marks are applied.
     */
    public interface UnreadChatCallback extends ErrorCallback {
        void onSuccess();
    }

    /**
     * Used by fetchUnreadGroupMessages, with the same timing as the chat version.
     */
    public interface UnreadGroupCallback extends ErrorCallback {
        void onSuccess();
    }

    /**
     * Receives what the processor returned, which can be fewer messages than the stanzas passed
     * in.
     */
    public interface MessageListCallback extends ErrorCallback {
        void onMessages(List<Message2> messages);
    }

    /**
     * Used by fetchChatLog; isFetchable is the loader's value, which has already been saved to
     * FetchablePrefs by the time this is called.
     */
    public interface PagedChatCallback extends ErrorCallback {
        void onMessages(List<Message2> messages, boolean isFetchable);
    }

    /**
     * Used by fetchGroupLog, with the same order of saving and then calling back.
     */
    public interface PagedGroupCallback extends ErrorCallback {
        void onMessages(List<Message2> messages, boolean isFetchable);
    }
}
