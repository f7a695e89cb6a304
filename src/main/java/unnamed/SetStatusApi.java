/*
 * Saves a program as the user's current status through the setMyStatus request, with
 * program.toFullJson() as the body. The JSON reply is logged and followed by onSuccess; server
 * errors go to onError as strings.
 */
package unnamed;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class SetStatusApi extends SettingsApi {

    public interface SetStatusListener extends ErrorCallback {
        void onSuccess();
    }

    private static final String tag = "akv";

    // Set status

    public static void setMyStatus(Context context, Program program, final SetStatusListener listener) {
        try {
            ServerClient apiClient = createApiClient(context);
            apiClient.requestJsonObject("setMyStatus", program.toFullJson(),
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
            // If the full JSON cannot be built, the message of the JSONException goes to onError
            // and no exception reaches the caller.
            listener.onError(e.getMessage());
        }
    }

}
