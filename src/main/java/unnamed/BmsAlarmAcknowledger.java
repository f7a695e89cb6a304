package unnamed;

import android.content.Context;

import java.util.HashMap;

import org.json.JSONObject;

public class BmsAlarmAcknowledger {

    /**
     * Acknowledge a BMS alarm for given UDID
     */
    public static void acknowledgeBmsAlarm(final Context context, String username, String frSIPBMSAlarmId,
                                           String udid, final AcknowledgeCallback callback) {
        HashMap<String,String> params = new HashMap<>();
        params.put("username", username);
        params.put("frSIPBMSAlarmId", frSIPBMSAlarmId);
        params.put("udid", udid);

        SessionManager sessionManager = SessionManager.getInstance(context);
        sessionManager.addRequest(new ApiRequest(sessionManager, ApiRequest.RequestType.AcknowledgeBmsAlarm, params,
                null,
                new ql.b<JSONObject>() {
                    @Override
                    public void a(JSONObject response) {
                        if (callback != null)
                            callback.onSuccess(response);
                    }
                }, new ql.a() {
                    @Override
                    public void a(qq error) {
                        if (callback != null)
                            callback.onFailure();
                    }
                }));
    }

    public interface AcknowledgeCallback {
        void onSuccess(JSONObject jsonResponse);
        void onFailure();
    }
}
