/*
 * Updates an existing time slot on the server with the setTimeSlot request, sending
 * timeSlot.toKeyedJson(). Any JSON reply is logged and taken as success; an error string is passed
 * on to onError.
 */
package unnamed;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class SetTimeSlotApi extends SettingsApi {

    public interface SetTimeSlotListener extends ErrorCallback {
        void onSuccess();
    }

    private static final String tag = "akw";

    // Set time slot

    public static void setTimeSlot(Context context, TimeSlot timeSlot, final SetTimeSlotListener listener) {
        try {
            ServerClient apiClient = createApiClient(context);
            // The keyed JSON form is used here, unlike the toTimeSlotJson body that addTimeSlot
            // sends for a new slot.
            apiClient.requestJsonObject("setTimeSlot", timeSlot.toKeyedJson(),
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
            // A JSONException while preparing the body becomes an onError call, keeping all
            // failures on the listener path.
            listener.onError(e.getMessage());
        }
    }

}
