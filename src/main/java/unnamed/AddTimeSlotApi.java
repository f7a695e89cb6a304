/*
 * Creates a time slot on the server with the addTimeSlot request, using timeSlot.toTimeSlotJson()
 * as the body. The listener gets onSuccess once a JSON reply arrives, whose content is only
 * logged, and onError with the message of a server error.
 */
package unnamed;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class AddTimeSlotApi extends SettingsApi {

    public interface AddTimeSlotListener extends ErrorCallback {
        void onSuccess();
    }

    private static final String tag = "aks";

    // Add time slot

    public static void addTimeSlot(Context context, TimeSlot timeSlot, final AddTimeSlotListener listener) {
        try {
            ServerClient apiClient = createApiClient(context);
            apiClient.requestJsonObject("addTimeSlot", timeSlot.toTimeSlotJson(),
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
            // Failures while building the request body go through the same onError path as server
            // errors, so callers handle both alike.
            listener.onError(e.getMessage());
        }
    }

}
