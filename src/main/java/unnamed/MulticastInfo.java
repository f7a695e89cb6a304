package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The push-to-talk groups the server gives this user: for each group its id, name, kind, the user
 * speaking in it (if any) and, for the multicast kinds, the multicast address and port its audio
 * goes to.
 */
public class MulticastInfo {
    private final List<GroupInfo> groups;

    public MulticastInfo(List<GroupInfo> groups) {
        this.groups = groups;
    }

    public List<GroupInfo> getGroups() {
        return groups;
    }

    /** {"groups":[{"id","name","type","speaker","address","port"}, ...]}; missing groups read as none. */
    public static MulticastInfo fromJson(JSONObject json) throws JSONException {
        List<GroupInfo> groups = new ArrayList<>();
        JSONArray array = json.optJSONArray("groups");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                groups.add(GroupInfo.fromJson(array.getJSONObject(i)));
            }
        }
        return new MulticastInfo(groups);
    }

    public static class GroupInfo {

        /** INTERNET groups carry their audio over the server; the others over IP multicast. */
        public enum GroupType {
            INTERNET,
            POLYCOM_MULTICAST,
            SECURE_MULTICAST
        }

        private final String id;
        private final String groupName;
        private final GroupType type;
        private final String speakerId;
        private final String address;
        private final int port;

        public GroupInfo(String id, String groupName, GroupType type, String speakerId, String address, int port) {
            this.id = id;
            this.groupName = groupName;
            this.type = type;
            this.speakerId = speakerId;
            this.address = address;
            this.port = port;
        }

        public String getId() {
            return id;
        }

        public String getGroupName() {
            return groupName;
        }

        public GroupType getType() {
            return type;
        }

        public String getSpeakerId() {
            return speakerId;
        }

        public String getAddress() {
            return address;
        }

        public int getPort() {
            return port;
        }

        /** An unknown type reads as INTERNET. */
        static GroupInfo fromJson(JSONObject json) throws JSONException {
            GroupType type;
            try {
                type = GroupType.valueOf(json.optString("type", GroupType.INTERNET.name()));
            } catch (IllegalArgumentException e) {
                type = GroupType.INTERNET;
            }
            return new GroupInfo(json.getString("id"), json.optString("name", json.getString("id")), type,
                    json.optString("speaker", ""), json.optString("address", ""), json.optInt("port", 0));
        }
    }
}
