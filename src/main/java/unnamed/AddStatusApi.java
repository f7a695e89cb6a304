/*
 * Sends a program's status to the server as the addMyStatus request and reports the outcome
 * through AddStatusListener. The body comes from program.toMyStatusJson(); a JSON reply is only
 * logged before onSuccess fires, and a server error string is passed straight to onError.
 */
package unnamed;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class AddStatusApi extends SettingsApi {

    public interface AddStatusListener extends ErrorCallback {
        void onSuccess();
    }

    private static final String tag = "akr";

    // Add my status

    public static void addMyStatus(Context context, Program program, final AddStatusListener listener) {
        try {
            ServerClient apiClient = createApiClient(context);
            apiClient.requestJsonObject("addMyStatus", program.toMyStatusJson(),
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
            // A JSONException raised while preparing or issuing the request reaches the listener
            // as an onError message instead of being thrown to the caller.
            listener.onError(e.getMessage());
        }
    }

}
