/*
 * Signs an account in to the messaging server in two asynchronous steps. AppTokenRequester first
 * fetches an app token. Only when that succeeds does initAccount save the profile, queue an
 * Initialize API request on the shared SessionManager and hand that SessionManager to Messaging as
 * its server config. The caller's InitCallback gets onSuccess with the raw JSON when the reply's
 * success flag is true, and onError on every other path.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import com.welsanor.messaging.common.Messaging;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import com.android.volley.VolleyError;

public class AccountInitializer {

    public static void initialize(final Context context,
                                  final String username,
                                  final String password,
                                  final String domain,
                                  final InitCallback callback) {
        // The token error text is dropped: the caller gets onError(null), and nothing is saved or
        // sent.
        AppTokenRequester.requestAppToken(context,
                username,
                password,
                domain,
                new AppTokenRequester.TokenRequestCallback() {
                    @Override
                    public void onSuccess() {
                        initAccount(context, username, password, domain, callback);
                    }

                    @Override
                    public void onError(String error) {
                        callback.onError((VolleyError) null);
                    }
                });
    }

    private static void initAccount(final Context context,
                                    final String username,
                                    final String password,
                                    final String domain,
                                    final InitCallback callback) {
        // The profile is saved before the request is queued, so it stays stored even when
        // Initialize later fails.
        ProfileStore.saveProfile(context, username, password, domain);

        // This same SessionManager queues the request and becomes Messaging's server config, which
        // ContactLookup and RoomLookup later read to queue their own requests.
        final SessionManager serverInfo = SessionManager.getInstance(context);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("username", username);
        HashMap<String, String> params = new HashMap<>();
        params.put("linkedservers", "1");
        ImApiRequest.ImApiRequestType requestType = ImApiRequest.ImApiRequestType.Initialize;
        ImApiRequest initRequest = new ImApiRequest(serverInfo, requestType, params, headers, new ImApiRequest.ImApiResponseLogger(requestType) {
            @Override
            public void onResponse(JSONObject response) {
                super.onResponse(response);
                Log.d("Init", response.toString());

                try {
                    // getBoolean throws JSONException when the key is missing or not a boolean.
                    // That path also ends in onError(null), so a reply without the flag counts as
                    // a failure.
                    boolean success = response.getBoolean("success");
                    if (success) {
                        callback.onSuccess(response);
                    } else {
                        callback.onError((VolleyError) null);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onError((VolleyError) null);
                }

            }
        }, new ImApiRequest.ImApiRequestErrorHandler(context, serverInfo, requestType) {
            @Override
            public void onError(VolleyError error) {
                // The base handler runs first, and then the caller gets the VolleyError itself.
                super.onError(error);
                callback.onError(error);

            }
        });

        serverInfo.addRequest(initRequest);
        Messaging.getInstance().setServerConfig(serverInfo);

    }

    /**
     * onError gets null for token and response-content failures. It gets a VolleyError only from
     * the request error handler.
     */
    public interface InitCallback {
        void onSuccess(JSONObject response);

        void onError(VolleyError serverError);

    }
}
