/*
 * Gets an app token for a user. It saves the given username, password and host to ProfileStore,
 * then either reuses a token the SessionManager already holds or requests a new one and stores it.
 * Success and failure reach the TokenRequestCallback, which must not be null because it is called
 * without checks.
 */
package unnamed;

import com.android.volley.VolleyError;
import com.android.volley.NetworkResponse;
import android.support.v4.content.LocalBroadcastManager;

import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiRequest.ErrorListener;
import unnamed.ApiRequest.ErrorListener.TokenExpiredCallback;
import unnamed.ApiRequest.RequestType;
import unnamed.ApiRequest.ResponseListener;

public class AppTokenRequester {

    public static void requestAppToken(final Context context, String username, String password, String host, final TokenRequestCallback callback) {
        // The profile is saved even when the cached-token shortcut below returns early, so stored
        // credentials always match the latest call.
        ProfileStore.saveProfile(context, username, password, host);
        final SessionManager sessionManager = SessionManager.getInstance(context);
        // A non-empty stored token skips the network: onSuccess fires synchronously and no request
        // is queued.
        if (!sessionManager.getToken().isEmpty()) {
            callback.onSuccess();
            return;
        }
        RequestType requestType = RequestType.AppTokenRequest;
        sessionManager.addRequest(new ApiRequest(sessionManager,
                requestType,
                null,
                null,
                new ResponseListener(requestType) {
                    @Override
                    public void onResponse(JSONObject response) {
                        super.onResponse(response);
                        try {
                            if (response.getBoolean("success")) {
                                String appToken = response.getString("token");
                                // Stored before onSuccess, so code run from the callback already
                                // sees the new token.
                                sessionManager.saveToken(appToken);
                                callback.onSuccess();
                            } else {
                                callback.onError("AppTokenRequest not successful");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onError(e.getMessage());
                        }
                    }
                },
                new ErrorListener(sessionManager, requestType, new TokenExpiredCallback() {
                    @Override
                    public void onSignOut() {
                        // trigger signout
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.welsanor.frsiplibrary.application.frsipapplication.AUTOMATIC_SIGN_OUT_BROADCAST"));
                    }
                }) {
                    @Override
                    public void onError(VolleyError error) {
                        super.onError(error);
                        NetworkResponse errorDetail = error.networkResponse;
                        // The callback gets the VolleyError message, which may be null.
                        callback.onError(error.getMessage());
                    }
                }
        ));
    }

    public interface TokenRequestCallback {
        void onSuccess();

        void onError(String errorMessage);
    }

}
