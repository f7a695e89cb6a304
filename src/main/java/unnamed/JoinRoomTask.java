/*
 * Joins one multi-user chat room in the background and asks for a fresh invite if the join timed
 * out. doInBackground checks the connection and the room state, then joins with no history. It
 * records a successful join in the shared joined map and registers the chat object in the shared
 * MUC map. Its Boolean result means "retry", and onPostExecute acts on it by calling
 * sendGroupInvite.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;

import com.welsanor.messaging.common.Messaging;

import java.util.ArrayList;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;

/**
 * Join a chat room in a background thread.
 */
public final class JoinRoomTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * The context.
     */
    private final Context context;

    /**
     * The chat room joined in this task.
     */
    private final ChatRoom chatRoom;

    /**
     * The JIDs of groups that are being left.
     */
    private final ArrayList<String> roomJidsToLeave;

    /**
     * Constructor.
     *
     * @param context         the caller context
     * @param chatRoom        the chat room to join
     * @param roomJidToLeave  a list of rooms who is being left. This task will
     *                        not join any group in this list.
     */
    public JoinRoomTask(Context context, ChatRoom chatRoom,
                        ArrayList<String> roomJidToLeave) {
        this.context = context;
        this.chatRoom = chatRoom;
        this.roomJidsToLeave = roomJidToLeave;
    }

    /**
     * Returns true only when the join failed with NoResponseException. Success, other failures, a
     * missing connection or a skipped room all return false.
     */
    @Override
    protected Boolean doInBackground(Void... params) {
        boolean joined = false;
        boolean retry = false;
        XMPPConnection connection = Messaging.getConnection(context);
        // An open connection and a known full JID are both required; otherwise nothing is joined
        // and no retry is asked for.
        if (connection != null && connection.isConnected() && Messaging.getInstance().getFullJid(context) != null) {
            // Rooms being left are skipped, and so are rooms for which isGroupNotificationOn
            // returns true.
            if (roomJidsToLeave.contains(chatRoom.roomId) ||
                    Messaging.getInstance().isGroupNotificationOn(context, chatRoom)) {
                Logger2.warn("Trying to join a left room");
                return false;
            }

            // Join the group
            Logger2.debug("joining " + chatRoom.roomId + ", " + chatRoom.roomName);
            if (chatRoom.members != null)
                Logger2.debug("participants: " + chatRoom.members.size());
            // The room is looked up by its display name, and the chat object is stored on chatRoom
            // before joining.
            MultiUserChat mucChat = MultiUserChatManager.getInstanceFor(connection).getMultiUserChat(chatRoom.getDisplayName(context));
            chatRoom.chat = mucChat;
            String selfFullJID = Messaging.getInstance().getFullJid(context);
            DiscussionHistory discussionHistory = new DiscussionHistory();
            // A limit of zero characters asks the server to replay no past messages on join.
            discussionHistory.setMaxChars(0);
            if (!selfFullJID.isEmpty()) {
                try {
                    // The timeout is 60 * 2 * 1000 = 120000 ms, which is two minutes.
                    chatRoom.chat.join(selfFullJID, null, discussionHistory, 60 * 2 * 1000);
                    Logger2.info("Successfully joined MultiUserChat: " + chatRoom.roomId + " / Name: " + chatRoom.roomName);
                    joined = true;
                    Messaging.getInstance().getGroupJoinedMap().put(chatRoom.roomId, chatRoom.roomId);
                } catch (SmackException.NoResponseException e) {
                    e.printStackTrace();
                    Logger2.error("Got NoResponseException when joining the MultiUserChat. Will retry");
                    retry = true;
                } catch (SmackException.NotConnectedException e) {
                    e.printStackTrace();
                    Logger2.error("Got NotConnectedException when joining the MultiUserChat.");
                } catch (XMPPException.XMPPErrorException e) {
                    e.printStackTrace();
                    Logger2.error("Got XMPPErrorException when joining the MultiUserChat.");
                }
                // The chat is registered in the shared MUC map whether or not the join succeeded.
                Messaging.getInstance().getMucChats().put(chatRoom.roomId, mucChat);
            }
        } else {
            Logger2.warn("WARNING***: ! (connection != null && connection.isConnected())");
        }
        return !joined && retry;
    }

    @Override
    protected void onPostExecute(Boolean retry) {
        super.onPostExecute(retry);
        // Boolean.TRUE.equals also handles a null result without throwing.
        if (Boolean.TRUE.equals(retry)) {
            Logger2.debug("retrying to join chat room " + chatRoom.roomName);
            Messaging.getInstance().sendGroupInvite(context, chatRoom);
        }
    }

    /**
     * Start the task on the background executor.
     */
    public void startJoin() {
        executeOnExecutor(BackgroundTaskExecutors.serialExecutor);
    }
}
