/*
 * Keeps chat messages and group rooms in one SQLite database, reached through a single
 * process-wide instance whose public methods are all synchronized on it. Messages are written by
 * insertMessage or updateMessage, which map a Message2 to a row with toValues. Every message read
 * goes through queryMessages, which rebuilds Message2 objects together with their attachment and
 * hotline data. Rooms are stored with their members as a JSON array and read back by queryRooms.
 * Conversation lists, unread counts, searches and hotline lookups are built from these two
 * queries: a thread counts as a room when its id is in the rooms table, and as a one-to-one
 * conversation otherwise.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.welsanor.messaging.common.Messaging;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The local chat store: every one-to-one and group message (Message2) and every room (ChatRoom)
 * with its members, in one SQLite database. A message row keeps Message2's fields as they are
 * used: threadId is the peer or room id, recipient the peer's server, contentType the text,
 * body the group sender, isOutgoing true for a received message, progress the MessageStatus
 * and extra the id of the message it replies to.
 */
public class ChatMessageStore extends SQLiteOpenHelper {

    /**
     * Changing the file name opens a new, empty database; rows in the old file are no longer read.
     */
    private static final String DATABASE_NAME = "chat_messages.db";
    /**
     * Raising this runs onUpgrade, which drops every stored message and room.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_MESSAGES = "messages";
    private static final String TABLE_ROOMS = "rooms";

    /**
     * The one shared store; set once by getInstance and kept for the life of the process.
     */
    private static ChatMessageStore instance;

    /**
     * Used only by toValues, to stamp each written row with the signed-in user as owner.
     */
    private final Context context;

    /** The kinds of group chat, as the IM server's group_type names them. */
    public enum RoomType {
        IM(0),
        Public(1),
        Private(2);

        /**
         * The number stored in the rooms table's type column; roomsWithActivity compares it with
         * Public's value, 1.
         */
        private final int value;

        RoomType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Newest first: orders conversations, rooms and summary rows by the time of their last
     * message. Rows without a message go last.
     */
    public static class DateComparator implements Comparator<ChatEntry> {
        @Override
        public int compare(ChatEntry first, ChatEntry second) {
            // A missing message or timestamp counts as 0, so such rows sort after any row that has
            // a positive time.
            long a = timeOf(first);
            long b = timeOf(second);
            // The order is reversed: with a at 2000 and b at 1000 the result is -1, so the newer
            // first entry comes before the second. Equal times give 0.
            return a == b ? 0 : (a > b ? -1 : 1);
        }

        /**
         * Only ListItem and ChatRoom carry a message; any other ChatEntry is treated as having
         * none.
         */
        private static long timeOf(ChatEntry entry) {
            Message2 message = null;
            if (entry instanceof ListItem) {
                message = ((ListItem) entry).message;
            } else if (entry instanceof ChatRoom) {
                message = ((ChatRoom) entry).lastMessage;
            }
            if (message == null || message.timestamp == null) {
                return 0;
            }
            return message.timestamp.getTime();
        }
    }

    public static synchronized ChatMessageStore getInstance(Context context) {
        // Created lazily under the class lock; any context given on a later call is ignored.
        if (instance == null) {
            // Falls back to the given context only when it has no application context.
            instance = new ChatMessageStore(context.getApplicationContext() != null
                    ? context.getApplicationContext() : context);
        }
        return instance;
    }

    private ChatMessageStore(Context context) {
        // SQLiteOpenHelper does not open the file here; onCreate or onUpgrade run on the first
        // getWritableDatabase or getReadableDatabase call.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // msg_id is the primary key, which the ignore and replace conflict rules of insertMessage
        // and updateMessage depend on. The columns follow toValues, not their names: incoming
        // holds Message2.isOutgoing, sender holds its body and content holds its contentType.
        db.execSQL("CREATE TABLE " + TABLE_MESSAGES + " ("
                + "msg_id TEXT PRIMARY KEY, "
                + "owner TEXT, "
                + "thread_id TEXT, "
                + "recipient TEXT, "
                + "sender TEXT, "
                + "incoming INTEGER, "
                + "is_read INTEGER, "
                + "time INTEGER, "
                + "content TEXT, "
                + "subject TEXT, "
                + "system_key TEXT, "
                + "system_text TEXT, "
                + "status INTEGER, "
                + "extra TEXT, "
                + "show_notification INTEGER, "
                + "show_timestamp INTEGER, "
                + "attachment TEXT, "
                + "hotline_id TEXT, "
                + "case_id TEXT, "
                + "hotline_flag INTEGER)");
        // Serves the per-thread lookups, which filter by thread_id and then sort or cut by time.
        db.execSQL("CREATE INDEX messages_thread ON " + TABLE_MESSAGES + " (thread_id, time)");
        // members holds the room's participants as the JSON array written by membersToJson.
        db.execSQL("CREATE TABLE " + TABLE_ROOMS + " ("
                + "room_id TEXT PRIMARY KEY, "
                + "room_name TEXT, "
                + "subject TEXT, "
                + "status INTEGER, "
                + "type INTEGER, "
                + "members TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // There is no migration: both tables and all their rows are lost, and the tables are
        // rebuilt empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ROOMS);
        onCreate(db);
    }

    // ---------------------------------------------------------------- messages

    /**
     * Stores a new message. Returns false when a message with that id is already stored (the
     * stored one is kept).
     */
    public synchronized boolean insertMessage(Message2 message) {
        // A message without an id cannot be keyed, so it is refused.
        if (message == null || message.messageId == null) {
            return false;
        }
        // With CONFLICT_IGNORE an existing msg_id makes the insert return -1 and leaves the stored
        // row untouched.
        long row = getWritableDatabase().insertWithOnConflict(TABLE_MESSAGES, null,
                toValues(message), SQLiteDatabase.CONFLICT_IGNORE);
        return row != -1;
    }

    /** Writes every field of a stored message (or stores it when it is new). */
    public synchronized void updateMessage(Message2 message) {
        if (message == null || message.messageId == null) {
            return;
        }
        // CONFLICT_REPLACE deletes the old row and writes a whole new one, so every column,
        // including owner and time, comes from this call's toValues.
        getWritableDatabase().insertWithOnConflict(TABLE_MESSAGES, null, toValues(message),
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    public synchronized Message2 getMessage(String messageId) {
        if (messageId == null) {
            return null;
        }
        // msg_id is the primary key, so the list holds zero or one message.
        List<Message2> found = queryMessages("msg_id = ?", new String[]{messageId}, null);
        return found.isEmpty() ? null : found.get(0);
    }

    public synchronized boolean hasMessage(String messageId) {
        // Loads the full message only to test whether it exists.
        return getMessage(messageId) != null;
    }

    public synchronized boolean deleteMessage(String messageId) {
        if (messageId == null) {
            return false;
        }
        // True only when a row was removed; an unknown id gives false.
        return getWritableDatabase().delete(TABLE_MESSAGES, "msg_id = ?",
                new String[]{messageId}) > 0;
    }

    /** Sets a message's status to Failed (an upload or a send that did not go through). */
    public synchronized void markFailed(String messageId) {
        ContentValues values = new ContentValues();
        values.put("status", Message2.MessageStatus.Failed.getValue());
        // Only the status column changes; an unknown id updates nothing.
        getWritableDatabase().update(TABLE_MESSAGES, values, "msg_id = ?", new String[]{messageId});
    }

    public synchronized void setMessageRead(String messageId, boolean read) {
        ContentValues values = new ContentValues();
        values.put("is_read", read ? 1 : 0);
        // Touches is_read only; the status column that markReadBefore sets is left as it is.
        getWritableDatabase().update(TABLE_MESSAGES, values, "msg_id = ?", new String[]{messageId});
    }

    /**
     * Marks read every received message of the conversation threadId up to and including msgId
     * (all of them when msgId is unknown here): another device of this account has viewed the
     * conversation. The second argument (the peer's server or JID, as the callers have it) does
     * not narrow the update: one conversation id is one peer.
     */
    public synchronized void markUnreadAsRead(String threadId, String server, String msgId) {
        ContentValues values = new ContentValues();
        values.put("is_read", 1);
        // timeLimit turns msgId into a cut-off time. When msgId is unknown the cut-off is
        // Long.MAX_VALUE, so every received message in the thread matches. Example: a msgId stored
        // at time 5000 marks incoming rows at time 5000 or earlier.
        getWritableDatabase().update(TABLE_MESSAGES, values,
                "thread_id = ? AND incoming = 1 AND time <= ?",
                new String[]{threadId == null ? "" : threadId, String.valueOf(timeLimit(msgId))});
    }

    /**
     * Marks as Read every message this account sent in the conversation threadId up to and
     * including msgId (failed ones excepted): the peer has read them. As in markUnreadAsRead,
     * the server does not narrow the update.
     */
    public synchronized void markReadBefore(String threadId, String server, String msgId) {
        ContentValues values = new ContentValues();
        values.put("status", Message2.MessageStatus.Read.getValue());
        // Sent rows are those with incoming 0, and rows already Failed are left alone. With msgId
        // at time 5000, a sent message at 4000 becomes Read and one at 6000 does not.
        getWritableDatabase().update(TABLE_MESSAGES, values,
                "thread_id = ? AND incoming = 0 AND status != ? AND time <= ?",
                new String[]{threadId == null ? "" : threadId,
                        String.valueOf(Message2.MessageStatus.Failed.getValue()),
                        String.valueOf(timeLimit(msgId))});
    }

    /** The messages of one conversation or room, oldest first. */
    public synchronized ArrayList<Message2> getMessages(String threadId, String server) {
        // With an empty server the recipient is not compared, so the thread's messages from every
        // server are returned.
        return queryMessages(conversationWhere(server), conversationArgs(threadId, server), "time ASC");
    }

    /**
     * The messages of a hotline conversation, oldest first: by case id (kind 3, the agent's
     * view; a message's HotlineExtension carries the case id in reason) or by hotline id
     * (otherwise, the student's view).
     */
    public synchronized ArrayList<Message2> getHotlineMessages(int kind, String id, String server) {
        // Kind 3 reads case_id, which toValues fills from HotlineExtension.reason; any other kind
        // reads hotline_id.
        String column = kind == 3 ? "case_id" : "hotline_id";
        // Without a server, the hotline's messages from every recipient match.
        if (Emptiness.isEmpty(server)) {
            return queryMessages(column + " = ?", new String[]{id}, "time ASC");
        }
        return queryMessages(column + " = ? AND recipient = ?", new String[]{id, server}, "time ASC");
    }

    /** The flag of the newest message of a hotline (0 when there is none). */
    public synchronized int getHotlineStatus(String hotlineId) {
        // The newest message is decided by the time column; when the hotline has no stored message
        // the status is 0.
        Message2 last = lastHotlineMessage(hotlineId);
        return last == null || last.extension == null ? 0 : last.extension.flag;
    }

    /** The peer (agent) of the newest message of a hotline, or "" when there is none. */
    public synchronized String getHotlineSender(String hotlineId) {
        Message2 last = lastHotlineMessage(hotlineId);
        // threadId is the peer of a stored message, so this is the peer of the hotline's newest
        // message.
        return last == null || last.threadId == null ? "" : last.threadId;
    }

    private Message2 lastHotlineMessage(String hotlineId) {
        if (hotlineId == null) {
            return null;
        }
        // Sorted newest first, so element 0 is the hotline's latest message.
        List<Message2> found = queryMessages("hotline_id = ?", new String[]{hotlineId}, "time DESC");
        return found.isEmpty() ? null : found.get(0);
    }

    /** Deletes the one-to-one conversation with threadId (on server, when given). */
    public synchronized void deleteMessagesFrom(String threadId, String server) {
        // Uses the same where clause as getMessages, so an empty server deletes the thread on
        // every server, and any hotline messages of that thread are deleted too.
        getWritableDatabase().delete(TABLE_MESSAGES, conversationWhere(server),
                conversationArgs(threadId, server));
    }

    public synchronized ArrayList<Message2> getUnreadMessages() {
        // Received rows only, so messages this account sent never count. Hotline and room messages
        // are included here, unlike in countUnread.
        return queryMessages("incoming = 1 AND is_read = 0", null, "time ASC");
    }

    public synchronized int getUnreadMessageCount() {
        // The count is the size of getUnreadMessages, so hotline and room messages are counted.
        return getUnreadMessages().size();
    }

    /** The messages stored while the given user was signed in. */
    public synchronized ArrayList<Message2> getMessagesForOwner(String owner) {
        // owner is the username that was signed in when toValues last wrote the row.
        return queryMessages("owner = ?", new String[]{owner == null ? "" : owner}, "time ASC");
    }

    /** Unread received messages in the public (true) or the other (false) group rooms. */
    public synchronized int countUnreadGroupMessages(boolean isPublic) {
        int count = 0;
        // Each room's count comes from countUnread in roomsWithActivity; rooms without messages
        // are not listed and add nothing.
        for (ChatRoom room : isPublic ? getPublicRoomsWithActivity() : getPrivateRoomsWithActivity()) {
            count += room.count;
        }
        return count;
    }

    // ---------------------------------------------------------------- conversations

    /** One row per one-to-one conversation (a thread that is no room), with its last message. */
    public synchronized ArrayList<ListItem> getConversations() {
        ArrayList<ListItem> conversations = new ArrayList<>();
        // Room ids are read once, so group threads can be skipped without a query for each row.
        ArrayList<String> roomIds = getRoomIds();
        // Returns one row per distinct thread and recipient pair, so a peer seen on two servers
        // gives two conversations. Hotline messages are left out here, and again in the
        // last-message query and in the unread count.
        Cursor cursor = getReadableDatabase().rawQuery("SELECT DISTINCT thread_id, recipient FROM "
                + TABLE_MESSAGES + " WHERE thread_id IS NOT NULL AND hotline_id IS NULL", null);
        try {
            while (cursor.moveToNext()) {
                String threadId = cursor.getString(0);
                String server = cursor.getString(1);
                if (roomIds.contains(threadId)) {
                    continue;
                }
                // LIMIT 1 is appended to the ORDER BY text, so only the newest message comes back.
                // A null recipient drops the recipient condition, and the newest message of the
                // whole thread is used.
                ArrayList<Message2> last = queryMessages(conversationWhere(server) + " AND hotline_id IS NULL",
                        conversationArgs(threadId, server), "time DESC LIMIT 1");
                if (!last.isEmpty()) {
                    // The unread count uses the same thread and recipient match as the last
                    // message.
                    conversations.add(new ListItem(threadId, last.get(0), countUnread(threadId, server)));
                }
            }
        } finally {
            // Closed in finally, so an exception in the nested queries still closes the cursor.
            cursor.close();
        }
        return conversations;
    }

    /**
     * The one-to-one conversations whose peer id or known contact name contains the query
     * (ignoring case).
     */
    public synchronized ArrayList<ListItem> getConversationsMatching(String query,
                                                                     Map<String, ContactEntry> contacts) {
        ArrayList<ListItem> matching = new ArrayList<>();
        // A null query becomes the empty string, which every id contains, so then all
        // conversations match.
        String needle = query == null ? "" : query.toLowerCase();
        for (ListItem item : getConversations()) {
            // contacts is keyed by the conversation id; a missing map or entry leaves only the id
            // to match against.
            ContactEntry contact = contacts == null ? null : contacts.get(item.id);
            String name = contact == null ? null : contact.getDisplayName();
            if (item.id.toLowerCase().contains(needle)
                    || (name != null && name.toLowerCase().contains(needle))) {
                if (name != null) {
                    // A known contact name also becomes the row's title, even when only the id
                    // matched.
                    item.title = name;
                }
                matching.add(item);
            }
        }
        return matching;
    }

    /** The group rooms whose name contains the query (ignoring case). */
    public synchronized ArrayList<ChatRoom> getRoomsMatching(String query, Context context) {
        ArrayList<ChatRoom> matching = new ArrayList<>();
        String needle = query == null ? "" : query.toLowerCase();
        for (ChatRoom room : getRooms()) {
            // Rooms without a name never match, not even an empty query.
            if (room.roomName != null && room.roomName.toLowerCase().contains(needle)) {
                // getRooms does not fill lastMessage, so it is loaded here, for matching rooms
                // only.
                room.lastMessage = lastMessageOf(room.roomId);
                matching.add(room);
            }
        }
        return matching;
    }

    /**
     * Every message whose text contains the query: a one-to-one message as a ListItem, a group
     * message as a copy of its room whose lastMessage is the hit.
     */
    public synchronized List<ChatEntry> searchMessages(String query, Map<String, ContactEntry> contacts) {
        List<ChatEntry> results = new ArrayList<>();
        // An empty query returns no results rather than every message.
        if (Emptiness.isEmpty(query)) {
            return results;
        }
        // The query is escaped so that %, _ and backslash match themselves: for the query 50% the
        // pattern becomes %50\%%, with backslash as the escape character. SQLite's LIKE ignores
        // case for ASCII letters only.
        ArrayList<Message2> hits = queryMessages("content LIKE ? ESCAPE '\\'",
                new String[]{"%" + escapeLike(query) + "%"}, "time DESC");
        for (Message2 hit : hits) {
            // A hit whose thread is a stored room is treated as a group message; this costs one
            // room query per hit.
            ChatRoom room = getRoomInfo(hit.threadId);
            if (room != null) {
                // A new room object is made for each hit, so a room with three matching messages
                // appears three times, each with its own lastMessage; the members list is shared,
                // not copied.
                ChatRoom copy = new ChatRoom(room.roomId, room.roomName);
                copy.type = room.type;
                copy.members = room.members;
                copy.lastMessage = hit;
                results.add(copy);
            } else {
                // Search rows carry an unread count of 0.
                ListItem item = new ListItem(hit.threadId, hit, 0);
                ContactEntry contact = contacts == null ? null : contacts.get(hit.threadId);
                if (contact != null && contact.getDisplayName() != null) {
                    item.title = contact.getDisplayName();
                }
                results.add(item);
            }
        }
        return results;
    }

    // ---------------------------------------------------------------- rooms

    /** Stores a room, or rewrites the stored one (name, subject, status, type and members). */
    public synchronized void updateRoom(ChatRoom room) {
        // A room without an id cannot be keyed, so it is skipped.
        if (room == null || room.roomId == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("room_id", room.roomId);
        values.put("room_name", room.roomName);
        values.put("subject", room.subject);
        values.put("status", room.status);
        values.put("type", room.type);
        values.put("members", membersToJson(room.members));
        // CONFLICT_REPLACE rewrites every column, so a room passed with null members is stored
        // with an empty member array.
        getWritableDatabase().insertWithOnConflict(TABLE_ROOMS, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Stores the rooms of the list (null entries are skipped). */
    public synchronized void saveRooms(List<ChatRoom> rooms) {
        if (rooms == null) {
            return;
        }
        for (ChatRoom room : rooms) {
            updateRoom(room);
        }
    }

    public synchronized void renameRoom(String roomId, String name) {
        ContentValues values = new ContentValues();
        values.put("room_name", name);
        // Only the name changes; an unknown room id updates nothing and creates no room.
        getWritableDatabase().update(TABLE_ROOMS, values, "room_id = ?", new String[]{roomId});
    }

    /** The stored room, with its members and last message, or null. */
    public synchronized ChatRoom getRoomInfo(String roomId) {
        if (roomId == null) {
            return null;
        }
        // queryRooms fills name, subject, status, type and members; lastMessage and count are left
        // unset.
        ArrayList<ChatRoom> rooms = queryRooms("room_id = ?", new String[]{roomId});
        return rooms.isEmpty() ? null : rooms.get(0);
    }

    public synchronized ArrayList<ChatRoom> getRooms() {
        // Every room, sorted by name in queryRooms, without last messages or counts.
        return queryRooms(null, null);
    }

    /** The stored rooms that have at least one member. */
    public synchronized ArrayList<ChatRoom> getRoomsWithParticipants() {
        ArrayList<ChatRoom> rooms = new ArrayList<>();
        for (ChatRoom room : getRooms()) {
            // Rooms stored with an empty member array are left out.
            if (Emptiness.isNotEmpty(room.members)) {
                rooms.add(room);
            }
        }
        return rooms;
    }

    /** The non-public rooms (IM and private groups) that hold messages. */
    public synchronized ArrayList<ChatRoom> getPrivateRoomsWithActivity() {
        // type != 1 covers IM (0), Private (2) and any other stored value.
        return roomsWithActivity("type != ?");
    }

    /** The public rooms that hold messages. */
    public synchronized ArrayList<ChatRoom> getPublicRoomsWithActivity() {
        return roomsWithActivity("type = ?");
    }

    /**
     * typeWhere must hold exactly one placeholder, which is bound to Public's value, 1.
     */
    private ArrayList<ChatRoom> roomsWithActivity(String typeWhere) {
        ArrayList<ChatRoom> rooms = new ArrayList<>();
        for (ChatRoom room : queryRooms(typeWhere,
                new String[]{String.valueOf(RoomType.Public.getValue())})) {
            room.lastMessage = lastMessageOf(room.roomId);
            // Rooms without a stored message are dropped; the others get their newest message and
            // unread count.
            if (room.lastMessage != null) {
                // A null server makes countUnread match on the room id alone.
                room.count = countUnread(room.roomId, null);
                rooms.add(room);
            }
        }
        return rooms;
    }

    /** Deletes a room and every message in it. */
    public synchronized void deleteRoomAndMessages(ChatRoom room) {
        if (room == null || room.roomId == null) {
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        // The room row is deleted first, then every message whose thread is the room.
        db.delete(TABLE_ROOMS, "room_id = ?", new String[]{room.roomId});
        db.delete(TABLE_MESSAGES, "thread_id = ?", new String[]{room.roomId});
    }

    /** The first member of any stored room whose jabber id is jid, or null. */
    public synchronized Participant getParticipant(String jid) {
        if (jid == null) {
            return null;
        }
        // Rooms come sorted by name, so when a jid belongs to several rooms the member from the
        // room that sorts first is returned.
        for (ChatRoom room : getRooms()) {
            if (room.members == null) {
                continue;
            }
            for (Participant member : room.members) {
                // Entries without a VCard are passed over.
                if (member != null && member.vCard != null && jid.equals(member.vCard.getJabberId())) {
                    return member;
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- rows

    private ContentValues toValues(Message2 message) {
        ContentValues values = new ContentValues();
        values.put("msg_id", message.messageId);
        // owner is the user signed in now, not the message's sender; updateMessage rewrites it on
        // every call.
        values.put("owner", Messaging.getInstance().getUsernameFromJid(context));
        values.put("thread_id", message.threadId);
        values.put("recipient", message.recipient);
        values.put("sender", message.body);
        // isOutgoing is stored as 1 or 0, and the queries treat incoming = 1 as a received
        // message.
        values.put("incoming", message.isOutgoing ? 1 : 0);
        values.put("is_read", message.isRead ? 1 : 0);
        // A message without a timestamp is stored at the current time, so it sorts as the newest
        // in its thread.
        values.put("time", message.timestamp == null ? System.currentTimeMillis() : message.timestamp.getTime());
        values.put("content", message.contentType);
        values.put("subject", message.subject);
        // The system message is reduced to its key and text; queryMessages rebuilds it as a
        // StoredSystemMessage.
        values.put("system_key", message.encryption == null ? null : message.encryption.getKey());
        values.put("system_text", message.encryption == null ? null : message.encryption.getText());
        values.put("status", message.getProgress());
        values.put("extra", message.getExtra());
        values.put("show_notification", message.showNotification ? 1 : 0);
        values.put("show_timestamp", message.showTimestamp ? 1 : 0);
        // Stored as JSON text, or as SQL NULL when there is no attachment.
        values.put("attachment", attachmentToJson(message.mediaInfo));
        // Without a hotline extension the three hotline columns stay NULL, and the hotline_id IS
        // NULL filters rely on that to tell ordinary messages from hotline ones.
        if (message.extension != null) {
            values.put("hotline_id", message.extension.hotlineId);
            values.put("case_id", message.extension.reason);
            values.put("hotline_flag", message.extension.flag);
        }
        return values;
    }

    private ArrayList<Message2> queryMessages(String where, String[] args, String orderBy) {
        ArrayList<Message2> messages = new ArrayList<>();
        // The column order here fixes the cursor indices below, from 0 for msg_id to 18 for
        // hotline_flag; adding or moving a column means renumbering every getter.
        String sql = "SELECT msg_id, thread_id, recipient, sender, incoming, is_read, time, content, "
                + "subject, system_key, system_text, status, extra, show_notification, show_timestamp, "
                + "attachment, hotline_id, case_id, hotline_flag FROM " + TABLE_MESSAGES
                + (where == null ? "" : " WHERE " + where)
                + (orderBy == null ? "" : " ORDER BY " + orderBy);
        // where and orderBy are pasted into the SQL text and only args are bound, so callers must
        // pass values through args.
        Cursor cursor = getReadableDatabase().rawQuery(sql, args);
        try {
            while (cursor.moveToNext()) {
                // A row without a system key has no system message; the text is read only together
                // with the key.
                SystemMessage system = cursor.isNull(9) ? null
                        : new StoredSystemMessage(cursor.getString(9), cursor.getString(10));
                Message2 message = new Message2(cursor.getString(0), cursor.getInt(4) == 1,
                        cursor.getString(1), cursor.getString(2), new Date(cursor.getLong(6)),
                        cursor.getString(7), system, cursor.getInt(5) == 1,
                        attachmentFromJson(cursor.getString(15)),
                        cursor.getString(3), cursor.getInt(14) == 1, cursor.getInt(13) == 1,
                        cursor.getInt(11), cursor.getString(12));
                // A NULL subject comes back as an empty string.
                message.subject = cursor.isNull(8) ? "" : cursor.getString(8);
                // The hotline extension is rebuilt only for rows with a hotline id. Its text is
                // the message content, its reason is the stored case id, and its attachment is the
                // same object as the message's mediaInfo.
                if (!cursor.isNull(16)) {
                    HotlineExtension hotline = new HotlineExtension(cursor.getString(16),
                            cursor.getInt(18), message.contentType);
                    hotline.reason = cursor.getString(17);
                    hotline.attachment = message.mediaInfo;
                    message.extension = hotline;
                }
                messages.add(message);
            }
        } finally {
            cursor.close();
        }
        return messages;
    }

    private ArrayList<ChatRoom> queryRooms(String where, String[] args) {
        ArrayList<ChatRoom> rooms = new ArrayList<>();
        // Rows are sorted by room_name, which fixes the order of getRooms and of every list built
        // from it.
        Cursor cursor = getReadableDatabase().query(TABLE_ROOMS,
                new String[]{"room_id", "room_name", "subject", "status", "type", "members"},
                where, args, null, null, "room_name");
        try {
            while (cursor.moveToNext()) {
                ChatRoom room = new ChatRoom(cursor.getString(0), cursor.getString(1));
                room.subject = cursor.getString(2);
                room.status = cursor.getInt(3);
                room.type = cursor.getInt(4);
                // A NULL members column gives an empty list, never null.
                room.members = membersFromJson(cursor.getString(5));
                rooms.add(room);
            }
        } finally {
            cursor.close();
        }
        return rooms;
    }

    private ArrayList<String> getRoomIds() {
        ArrayList<String> ids = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(TABLE_ROOMS, new String[]{"room_id"},
                null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        return ids;
    }

    private Message2 lastMessageOf(String threadId) {
        // Takes the newest message of the thread, hotline ones included; LIMIT 1 is appended to
        // the ORDER BY text.
        ArrayList<Message2> last = queryMessages("thread_id = ?", new String[]{threadId}, "time DESC LIMIT 1");
        return last.isEmpty() ? null : last.get(0);
    }

    /**
     * Counts received, unread rows with the same thread and server match as conversationWhere,
     * leaving hotline messages out.
     */
    private int countUnread(String threadId, String server) {
        String[] args = conversationArgs(threadId, server);
        Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + TABLE_MESSAGES
                + " WHERE " + conversationWhere(server) + " AND incoming = 1 AND is_read = 0"
                + " AND hotline_id IS NULL", args);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /** The time of msgId, or now when it is not stored (then every message counts). */
    private long timeLimit(String msgId) {
        // Long.MAX_VALUE when msgId is null or not stored, so a time <= filter then matches every
        // row. A stored message always has a timestamp here, because queryMessages builds one from
        // the time column.
        Message2 message = getMessage(msgId);
        return message == null || message.timestamp == null
                ? Long.MAX_VALUE : message.timestamp.getTime();
    }

    private static String conversationWhere(String server) {
        // An empty server means the recipient is not tested; conversationArgs takes the same
        // branch, so the number of placeholders matches.
        return Emptiness.isEmpty(server) ? "thread_id = ?" : "thread_id = ? AND recipient = ?";
    }

    private static String[] conversationArgs(String threadId, String server) {
        if (Emptiness.isEmpty(server)) {
            // A null threadId is bound as the empty string, so it matches only rows stored with an
            // empty thread id, never NULL ones.
            return new String[]{threadId == null ? "" : threadId};
        }
        return new String[]{threadId == null ? "" : threadId, server};
    }

    private static String escapeLike(String text) {
        // Backslash is doubled first, so the escapes added for % and _ are not escaped again.
        // Example: a_b% becomes a\_b\%.
        return text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    /**
     * Writes the fields under fixed keys that attachmentFromJson reads back; the two files are
     * kept as absolute paths and are left out when null.
     */
    private static String attachmentToJson(AttachmentExtension attachment) {
        if (attachment == null) {
            return null;
        }
        JSONObject object = new JSONObject();
        try {
            object.put("fileId", attachment.fileId);
            object.put("fileName", attachment.fileName);
            object.put("fileType", attachment.fileType);
            object.put("fileSize", attachment.fileSize);
            object.put("thumbnail", attachment.thumbnail);
            object.put("attachmentType", attachment.attachmentType);
            if (attachment.previewFile != null) {
                object.put("file", attachment.previewFile.getAbsolutePath());
            }
            if (attachment.localFile != null) {
                object.put("sourceFile", attachment.localFile.getAbsolutePath());
            }
        } catch (JSONException e) {
            // A failed put is printed, and the object with the keys already written is still
            // returned.
            e.printStackTrace();
        }
        return object.toString();
    }

    private static AttachmentExtension attachmentFromJson(String json) {
        if (json == null) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(json);
            // sourceFile goes back into the constructor as the local file, and file is restored
            // through setFile. Missing numbers default to 0 or false, and missing strings to null.
            AttachmentExtension attachment = new AttachmentExtension(
                    object.has("sourceFile") ? new File(object.getString("sourceFile")) : null,
                    object.optString("fileId", null), object.optString("fileName", null),
                    object.optString("fileType", null), object.optLong("fileSize"),
                    object.optBoolean("thumbnail"), object.optInt("attachmentType"));
            if (object.has("file")) {
                attachment.setFile(new File(object.getString("file")));
            }
            return attachment;
        } catch (JSONException e) {
            // Malformed JSON gives no attachment, while the message itself still loads.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Keeps only each member's jid, nickname, status and selection, and drops members without a
     * VCard; a null list is stored as an empty array.
     */
    private static String membersToJson(List<Participant> members) {
        JSONArray array = new JSONArray();
        if (members == null) {
            return array.toString();
        }
        for (Participant member : members) {
            if (member == null || member.vCard == null) {
                continue;
            }
            JSONObject object = new JSONObject();
            try {
                object.put("jid", member.vCard.getJabberId());
                object.put("nickname", member.vCard.getNickName());
                object.put("status", member.status);
                object.put("isSelected", member.isSelected);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The object is added even after a failed put, holding the fields that did go in.
            array.put(object);
        }
        return array.toString();
    }

    private static ArrayList<Participant> membersFromJson(String json) {
        ArrayList<Participant> members = new ArrayList<>();
        if (json == null) {
            return members;
        }
        try {
            // Each entry becomes a new Participant with a new VCard; the nickname is set on both
            // only when the key is present.
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                Participant member = new Participant();
                member.vCard = new VCard();
                member.vCard.setJabberId(object.optString("jid", null));
                if (object.has("nickname")) {
                    member.vCard.setNickName(object.optString("nickname", null));
                    member.nickname = member.vCard.getNickName();
                }
                member.status = object.optString("status", null);
                member.isSelected = object.optBoolean("isSelected");
                members.add(member);
            }
        } catch (JSONException e) {
            // On malformed JSON the members parsed up to that point are returned.
            e.printStackTrace();
        }
        return members;
    }

    /** A chat event read back from the store: its key and the text it showed. */
    private static final class StoredSystemMessage extends SystemMessage {
        /**
         * The key is never null here, since queryMessages builds this only for a non-NULL key; the
         * text may be null.
         */
        private final String key;
        private final String text;

        StoredSystemMessage(String key, String text) {
            this.key = key;
            this.text = text;
        }

        @Override
        public String getText() {
            return text;
        }

        @Override
        public String getKey() {
            return key;
        }
    }
}
