/*
 * Requests the extras list through the shared session request queue and, when the server reports
 * success, passes the returned list to LoginHelper.applySimRingSetting before notifying the
 * caller. Callers go through the static launcher field, because Launcher's constructor is private.
 * launch builds one ApiRequest that has a response listener and an error listener. The optional
 * callback gets onSuccess only after the list has been applied. It gets onFailure when the
 * response is null, has no "success" key, has a false "success" value, or when the request errors.
 */
package unnamed;

import android.content.Context;

import org.json.JSONObject;

import java.util.Map;
import kotlin.collections.MapsKt;
import kotlin.TuplesKt;
import com.android.volley.VolleyError;

/**
 * static class that performs extras request.
 */
public final class ExtrasFetcher {
    public interface ExtrasCallback {
        void onSuccess();

        void onFailure();
    }

    public static final Launcher launcher = new Launcher();

    public static final class Launcher {
        private Launcher() {
        }

        public final void launch(final Context context, final ExtrasCallback callback) {
            SessionManager sessionManager = SessionManager.getInstance(context);
            ApiRequest.RequestType requestType = ApiRequest.RequestType.GetExtras;
            // Asks for one page starting at offset 0, with a limit of 9999999 entries.
            Map params = MapsKt.mapOf(TuplesKt.to("page", "1"), TuplesKt.to("start", "0"), TuplesKt.to("limit", "9999999"));

            sessionManager.addRequest(new ApiRequest(sessionManager, requestType, params, null, new ApiRequest.ResponseListener(requestType) {
                        @Override
                        public void onResponse(JSONObject responseJSON) {
                            try {
                                // The base listener sees every response before the success check
                                // below, including responses that end in onFailure.
                                super.onResponse(responseJSON);
                                // A null response, a missing "success" key or a false value all
                                // lead to onFailure. A non-boolean "success" value makes
                                // getBoolean throw instead.
                                if (responseJSON != null && responseJSON.has("success") && responseJSON.getBoolean("success")) {
                                    LoginHelper.applySimRingSetting(context, responseJSON.getJSONArray("list"));
                                    if (callback != null) {
                                        callback.onSuccess();
                                    }
                                } else if (callback != null) {
                                    callback.onFailure();
                                }
                            } catch (Throwable throwable) {
                                // Any exception propagates unwrapped, such as a JSONException when
                                // "list" is missing or not an array, and the callback is not
                                // called in that case.
                                throw rethrowUnchecked(throwable);
                            }
                        }
                    }, new ApiRequest.ErrorListener(sessionManager, requestType, null)
            {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Base error handling runs first, then the caller hears onFailure.
                    super.onErrorResponse(error);
                    if (callback != null) {
                        callback.onFailure();
                    }

                }
            }));
        }
    }

    // rethrows any throwable, checked ones included, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the compiler treats a checked throwable as
        // unchecked. The declared RuntimeException return lets callers write "throw" so the
        // compiler sees the branch end.
        throw (T) thrown;
    }
}
