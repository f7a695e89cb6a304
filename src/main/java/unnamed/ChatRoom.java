/*
 * A chat room model that moves between components as a Parcelable and is stored as JSON in
 * MessageInfoStore's broadcast list. A parcel carries only roomId, roomName, subject, status,
 * count and type, and JSON carries only roomId and roomName. So lastMessage, chat and members are
 * lost on either round trip.
 */
package unnamed;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.welsanor.messaging.common.Messaging;

import java.util.ArrayList;

import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatRoom implements ChatConversation, Parcelable, Cloneable {
    public String roomId;
    public String roomName;
    public int status;
    public int count;
    public int type;
    public String subject;
    public Message2 lastMessage;
    public MultiUserChat chat;
    public ArrayList<Participant> members;

    public ChatRoom(String id, String roomName) {
        roomId = id;
        this.roomName = roomName;
        // Rooms built here default to the IM room type. The parcel and no-argument constructors
        // leave members null.
        this.type = ChatMessageStore.RoomType.IM.getValue();

        members = new ArrayList<Participant>();
    }

    public ChatRoom() {

    }

    protected ChatRoom(Parcel in) {
        // The read order must match writeToParcel exactly: three strings, then three ints.
        roomId = in.readString();
        roomName = in.readString();
        subject = in.readString();
        status = in.readInt();
        count = in.readInt();
        type = in.readInt();
    }

    /**
     * Removes only the first participant whose vCard jabber id equals jid. Entries that are null
     * or have no vCard are skipped.
     */
    public void removeMember(String jid) {
        if (Emptiness.isEmpty(members)) {
            return;
        }

        for (int index = 0; index < members.size(); index++) {
            Participant currentParticipant = members.get(index);
            if (currentParticipant == null || currentParticipant.vCard == null) {
                continue;
            }

            if (currentParticipant.vCard.getJabberId().equals(jid)) {
                members.remove(index);
                return;
            }
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(roomId);
        dest.writeString(roomName);
        dest.writeString(subject);
        dest.writeInt(status);
        dest.writeInt(count);
        dest.writeInt(type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ChatRoom> CREATOR = new Creator<ChatRoom>() {
        @Override
        public ChatRoom createFromParcel(Parcel in) {
            return new ChatRoom(in);
        }

        @Override
        public ChatRoom[] newArray(int size) {
            return new ChatRoom[size];
        }
    };

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone gives a shallow copy, so the clone shares members, chat and lastMessage
        // with this room.
        return super.clone();
    }

    public String getDisplayName(Context context) {
        // The name is built from roomId through Messaging; roomName plays no part.
        return Messaging.buildRoomJid(context, roomId);
    }

    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("roomId", roomId);
            object.put("roomName", roomName);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object;
    }

    public static ChatRoom fromJson(JSONObject object) {
        try {
            // Returns null unless both keys exist. Callers such as
            // MessageInfoStore.loadBroadcastList drop null results.
            if (object.has("roomId") && object.has("roomName")) {
                return new ChatRoom(object.getString("roomId"), object.getString("roomName"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }
}
