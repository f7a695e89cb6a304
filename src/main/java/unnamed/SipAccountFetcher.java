/*
 * Asks the server for the SIP account to use when calling a target. fetchSipAccount queues a
 * PrepareCall request carrying the target, and two listener classes turn the outcome into one
 * SipAccountListener call. A response whose "success" is true yields onSuccess with the phone
 * number and account credentials. A false or missing flag, or a network error, yields onFailure.
 * The static companion field holds the single instance through which callers reach
 * fetchSipAccount.
 */
package unnamed;

import com.android.volley.VolleyError;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import android.content.Context;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiRequest.ErrorListener;
import unnamed.ApiRequest.ErrorListener.TokenExpiredCallback;
import unnamed.ApiRequest.RequestType;
import unnamed.ApiRequest.ResponseListener;

public final class SipAccountFetcher {
    public static final Companion companion = new Companion(null);

    public interface SipAccountListener {
        void onFailure();
        void onSuccess(String phoneNumber, String username, String password);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final void fetchSipAccount(Context context, String target, SipAccountListener listener) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            Intrinsics.checkParameterIsNotNull(target, "target");
            SessionManager sessionManager = SessionManager.getInstance(context);
            RequestType requestType = RequestType.PrepareCall;
            // The only request parameter is "target". The error listener gets a null token-expired
            // callback.
            Map parameters = MapsKt.mapOf(TuplesKt.to("target", target));
            sessionManager.addRequest(new ApiRequest(sessionManager, requestType, parameters, null, new PrepareCallResponseListener(requestType, listener), new PrepareCallErrorListener(sessionManager, requestType, null, listener)));
        }

        public static final class PrepareCallResponseListener extends ResponseListener {
            final SipAccountListener listener;

            PrepareCallResponseListener(RequestType requestType, SipAccountListener sipAccountListener) {
                super(requestType);
                this.listener = sipAccountListener;
            }

            @Override
            public void onResponse(JSONObject response) {
                try {
                    super.onResponse(response);
                    // Needs a non-null response with "success" present and true; anything else
                    // falls through to onFailure.
                    if (response != null && response.has("success") && response.getBoolean("success")) {
                        String sipTelNo = null;
                        // An empty "sip_tel_no" is treated like a missing one, so the number
                        // passed on stays null.
                        if (response.has("sip_tel_no")) {
                            String string = response.getString("sip_tel_no");
                            Intrinsics.checkExpressionValueIsNotNull(string, "response.getString(\"sip_tel_no\")");
                            boolean isEmpty = false;
                            if (string.length() == 0) {
                                isEmpty = true;
                            }
                            if (!isEmpty) {
                                sipTelNo = response.getString("sip_tel_no");
                            }
                        }
                        String username = null;
                        String password = null;
                        // Without "account", both credentials stay null but onSuccess is still
                        // called. With it, "u" and "s" are required, and a missing one raises
                        // JSONException. Example: success true, sip_tel_no "" and account u "a", s
                        // "b" give onSuccess(null, "a", "b").
                        if (response.has("account")) {
                            JSONObject account = response.getJSONObject("account");
                            username = account.getString("u");
                            password = account.getString("s");
                        }
                        SipAccountListener sipListener = this.listener;
                        if (sipListener != null) {
                            sipListener.onSuccess(sipTelNo, username, password);
                            return;
                        }
                        return;
                    }
                    SipAccountListener sipListener = this.listener;
                    if (sipListener != null) {
                        sipListener.onFailure();
                    }
                } catch (JSONException e) {
                    // The JSONException leaves onResponse unwrapped through sneakyThrow, and the
                    // listener receives neither onSuccess nor onFailure.
                    throw PrepareCallResponseListener.<RuntimeException>sneakyThrow(e);
                }
            }

            // Rethrows a checked exception without declaring it
            @SuppressWarnings("unchecked")
            private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                // The cast to T is erased at runtime, so the original exception is thrown as is.
                // The RuntimeException return type only lets callers write throw in front of the
                // call.
                throw (T) thrown;
            }
        }

        public static final class PrepareCallErrorListener extends ErrorListener {
            final SipAccountListener listener;

            PrepareCallErrorListener(SessionManager sessionManager, RequestType requestType, TokenExpiredCallback tokenExpiredCallback, SipAccountListener sipAccountListener) {
                super(sessionManager, requestType, tokenExpiredCallback);
                this.listener = sipAccountListener;
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // The base handling runs first. Every network error then maps to onFailure, with
                // no error detail passed on.
                super.onErrorResponse(error);
                SipAccountListener sipListener = this.listener;
                if (sipListener != null) {
                    sipListener.onFailure();
                }
            }
        }

    }
}
