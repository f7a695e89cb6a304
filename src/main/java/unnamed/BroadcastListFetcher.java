package unnamed;

import android.content.Context;

import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Fetches the user's broadcast lists from the server (GET broadcastlist/view/list, all entries in
 * one page) and replaces the stored ones (MessageInfoStore) with them. Runs when the server's
 * command channel sends "updateBroadcastList". Each entry of the reply's "list" is a room as
 * ChatRoom.fromJson reads it ({roomId, roomName}) or as the server sends group chats
 * ({unique_id, name}); entries without an id and a name are left out.
 */
public final class BroadcastListFetcher {

    /** Exactly one of these runs when the request ends; the callback may be null. */
    public interface FetchCallback {
        void onSuccess(ArrayList<ChatRoom> rooms);

        void onFailure();
    }

    public static final Launcher launcher = new Launcher();

    public static final class Launcher {
        private Launcher() {
        }

        public final void launch(final Context context, final FetchCallback callback) {
            SessionManager sessionManager = SessionManager.getInstance(context);
            ApiRequest.RequestType requestType = ApiRequest.RequestType.GetBroadcastList;
            Map<String, String> params = new HashMap<>();
            params.put("page", "1");
            params.put("start", "0");
            params.put("limit", "9999999");

            sessionManager.addRequest(new ApiRequest(sessionManager, requestType, params, null,
                    new ApiRequest.ResponseListener(requestType) {
                        @Override
                        public void onResponse(JSONObject response) {
                            super.onResponse(response);
                            if (response == null || !response.optBoolean("success", false)) {
                                if (callback != null) {
                                    callback.onFailure();
                                }
                                return;
                            }
                            ArrayList<ChatRoom> rooms = parse(response.optJSONArray("list"));
                            MessageInfoStore.saveBroadcastList(context, rooms);
                            if (callback != null) {
                                callback.onSuccess(rooms);
                            }
                        }
                    },
                    new ApiRequest.ErrorListener(sessionManager, requestType, null) {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            super.onErrorResponse(error);
                            if (callback != null) {
                                callback.onFailure();
                            }
                        }
                    }));
        }
    }

    static ArrayList<ChatRoom> parse(JSONArray list) {
        ArrayList<ChatRoom> rooms = new ArrayList<>();
        if (list == null) {
            return rooms;
        }
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            ChatRoom room = item == null ? null : ChatRoom.fromJson(item);
            if (room == null && item != null && item.has("unique_id") && item.has("name")) {
                // the server sends a list as it sends group chats: {unique_id, name, member}
                room = new ChatRoom(item.optString("unique_id"), item.optString("name"));
            }
            if (room != null) {
                rooms.add(room);
            }
        }
        return rooms;
    }
}
