/*
 * Deletes a time slot on the server through the removeTimeSlot request and reports to
 * RemoveTimeSlotListener. Any JSON reply is logged and treated as success; error strings from the
 * server are forwarded to onError.
 */
package unnamed;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoveTimeSlotApi extends SettingsApi {

    public interface RemoveTimeSlotListener extends ErrorCallback {
        void onSuccess();
    }

    private static final String tag = "aku";

    // Remove time slot

    public static void removeTimeSlot(Context context, TimeSlot timeSlot, final RemoveTimeSlotListener listener) {
        try {
            ServerClient apiClient = createApiClient(context);
            // Only the slot's key form from toKeyJson() is sent, which is what identifies the slot
            // to remove.
            apiClient.requestJsonObject("removeTimeSlot", timeSlot.toKeyJson(),
                    new ServerClient.JsonCallback() {
                        @Override
                        public void onJsonResult(JSONObject json) {
                            Logger2.log(json.toString());
                            listener.onSuccess();
                        }

                        @Override
                        public void onError(String error) {
                            listener.onError(error);
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
            // Errors while building that key body are reported through onError rather than thrown.
            listener.onError(e.getMessage());
        }
    }

}
