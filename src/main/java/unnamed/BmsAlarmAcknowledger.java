/*
 * Posts an AcknowledgeBmsAlarm request through the shared SessionManager queue, with username,
 * alarm id and UDID as request parameters. The Volley result is relayed to an optional
 * AcknowledgeCallback.
 */
package unnamed;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;

import org.json.JSONObject;

public class BmsAlarmAcknowledger {

    /**
     * Acknowledge a BMS alarm for given UDID
     */
    public static void acknowledgeBmsAlarm(final Context context, String username, String frSIPBMSAlarmId,
                                           String udid, final AcknowledgeCallback callback) {
        // All three values go into the map as given, so a null argument is stored as a null value.
        HashMap<String,String> params = new HashMap<>();
        params.put("username", username);
        params.put("frSIPBMSAlarmId", frSIPBMSAlarmId);
        params.put("udid", udid);

        SessionManager sessionManager = SessionManager.getInstance(context);
        sessionManager.addRequest(new ApiRequest(sessionManager, ApiRequest.RequestType.AcknowledgeBmsAlarm, params,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The callback is optional: when it is null, both outcomes are dropped
                        // silently.
                        if (callback != null)
                            callback.onSuccess(response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (callback != null)
                            callback.onFailure();
                    }
                }));
    }

    /**
     * onSuccess receives the parsed JSON response, while onFailure receives no error detail.
     */
    public interface AcknowledgeCallback {
        void onSuccess(JSONObject jsonResponse);
        void onFailure();
    }
}
