/*
 * Persists messaging settings in one private SharedPreferences file. The permission object is
 * stored as one JSON string, and the block and broadcast lists as string sets with one JSON entry
 * per item. Each static block-list method loads the whole list, changes it and saves it back.
 * isBlocked consults the list only when the app module reports blocking support. The instance
 * fields hold in-memory state that is never written to preferences, and reset replaces them.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores messaging information such as permissions, the block list and the broadcast list.
 */
public class MessageInfoStore {
    private FeaturePermissions permission;
    private ArrayList<RoomSummary> pendingRooms = new ArrayList<>();
    private ArrayList<RoomSummary> activeRooms = new ArrayList<>();
    private ArrayList<Object> pendingItems = new ArrayList<>();

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("com.welsanor.messaging.model.MessageInfo",
                Context.MODE_PRIVATE);
    }

    private static SharedPreferences.Editor getEditor(Context context) {
        return getPreferences(context).edit();
    }

    public static void savePermission(Context context, FeaturePermissions permission) {
        SharedPreferences.Editor editor = getEditor(context);
        editor.putString("com.welsanor.messaging.model.MessageInfo.PREF_MESSAGE_INFO_PERMISSION", permission.toJson().toString());
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a load right afterwards sees the new value.
        editor.apply();
    }

    public static FeaturePermissions loadPermission(Context context) {
        SharedPreferences preferences = getPreferences(context);
        String permissionJson = preferences.getString("com.welsanor.messaging.model.MessageInfo.PREF_MESSAGE_INFO_PERMISSION", "");
        try {
            // A missing entry, or stored text that does not parse as JSON, ends in the fixed
            // default below.
            return FeaturePermissions.fromJson(new JSONObject(permissionJson));
        } catch (JSONException e) {
            Logger2.warn("Permission feature is not yet available for frSIP apps.");
            return new FeaturePermissions(false, true, true, true, true, true, false, false, false);
        }
    }

    public static void saveBlockList(Context context, ArrayList<BlockRule> list) {
        SharedPreferences.Editor editor = getEditor(context);
        Set<String> blockJsons = new HashSet<>();

        // The list is stored as a set, so order is not kept and entries with identical JSON
        // collapse into one.
        for (BlockRule rule : list) {
            blockJsons.add(rule.toJson().toString());
        }

        editor.putStringSet("com.welsanor.messaging.model.MessageInfo.PREF_MESSAGE_INFO_BLOCK_LIST", blockJsons);
        editor.apply();
    }

    public static ArrayList<BlockRule> loadBlockList(Context context) {
        SharedPreferences preferences = getPreferences(context);
        Set<String> blockJsons = preferences.getStringSet("com.welsanor.messaging.model.MessageInfo.PREF_MESSAGE_INFO_BLOCK_LIST", new HashSet<String>());
        ArrayList<BlockRule> list = new ArrayList<>();

        for (String json : blockJsons) {
            try {
                // One entry that fails to parse makes the whole result empty, not just that entry.
                list.add(BlockRule.fromJson(new JSONObject(json)));
            } catch (JSONException e) {
                e.printStackTrace();
                return new ArrayList<>();
            }
        }

        return list;
    }

    public static void clearBlockList(Context context) {
        // Saves an empty set rather than removing the key, so later loads return an empty list.
        saveBlockList(context, new ArrayList<BlockRule>());
    }

    public static BlockRule findBlockEntry(Context context, final String jid, BlockRule.BlockType blockType) {
        ArrayList<BlockRule> list = loadBlockList(context);

        for (int i = 0; i < list.size(); i++) {
            BlockRule rule = list.get(i);

            // Needs an exact match on both bare jid and type. Unlike isBlocked, this method gives
            // the "*" wildcard no special meaning.
            if (rule.fromBareJid.equals(jid) && rule.blockType == blockType) {
                return rule;
            }
        }

        return null;
    }

    /**
     * The first entry with the same jid and type takes the new values through copyFrom; if none
     * matches, the new entry is appended. The whole list is then saved.
     */
    public static void upsertBlockEntry(Context context, BlockRule newBlockEntry) {
        ArrayList<BlockRule> list = loadBlockList(context);
        boolean listChanged = false;

        for (int i = 0; i < list.size(); i++) {
            BlockRule entry = list.get(i);
            if (entry.fromBareJid.equals(newBlockEntry.fromBareJid)
                    && entry.blockType == newBlockEntry.blockType) {
                entry.copyFrom(newBlockEntry);
                listChanged = true;
                break;
            }
        }

        if (!listChanged) {
            list.add(newBlockEntry);
        }

        saveBlockList(context, list);
    }

    public static void removeBlockEntry(Context context, BlockRule target) {
        ArrayList<BlockRule> list = loadBlockList(context);

        for (int i = 0; i < list.size(); i++) {
            BlockRule entry = list.get(i);

            if (entry.fromBareJid.equals(target.fromBareJid) && entry.blockType == target.blockType) {
                // Removes only the first entry with the same jid and type. The list is saved even
                // when nothing matched.
                list.remove(i);
                break;
            }
        }

        saveBlockList(context, list);
    }

    public static void saveBroadcastList(Context context, ArrayList<ChatRoom> list) {
        SharedPreferences.Editor editor = getEditor(context);
        Set<String> broadcastJsons = new HashSet<>();

        for (ChatRoom room : list) {
            // Only roomId and roomName survive, because ChatRoom.toJson writes just those two.
            broadcastJsons.add(room.toJson().toString());
        }

        editor.putStringSet("com.welsanor.messaging.model.MessageInfo.PREF_MESSAGE_INFO_BROADCAST_LIST", broadcastJsons);
        editor.apply();
    }

    public static ArrayList<ChatRoom> loadBroadcastList(Context context) {
        SharedPreferences preferences = getPreferences(context);
        Set<String> broadcastJsons = preferences.getStringSet("com.welsanor.messaging.model.MessageInfo.PREF_MESSAGE_INFO_BROADCAST_LIST", new HashSet<String>());
        ArrayList<ChatRoom> list = new ArrayList<>();

        for (String json : broadcastJsons) {
            try {
                ChatRoom room = ChatRoom.fromJson(new JSONObject(json));
                // Entries missing either key come back null from fromJson and are skipped. A
                // string that is not JSON empties the whole result.
                if (room != null) {
                    list.add(room);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return new ArrayList<>();
            }
        }

        return list;
    }

    /**
     * Gets the active rooms.
     * @return The active rooms.
     */
    public ArrayList<RoomSummary> getActiveRooms() {
        // Returns the live list, not a copy, so callers' changes show up here until reset swaps in
        // a new list.
        return activeRooms;
    }

    public static boolean isBlocked(Context context, final String jid) {
        // When blocking is unsupported, every jid counts as not blocked, whatever the stored list
        // holds.
        if (AppModule.isBlockingSupported()) {
            ArrayList<BlockRule> list = loadBlockList(context);

            for (int i = 0; i < list.size(); i++) {
                BlockRule listEntry = list.get(i);

                // A rule matches when its jid is this jid or "*", and only the All and IM types
                // block. For example, a rule ("*", All) blocks everyone.
                if ((listEntry.fromBareJid.equals(jid) || listEntry.fromBareJid.equals("*"))
                        && (listEntry.blockType == BlockRule.BlockType.All
                        || listEntry.blockType == BlockRule.BlockType.IM)) {
                    return true;
                }
            }

            return false;
        }

        return false;
    }

    /**
     * Resets all in-memory data.
     */
    public void reset() {
        // Fresh lists are created instead of calling clear(), so lists handed out earlier keep
        // their contents. permission returns to null.
        permission = null;
        pendingRooms = new ArrayList<>();
        activeRooms = new ArrayList<>();
        pendingItems = new ArrayList<>();
    }
}
