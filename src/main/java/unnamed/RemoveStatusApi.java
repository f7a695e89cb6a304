/*
 * Asks the server to remove a program's status with the removeMyStatus request, sending only
 * program.toBasicJson() as the body. A JSON reply is logged and then reported as onSuccess; a
 * server error string goes to onError unchanged.
 */
package unnamed;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoveStatusApi extends SettingsApi {

    public interface RemoveStatusListener extends SettingsApi.ErrorCallback {
        void onSuccess();
    }

    private static final String tag = "akt";

    // Remove my status

    public static void removeMyStatus(Context context, Program program, final RemoveStatusListener listener) {
        try {
            ServerClient apiClient = createApiClient(context);
            apiClient.requestJsonObject("removeMyStatus", program.toBasicJson(),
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
            // A JSONException caught here becomes an onError call with its message, so the
            // listener hears of it instead of the caller.
            listener.onError(e.getMessage());
        }
    }

}
