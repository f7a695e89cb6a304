/*
 * Holds the app-wide messaging state in one lazily created instance and ties account preferences,
 * the XMPP connection and the local chat store together. A login response flows through
 * applyLoginResponse: settings and linked domains are stored, the server's group list is parsed
 * into ChatRoom objects and reconciled with the local rooms, then the PIN is stored and avatars
 * are fetched. A once-a-second timer stamps a running time in preferences, and fetchMessages later
 * uses that stamp to ask the server for what arrived since. ConnectionSetupListener wires each new
 * XMPP connection to receipt and stanza listeners, and a closed connection cancels the timer. Many
 * preference keys are prefixed with the account id, so data of different accounts is kept under
 * different keys.
 */
package com.welsanor.messaging.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.welsanor.messaging.application.MessagingApplication;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpVersion;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.MultiUserChatManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AccountPrefs;
import unnamed.AppUtils;
import unnamed.AvatarUtils;
import unnamed.ChatEntry;
import unnamed.ChatMessageManager;
import unnamed.ChatMessageStore;
import unnamed.ChatRoom;
import unnamed.ContactEntry;
import unnamed.DomainManager;
import unnamed.Emptiness;
import unnamed.JoinRoomTask;
import unnamed.ListItem;
import unnamed.Logger2;
import unnamed.MessageInfoStore;
import unnamed.Participant;
import unnamed.PrefsHelper;
import unnamed.ProfileStore;
import unnamed.ReceiptListener;
import unnamed.RandomStringGenerator;
import unnamed.RoomSummary;
import unnamed.SessionManager;
import unnamed.SipAddressUtils;
import unnamed.StanzaPacketListener;
import unnamed.SslSocketFactory;
import unnamed.XmppConnectionManager;

/**
 * Instances are only made through InstanceHolder, so every caller of getInstance shares the same
 * maps, lists, data store and listener held here.
 */
public class Messaging {
    private static final String TAG = "Messaging";
    /**
     * Supplies the random last part of each id built by generateId.
     */
    private static final RandomStringGenerator idGenerator;
    private static Comparator<ChatEntry> groupIdComparator;
    private HashMap<String, String> domains;
    private MessagingApplication application;
    private SessionManager serverConfig;
    /**
     * Handed by reference to each JoinRoomTask, so ids the task records are the ones getPendingIds
     * returns.
     */
    private ArrayList<String> pendingIds;
    private MessageInfoStore dataStore;
    private StanzaPacketListener stanzaListener;
    /**
     * Keyed by the bare roomId (without the conference suffix): parseGroupChat puts entries under
     * roomId and LeaveGroupReceiver removes them by the id from its broadcast.
     */
    private HashMap<String, MultiUserChat> mucChats;
    private HashMap<String, String> groupJoinedMap;
    private Map<String, Integer> messageCounts;
    /**
     * Static, and startRefreshTimer cancels any previous timer before creating one, so at most one
     * refresh timer runs.
     */
    private static Timer refreshTimer;
    /**
     * Both paging fields are set back to zero at the start of every fetchMessages call.
     */
    private int messageOffset;
    private int messageLimit;
    private final Handler handler;
    private int lastNetworkType;


    static {
        idGenerator = new RandomStringGenerator(8);
        // Casts both entries to ChatRoom and compares the second room's id against the first's, so
        // a sort with it orders rooms by roomId descending; an entry that is not a ChatRoom throws
        // ClassCastException.
        groupIdComparator = new Comparator() {
            public int compare(Object eOne, Object eTwo) {
                return compareGroupIds((ChatEntry) eOne, (ChatEntry) eTwo);
            }

            public int compareGroupIds(ChatEntry eOne, ChatEntry eTwo) {
                ChatRoom gOne = (ChatRoom) eTwo;
                ChatRoom gTwo = (ChatRoom) eOne;
                return gOne.roomId.compareTo(gTwo.roomId);
            }
        };
    }

    private Messaging() {
        super();
        messageCounts = new HashMap<String, Integer>();
        this.domains = new HashMap<String, String>();
        this.pendingIds = new ArrayList<String>();
        this.messageOffset = 0;
        this.messageLimit = 0;
        // A Handler made with no Looper argument binds to the Looper of the constructing thread,
        // and Android throws if that thread has none; construction happens on the first
        // getInstance call, so that call must come from a thread with a Looper.
        this.handler = new Handler();
        this.lastNetworkType = -1;
    }

    public static Messaging getInstance() {
        return InstanceHolder.instance;
    }

    public MessagingApplication getApplication() {
        return this.application;
    }

    public void setApplication(MessagingApplication application) {
        this.application = application;
    }

    public String getBareJid(Context context) {
        String bareJid = AccountPrefs.getUsername(context) + "@" + AccountPrefs.getDomain(context);
        return bareJid;

    }

    //return user@domain/resource
    public String getFullJid(Context context) {
        // Returns an empty string rather than a malformed "user@/resource" when either part is
        // missing; getBareJid has no such check and with an empty username and domain "d" gives
        // "@d".
        if (AccountPrefs.getUsername(context).isEmpty() || AccountPrefs.getDomain(context).isEmpty()) {
            return "";
        }
        return AccountPrefs.getUsername(context) + "@" + AccountPrefs.getDomain(context) + "/" + getResource(context);
    }

    public void saveAvatar(Context context, String contactName, String avatarURL) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        Editor editor = prefs.edit();

        // Key form is "<accountId>:avatar:<contactName>", so the same contact keeps separate
        // avatars per signed-in account; getAvatar reads the same key and returns "" when nothing
        // was saved.
        editor.putString(ProfileStore.getAccountId(context) + ":avatar:" + contactName, avatarURL);
        editor.apply();
    }

    public String getAvatar(Context context, String contactName) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        String a = prefs.getString(ProfileStore.getAccountId(context) + ":avatar:" + contactName, "");
        return a;
    }

    public String generateId(Context context) {
        // Joins the device key, the current time in milliseconds and a random string with dashes,
        // so ids from different devices differ by their first part and ids from one device differ
        // by time and random tail.
        return AppUtils.getPackageDeviceKey(context) + "-"
                + System.currentTimeMillis() + "-" + idGenerator.nextString();
    }

    //returns the recent messages put to cache
    public Map<String, Object> loadPendingMessages(Context context, boolean isGroup) {
        Map<String, Object> recentMessages = new HashMap<String, Object>();
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        try {
            // Group and one-to-one pending maps are kept under separate keys,
            // "<accountId>_groupMsg" and "<accountId>_normalMsg"; a missing key gives an empty
            // map.
            String temp = prefs.getString(ProfileStore.getAccountId(context) + (isGroup ? "_groupMsg" : "_normalMsg"), "");
            if (temp.equals("")) {
                return recentMessages;
            }

            recentMessages = new HashMap<String, Object>();
            JSONObject tempRecentMessages = new JSONObject(temp);
            Iterator<String> thisIterator = tempRecentMessages.keys();
            while (thisIterator.hasNext()) {
                String loopExtra = thisIterator.next();
                // Values are copied as org.json returned them, so nested objects stay JSONObject
                // or JSONArray, and the "owner" entry written by savePendingMessages comes back as
                // an ordinary key.
                recentMessages.put(loopExtra, tempRecentMessages.get(loopExtra));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return recentMessages;
    }

    //save the recent messages (as well as the owner) to cache
    public void savePendingMessages(Context context, Map<String, Object> recentMessages, boolean isGroup) {
        // Adds "owner" to the caller's own map, so the caller sees that entry afterwards and it is
        // serialized with the rest; the owner value also builds the preference key below.
        recentMessages.put("owner", ProfileStore.getAccountId(context));

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String s = (new JSONObject(recentMessages)).toString();
        Editor editor = prefs.edit();
        if (isGroup) {
            // The remove and the following put target the same key, so the stored value ends up
            // being the new JSON string s.
            editor.remove(recentMessages.get("owner").toString() + "_groupMsg").apply();
            editor.putString(recentMessages.get("owner").toString() + "_groupMsg", s);
            editor.apply();
        } else {
            editor.remove(recentMessages.get("owner").toString() + "_normalMsg").commit();
            editor.putString(recentMessages.get("owner").toString() + "_normalMsg", s);
            editor.apply();
        }
    }

    /**
     * Returns the live list, not a copy; JoinRoomTask holds the same list.
     */
    public ArrayList<String> getPendingIds() {
        return pendingIds;
    }

    public HashMap<String, String> getDomains() {
        if (this.domains == null) this.domains = new HashMap<String, String>();
        return this.domains;
    }

    /**
     * Passes the bare JID to SipAddressUtils.getDomain; the result is the name that findMember and
     * isMember compare with each member's JabberId.
     */
    public String getUsernameFromJid(Context context) {
        String jid = getBareJid(context);
        if (Emptiness.isNotEmpty(jid)) {
            return SipAddressUtils.getDomain(jid);
        }
        return null;
    }

    //join the group chat
    public void sendGroupInvite(Context context, ChatRoom activeRoom) {
        // The task receives pendingIds itself, so ids it adds show up through getPendingIds.
        JoinRoomTask joinTask = new JoinRoomTask(context, activeRoom, pendingIds);
        joinTask.startJoin();
    }

    //find group chat room item by ID
    public RoomSummary findItemById(String id) {
        RoomSummary result = null;
        // Linear scan of the data store's active rooms, casting each to RoomSummary; returns null
        // for an empty id, an empty room list or no match.
        if (Emptiness.isNotEmpty(id)) {
            if (Emptiness.isNotEmpty(getDataStore().getActiveRooms())) {
                for (int i = 0; i < getDataStore().getActiveRooms().size(); i++) {
                    result = (RoomSummary) getDataStore().getActiveRooms().get(i);
                    if (result != null && result.roomId.equals(id)) {
                        return result;
                    }
                }
            }
        }
        return null;
    }

    //start timer
    static public void startRefreshTimer(Context context) {
        // Cancelling first keeps repeated calls from leaving several timers writing the same key.
        Messaging.cancelRefreshTimer();

        Messaging.refreshTimer = new Timer();
        TimerTask myTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own background thread every second from a zero delay,
                // writing the current Unix time in seconds under "running_time_<accountId>" via
                // RunningTimeStore.writePrefs.
                String timestampRunning = String.valueOf(System.currentTimeMillis() / 1000L);
                RunningTimeStore runningTimeStore = new RunningTimeStore(timestampRunning, ProfileStore.getAccountId(context));
                PrefsHelper.savePrefs(context, runningTimeStore);
            }
        };

        refreshTimer.schedule(myTask, 0, 1000);
    }

    //stop timer
    static public void cancelRefreshTimer() {
        // Safe to call when no timer runs; the field is nulled so a later start creates a fresh
        // Timer, since a cancelled Timer cannot schedule again.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    //return the resource value
    public String getResource(Context context) {
        // The resource is the device key, so each device signs in under its own full JID resource.
        return AppUtils.getPackageDeviceKey(context);
    }

    public MessageInfoStore getDataStore() {
        if (this.dataStore == null) {
            this.dataStore = new MessageInfoStore();

        }
        return this.dataStore;
    }

    //reset the data store
    public void resetDataStore() {
        // Replaces the store without calling reset() on the old one, unlike logout.
        this.dataStore = new MessageInfoStore();
    }

    public void saveXmppSettings(Context context, String username,
                                 String password,
                                 String domain, int memberCount, int fileSize,
                                 String type) {
        AccountPrefs.saveAccount(context, username, password, domain, memberCount, fileSize, type);
    }

    //logout action
    public void logout(Context context) {
        // Clears the in-memory store first, then the stored account and block list, then the
        // username and password keys that saveSettings filled.
        if (this.dataStore != null) {
            this.dataStore.reset();
        }
        this.dataStore = null;

        AccountPrefs.clearAccount(context);

        MessageInfoStore.clearBlockList(context);

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        Editor editor = prefs.edit();
        editor.putString("com.welsanor.messaging.pref.xmpp.username", "");
        editor.putString("com.welsanor.messaging.pref.xmpp.password", "");
        // commit is synchronous, so the blanked credentials are written before logout returns.
        editor.commit();
    }

    public boolean isSetUp(Context context) {
        return AccountPrefs.isLoggedIn(context);
    }

    public void setServerConfig(SessionManager serverConfig) {
        this.serverConfig = serverConfig;
    }

    public SessionManager getServerConfig() {
        if (this.serverConfig == null) {
            // Built lazily from the application, so setApplication must have been called before
            // the first use.
            this.serverConfig = SessionManager.getInstance(this.getApplication());
        }
        return this.serverConfig;

    }

    //parse a group chat info from the JSON object
    public ChatRoom parseGroupChat(Context context, JSONObject rawChatRoom) {
        try {
            // unique_id, member and each member's username and type are required; a missing one
            // throws JSONException, which makes the whole room parse return null.
            String roomId = rawChatRoom.getString("unique_id");
            ArrayList<Participant> members = new ArrayList<Participant>();
            ChatRoom newRoom = new ChatRoom();
            JSONArray memberList = rawChatRoom.getJSONArray("member");
            for (int i = 0; i < memberList.length(); i++) {
                JSONObject g2 = memberList.getJSONObject(i);
                String usernameM = g2.getString("username");
                Participant newMember = new Participant();

                //some members in the group are set as the admin.
                boolean isSelected = false;
                // Only the exact string "OWNER" marks a member as selected; isReadOnly treats
                // selected members of a public room as its owners.
                String owner = g2.getString("type");
                if (owner.equals("OWNER")) {
                    isSelected = true;
                }
                newMember.isSelected = isSelected;

                newMember.vCard = new VCard();
                newMember.vCard.setJabberId(usernameM);
                members.add(newMember);
            }
            newRoom.members = members;

            newRoom.roomId = roomId;

            // IM is the default, and a group_type other than IM, PUBLIC or PRIVATE leaves it
            // unchanged.
            newRoom.type = ChatMessageStore.RoomType.IM.getValue();
            if (rawChatRoom.has("group_type")) {
                String gType = rawChatRoom.getString("group_type");
                switch (gType) {
                    case "IM":
                        newRoom.type = ChatMessageStore.RoomType.IM.getValue();
                        break;

                    case "PUBLIC":
                        newRoom.type = ChatMessageStore.RoomType.Public.getValue();
                        break;

                    case "PRIVATE":
                        newRoom.type = ChatMessageStore.RoomType.Private.getValue();
                        break;
                }
            }

            // Both a JSON null and an empty name end up as null, so callers test only for null.
            newRoom.roomName = rawChatRoom.isNull("name") ? null
                    : rawChatRoom.getString("name");
            if (Emptiness.isEmpty(newRoom.roomName)) {
                newRoom.roomName = null;
            }

            newRoom.members = members;
            // The MultiUserChat is attached only while the connection is up; for roomId "r1" it is
            // made for "r1@conference.<domain>" and cached in mucChats under "r1".
            if ((getConnection(context) != null) && getConnection(context).isConnected() == true) {
                String jx = buildRoomJid(context, newRoom.roomId);
                newRoom.chat = MultiUserChatManager.getInstanceFor(getConnection(context)).getMultiUserChat(jx);
                getMucChats().put(newRoom.roomId, newRoom.chat);
            }
            return newRoom;
        } catch (JSONException exception) {
            exception.printStackTrace();
            return null;
        }
    }

    /** Whether the login response gave a maximum upload size (see AccountPrefs). */
    public boolean hasUploadLimit(Context context) {
        // A stored maximum of zero or less counts as no limit.
        return AccountPrefs.getMaxUploadSize(context) > 0;
    }

    /**
     * A public group is read-only for its members who are not among its owners (the members
     * marked selected by parseGroupChat); other groups never are.
     */
    public boolean isReadOnly(Context context, ChatRoom room) {
        if (room == null || room.type != ChatMessageStore.RoomType.Public.getValue()) {
            return false;
        }
        // Example: in a public room, a user not listed, or listed with type other than OWNER, is
        // read-only; a listed OWNER is not.
        Participant self = findMember(room, getUsernameFromJid(context));
        return self == null || !self.isSelected;
    }

    /** Whether this account is a member of the room and may post into it. */
    public boolean hasGroupAccess(Context context, String roomId) {
        ChatRoom room = getGroupChat(context, roomId);
        // Requires both membership and write rights, so a non-owner member of a public room gets
        // false, while any member of an IM or private room gets true.
        return room != null && findMember(room, getUsernameFromJid(context)) != null
                && !isReadOnly(context, room);
    }

    private static Participant findMember(ChatRoom room, String username) {
        // Returns null for a room with no member list or when the own name is unknown, which
        // callers read as not a member.
        if (room.members == null || username == null) {
            return null;
        }
        for (Participant member : room.members) {
            // Exact string match against the JabberId parseGroupChat set from the member's
            // username; members without a vCard are skipped.
            if (member != null && member.vCard != null && username.equals(member.vCard.getJabberId())) {
                return member;
            }
        }
        return null;
    }

    public ChatRoom getGroupChat(Context context, String roomJid) {
        ChatRoom foundRoom = null;
        ChatMessageStore chatStore = ChatMessageStore.getInstance(context);

        if (Emptiness.isNotEmpty(roomJid)) {
            // The lookup goes to ChatMessageStore by room id, not to mucChats.
            foundRoom = chatStore.getRoomInfo(roomJid);
            if (foundRoom != null) {
                // Attaches a MultiUserChat whenever a connection object exists, without checking
                // that it is connected, and unlike parseGroupChat does not cache it in mucChats.
                if (foundRoom.chat == null && XmppConnectionManager.getInstance(context).getConnection() != null) {
                    String chatJid = buildRoomJid(context, foundRoom.roomId);
                    foundRoom.chat = MultiUserChatManager.getInstanceFor(XmppConnectionManager.getInstance(context).getConnection()).getMultiUserChat(chatJid);
                }
            }
        } else {
            // An empty id is logged and yields null without touching the store.
            Logger2.error("in getMUCFor, returning null");
            return null;
        }
        return foundRoom;
    }

    //get connection via XmppConnectionManager
    public static XMPPConnection getConnection(Context context) {
        return XmppConnectionManager.getInstance(context).getConnection();
    }

    /** The rooms joined since the connection came up, by room id (JoinRoomTask records them). */
    public HashMap<String, String> getGroupJoinedMap() {
        // Created on first access; JoinRoomTask fills it and nothing here clears it.
        if (this.groupJoinedMap == null) this.groupJoinedMap = new HashMap<>();
        return this.groupJoinedMap;
    }

    public HashMap<String, MultiUserChat> getMucChats() {
        // Created lazily so LeaveGroupReceiver and parseGroupChat can use it before any room is
        // parsed.
        if (this.mucChats == null) this.mucChats = new HashMap<>();
        return mucChats;
    }

    public StanzaPacketListener getStanzaListener() {
        return stanzaListener;
    }

    public void setStanzaListener(StanzaPacketListener stanzaListener) {
        this.stanzaListener = stanzaListener;
    }

    /**
     * Returns the live map created in the constructor.
     */
    public Map<String, Integer> getMessageCounts() {
        return messageCounts;
    }

    //apply the login response
    public void applyLoginResponse(Context context, JSONObject loginResponse, String xmppHost)
            throws JSONException {
        //setup datastore
        Messaging.getInstance().resetDataStore();

        // org.json throws for a missing auth object or PIN, so the exception reaches the caller
        // before any preference is written.
        JSONObject auth = loginResponse.getJSONObject("auth");
        String pin = auth.getString("PIN");

        String domain = "";
        // getJSONObject throws when settings is missing, so a response without settings fails here
        // as well.
        JSONObject settings = loginResponse.getJSONObject("settings");
        if (settings != null) {
            // Settings are stored before syncGroupChats runs, so the domain saved through
            // saveXmppSettings is in place when rooms are parsed and their JIDs built from
            // AccountPrefs.getDomain.
            saveSettings(context, settings, xmppHost);
            domain = settings.getString("domain");
        }

        // A missing groupchat array also throws; the response must carry it even when empty.
        JSONArray groupChats = loginResponse.getJSONArray("groupchat");
        if (groupChats != null) {
            Messaging.getInstance().syncGroupChats(context, groupChats);
        }
        // The PIN is stored once the rooms are: the XMPP connection logs in only with it, and its
        // login step joins the stored rooms.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = prefs.edit();
        editor.putString("com.welsanor.messaging.pref.xmpp.auth.password", pin);
        editor.commit();

        // The settings domain is passed as host, so a linked server with that same xmpp_domain is
        // stored under an empty name.
        if (loginResponse.has("linkedservers")) {
            JSONArray linkdServers = loginResponse.getJSONArray("linkedservers");
            if (groupChats != null) {
                Messaging.getInstance().saveLinkedServers(context, linkdServers, domain);
            }
        }

        // Avatars are requested for the own user first, then for each conversation and each
        // private and public room with activity.
        AvatarUtils.fetchAvatar(context, ProfileStore.getUsername(context), null);

        ChatMessageStore chatMessageStore = ChatMessageStore.getInstance(context);

        for (ListItem conversation : chatMessageStore.getConversations()) {
            // Example: with domains configured and a conversation whose subtitle names a non-local
            // server B, the id becomes "<id>@<domain of B>"; otherwise the bare id is used.
            AvatarUtils.fetchAvatar(context,
                    DomainManager.Companion.hasDomains(context) && !DomainManager.Companion.isLocalDomain(context, conversation.getSubtitle()) ?
                            conversation.id + "@" + DomainManager.Companion.getDomain(context, conversation.getSubtitle()) : conversation.id,
                    null);
        }


        for (ChatRoom privateRoom : chatMessageStore.getPrivateRoomsWithActivity()) {
            AvatarUtils.fetchAvatar(context, privateRoom.roomId, null);
        }


        for (ChatRoom publicRoom : chatMessageStore.getPublicRoomsWithActivity()) {
            AvatarUtils.fetchAvatar(context, publicRoom.roomId, null);
        }


    }

    //save linked server info
    private void saveLinkedServers(Context context, JSONArray linkedServers, String host)
            throws JSONException {
        // Example: {"name":"B","xmpp_domain":"b.net"} with host "a.net" stores B to b.net, while
        // the same entry with host "b.net" stores "" to b.net.
        HashMap<String, String> domains = new HashMap<String, String>();
        for (int i = 0; i < linkedServers.length(); i++) {
            JSONObject js = linkedServers.getJSONObject(i);

            //if the linked server is pointing to the host of the current user
            //save its name as empty
            String name = js.getString("name");
            String domain = js.getString("xmpp_domain");
            if (domain.equals(host)) {
                name = "";
            }
            // Two servers with the same name, or two matching the host, keep only the later entry.
            domains.put(name, domain);
        }
        DomainManager.Companion.saveDomains(context, domains);
    }

    //save XMPP settings(username, password, domain) to cache
    private void saveSettings(Context context, JSONObject s, String xmppHost) throws JSONException {
        //save only when s is valid (not null)
        if (s == null) return;

        // Copies the profile credentials into the XMPP preference keys, which logout later blanks.
        String userName = ProfileStore.getUsername(context);
        String pass = ProfileStore.getPassword(context);
        String domain = s.getString("domain");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = prefs.edit();
        editor.putString("com.welsanor.messaging.pref.xmpp.username", userName);
        editor.putString("com.welsanor.messaging.pref.xmpp.password", pass);
        editor.commit();

        // The connection host comes from the caller while the server name is the domain from the
        // settings, so the two may differ.
        XmppConnectionManager.setHost(xmppHost, context);

        XmppConnectionManager.setServerName(domain, context);
        // getInt and getString throw when a limit is missing or a number is malformed, so every
        // settings field read here is required.
        Messaging.getInstance().saveXmppSettings(context, userName, pass, domain,
                s.getInt("max_im_grp_member_count"),
                s.getInt("max_upload_filesize"), s.getString("disallow_filetype"));
        DomainManager.Companion.saveLocalHost(context, domain);
    }

    //find difference between two list of group chats
    public void syncGroupChats(Context context, JSONArray serverRooms) {
        ChatMessageStore m = ChatMessageStore.getInstance(context);
        ArrayList<ChatRoom> sRooms = new ArrayList<ChatRoom>();
        try {
            for (int i = 0; i < serverRooms.length(); i++) {
                // Each server room is parsed in order; rooms that fail to parse are added as null.
                sRooms.add(parseGroupChat(context, serverRooms.getJSONObject(i)));
            }
            // The server rooms are saved before the local list is read and compared with them.
            m.saveRooms(sRooms);

            ArrayList<ChatRoom> localRooms = m.getRooms();
            for (int i = 0; i < localRooms.size(); i++) {
                ChatRoom g1 = localRooms.get(i);
                boolean notRegistered = true;
                for (int j = 0; j < sRooms.size(); j++) {
                    ChatRoom g2 = sRooms.get(j);
                    // Rooms match by roomId alone; a null on either side never matches.
                    if ((g1 != null && g2 != null) && g1.roomId.equals(g2.roomId)) {
                        notRegistered = false;
                        break;
                    }
                }
                if (notRegistered) {
                    // A local room missing from the server list is deleted with its messages
                    // unless its notification flag is on; the flag defaults to false, so rooms
                    // never set are deleted.
                    if (!isGroupNotificationOn(context, g1)) {
                        m.deleteRoomAndMessages(g1);
                    }
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    //set notification
    public void setGroupNotification(Context context, ChatRoom room, boolean isNotified) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Editor editor = prefs.edit();
        // Key is "<accountId>:<roomId>", so the flag is per account and per room.
        String key = ProfileStore.getAccountId(context) + ":" + room.roomId;
        editor.putBoolean(key, isNotified);
        editor.commit();
    }

    //check notification settings
    public boolean isGroupNotificationOn(Context context, ChatRoom room) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String key = ProfileStore.getAccountId(context) + ":" + room.roomId;
        return prefs.getBoolean(key, false);
    }

    //get message from the server
    public void fetchMessages(Context context) {
        Logger2.debug("getMessages");
        this.messageLimit = 0;

        this.messageOffset = 0;


        PrefsHelper.loadPrefs(context, new RunningTimeStore(
                ProfileStore.getAccountId(context)));
        ChatMessageManager cmm = ChatMessageManager.getInstance(context);
        // Null when the refresh timer never wrote a time for this account.
        String runningTime = fetchRunningTime(context);

        // Only a first run with no running time and no stored messages does a plain fetch of 50
        // messages; any other case asks for unread group and one-to-one messages since the running
        // time, which can still be null when local messages exist.
        if (runningTime == null && ChatMessageStore.getInstance(context).getMessagesForOwner(getUsernameFromJid(context)).size() == 0) {
            cmm.fetchMessages(50, null);
        } else {//fetch from running_time
            cmm.fetchUnreadGroupMessages(runningTime, loadPendingMessages(context, true), null);
            cmm.fetchUnreadChatMessages(runningTime, loadPendingMessages(context, false), null);

        }
    }

    static public String fetchRunningTime(Context context) {
        // The one-argument constructor presets the current time, but readPrefs replaces it with
        // the stored value or null, so the returned value is never this call's time.
        RunningTimeStore runningTimeStore = new RunningTimeStore(
                ProfileStore.getAccountId(context));
        PrefsHelper.loadPrefs(context, runningTimeStore);
        return runningTimeStore.getRunningTime();
    }

    //reconnect
    static public void refreshXmppConnection
    (Context context) {
        Logger2.info("refreshing XMPP Connection");
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        // Defaults to "", so any current type name differs from it and a type change is reported
        // when nothing was stored.
        String lastNetworkType = prefs.getString(
                "com.welsanor.messaging.pref.last.active.network", "");

        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null) {
            String currentTypeName = networkInfo.getTypeName();
            List<String> actions = new LinkedList<String>();
            // Both actions can be queued in one call: a type change and a connected state.
            if (!currentTypeName.equals(lastNetworkType)) {
                actions.add("XmppConnectionUtils.NETWORK_TYPE_CHANGED");
            }
            if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                actions.add("XmppConnectionUtils.NETWORK_CONNECTED");
            }
            // Without a connection handler nothing is sent, though the actions were computed.
            if (XmppConnectionManager.getInstance(context).getConnectionHandler() != null) {
                for (String a : actions) {
                    Logger2.info("network changed. will notify XMPPConnectionUtils with "
                            + a);

                    XmppConnectionManager.ConnectionHandler messenger = XmppConnectionManager.getInstance(context).getConnectionHandler();
                    Message message = messenger.obtainMessage();
                    // what is the action string's hashCode, and the string itself rides in obj, so
                    // the handler can match on either.
                    message.what = a.hashCode();
                    message.obj = a;
                    messenger.sendMessage(message);
                }
            }
        } else {
            // No active network means no message is sent to the connection handler.
            Logger2.info("network info is null. won't try to reconnect");
        }

    }

    public static Participant toMember(Context context, ContactEntry cItem) {
        Participant nParticipant = new Participant();
        // The display name becomes both the status and the vCard's JabberId, and the entry's
        // domain is passed to setPresence.
        nParticipant.status = cItem.getDisplayName();
        nParticipant.setPresence(cItem.getDomain());
        VCard nvCard = new VCard();
        nvCard.setJabberId(cItem.getDisplayName());
        nParticipant.vCard = nvCard;
        return nParticipant;
    }

    public static String buildJid(Context context, String title) {
        // Example: title "alice" gives "alice@<account domain>".
        return title + "@" + AccountPrefs.getDomain(context);
    }

    public static String buildRoomJid(Context context, String roomJid) {
        // Example: room id "r1" gives "r1@conference.<account domain>", the form used for
        // MultiUserChat lookups.
        return roomJid + "@conference." + AccountPrefs.getDomain(context);
    }

    /*
     * The chat screens name some of the members above another way; these keep both names.
     */

    /** The signed-in user's bare JID, as getBareJid. */
    public String getOwnJid(Context context) {
        return getBareJid(context);
    }

    /** The signed-in user's bare JID, as getBareJid. */
    public String getUserJid(Context context) {
        return getBareJid(context);
    }

    /** The signed-in user's name part, as getUsernameFromJid. */
    public String getJabberId(Context context) {
        return getUsernameFromJid(context);
    }

    /** The signed-in user's name part, as getUsernameFromJid. */
    public String getUserId(Context context) {
        return getUsernameFromJid(context);
    }

    /** The full JID (with this device's resource), as getFullJid. */
    public String getNickname(Context context) {
        return getFullJid(context);
    }

    /** A new stanza id, as generateId. */
    public String generatePacketId(Context context) {
        return generateId(context);
    }

    /** The stored group chat of the id, as getGroupChat. */
    public ChatRoom getRoom(Context context, String roomJid) {
        return getGroupChat(context, roomJid);
    }

    /** The joined group chats by room JID, as getMucChats. */
    public HashMap<String, MultiUserChat> getMultiUserChats() {
        return getMucChats();
    }

    /** The REST request queue, as getServerConfig. */
    public SessionManager getRequestQueue() {
        return getServerConfig();
    }

    /** As toMember. */
    public static Participant toParticipant(Context context, ContactEntry cItem) {
        return toMember(context, cItem);
    }

    /** As buildJid. */
    public static String toJid(Context context, String title) {
        return buildJid(context, title);
    }

    /** As buildRoomJid. */
    public static String toRoomJid(Context context, String roomJid) {
        return buildRoomJid(context, roomJid);
    }

    /** As buildRoomJid. */
    public static String getRoomJid(Context context, String roomJid) {
        return buildRoomJid(context, roomJid);
    }

    public DefaultHttpClient createHttpClient() {
        DefaultHttpClient c = null;
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream and password creates an empty key store, which is handed
            // with the application to SslSocketFactory.
            trustStore.load(null, null);

            SslSocketFactory sf = new SslSocketFactory(trustStore, this.application);
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

            HttpParams params = new BasicHttpParams();
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

            SchemeRegistry registry = new SchemeRegistry();
            // Plain HTTP uses port 80 and HTTPS port 443 through the factory set up above.
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            // The thread-safe connection manager lets one client serve requests from several
            // threads.
            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
            c = new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            // Any exception during setup falls back to a DefaultHttpClient with default settings
            // and without the custom socket factory.
            c = new DefaultHttpClient();
        }

        return c;
    }

    public boolean isMember(Context context, String username) {
        // The argument is used as a room id for getGroupChat, and true means the own name is among
        // that room's members.
        ChatRoom activeRoom = getGroupChat(context, username);
        if (activeRoom != null)
            for (Participant participant : activeRoom.members) {
                if (getUsernameFromJid(context).equals(participant.vCard.getJabberId()))
                    return true;
            }
        return false;
    }

    public static class ReconnectGuardListener extends
            AbstractConnectionListener {

        @Override
        public void authenticated(XMPPConnection connection, boolean arg1) {
            Logger2.log("authenticated", new Object[0]);
        }

        @Override
        public void connected(org.jivesoftware.smack.XMPPConnection arg0) {
            Logger2.log("connected", new Object[0]);

        }

        @Override
        public void connectionClosedOnError(Exception arg0) {
            // Logs the close and stops the refresh timer, so running time stops advancing while
            // disconnected.
            Logger2.log("connection closed on error", new Object[0]);

           Messaging.cancelRefreshTimer();
        }

        @Override
        public void reconnectingIn(int arg0) {
            // Each reconnection callback throws IllegalStateException instead of handling the
            // event.
            throw new IllegalStateException("Reconnection Manager is running");
        }

        @Override
        public void reconnectionFailed(Exception arg0) {
            throw new IllegalStateException("Reconnection Manager is running");
        }

        @Override
        public void reconnectionSuccessful() {
            throw new IllegalStateException("Reconnection Manager is running");

        }

        @Override
        public void connectionClosed() {
            // A normal close also stops the refresh timer.
            Logger2.log("connection closed", new Object[0]);

            Messaging.cancelRefreshTimer();
        }

    }

    static class InstanceHolder {
        /**
         * Created when InstanceHolder is first loaded, on the first getInstance call; class
         * initialization runs once, so concurrent first calls get the same instance.
         */
        private static final Messaging instance = new Messaging();
    }

    public static class ConnectionSetupListener implements
            ConnectionCreationListener {
        private Context context;
        private ReconnectGuardListener listener;
        private XMPPConnection listenerConnection;

        public ConnectionSetupListener(Context context) {
            this.context = context;
        }

        @Override
        public void connectionCreated(final XMPPConnection xmppConnection) {

            // Removes the guard listener from the connection it was added to before adding a new
            // one, so only one guard listener stays registered through this object.
            if (listener != null) {
                listenerConnection.removeConnectionListener(listener);
                listener = null;
            }

            listener = new ReconnectGuardListener();
            xmppConnection.addConnectionListener(listener);
            listenerConnection = xmppConnection;

            DeliveryReceiptManager drm = DeliveryReceiptManager.getInstanceFor(xmppConnection);
            // Automatic receipts are disabled, and receipts that arrive are handled by
            // ReceiptListener with the chat store.
            drm.setAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.disabled);
            ChatMessageStore cms = ChatMessageStore.getInstance(this.context);
            drm.addReceiptReceivedListener(new ReceiptListener(cms, this.context));

            //setup Stanza Listener
            StanzaFilter first = MessageTypeFilter.NORMAL_OR_CHAT;
            StanzaFilter second = MessageTypeFilter.GROUPCHAT;
            // A new StanzaPacketListener replaces the one held by the singleton, and that same
            // object is registered on the new connection.
            Messaging.getInstance().setStanzaListener(new StanzaPacketListener(
                    this.context));
            // Normal, chat and groupchat message stanzas all reach the one listener.
            OrFilter orFilter = new OrFilter(first, second);
            xmppConnection.addAsyncStanzaListener(Messaging.getInstance()
                    .getStanzaListener(), orFilter);
        }


    }


    /**
     * Carries the last running time of one account to and from preferences through PrefsHelper.
     */
    static class RunningTimeStore implements PrefsHelper.PrefsKeepable {
        private String runningTime;
        /**
         * Holds the account id in this file's uses, and forms the key suffix.
         */
        private String userName;

        public RunningTimeStore(String runningTime, String userName) {
            this.userName = userName;
            this.runningTime = runningTime;
        }

        public RunningTimeStore(String userName) {
            this.userName = userName;
            this.runningTime = String.valueOf(System.currentTimeMillis() / 1000L);
        }

        public String getRunningTime() {
            return runningTime;
        }

        @Override
        public void writePrefs(Editor editor) {
            // Key form is "running_time_<userName>".
            editor.putString("running_time_" + this.userName, this.runningTime);
        }

        @Override
        public void readPrefs(SharedPreferences p) {
            // A missing key yields null, which fetchMessages reads as never having run.
            this.runningTime = p.getString("running_time_" + this.userName,
                    null);
        }

        @Override
        public String getPrefsName() {
            return "running_time_";
        }
    }

    public static class LeaveGroupReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            // The room id extra is looked up under the same bare id that mucChats uses as its key.
            String roomJid = intent.getStringExtra("com.welsanor.hkbu.broadcast.key.room.id");
            if (roomJid != null) {
                boolean success = intent.getBooleanExtra(
                        "com.welsanor.hkbu.broadcast.key.success", false);
                // Only a broadcast with success true removes the cached MultiUserChat; a failure
                // or unknown id leaves the map unchanged.
                if (success && Messaging.getInstance().getMucChats().containsKey(roomJid)) {
                    Messaging.getInstance().getMucChats().remove(roomJid);
                }
            }
        }
    }
}
