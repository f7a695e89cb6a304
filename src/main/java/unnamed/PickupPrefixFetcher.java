/*
 * Fetches a pickup prefix from the server through SessionManager's queue and reports it to a
 * PickupPrefixCallback. Companion.fetchPickupPrefix queues a GetPickupPrefix ApiRequest with no
 * parameters. Its response listener then checks the success flag, the data object and the
 * pickupprefix field in turn, and any missing piece ends in onFailure. Network errors also end in
 * onFailure, and a null callback simply drops the result.
 */
package unnamed;

import android.content.Context;

import org.json.JSONObject;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public final class PickupPrefixFetcher {
    public static final Companion Companion = new Companion(null);

    public interface PickupPrefixCallback {
        void onFailure();

        void onSuccess(String pickupPrefix);
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * The marker argument is ignored; this constructor only delegates to the private one, and
         * the Companion field passes null for it.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final void fetchPickupPrefix(Context context, final PickupPrefixCallback callback) {
            Intrinsics.checkNotNull(context, "context");
            SessionManager queue = SessionManager.getInstance(context);
            ApiRequest.RequestType requestType = ApiRequest.RequestType.GetPickupPrefix;
            queue.addRequest(new ApiRequest(queue, requestType, null, null, new Response.Listener<JSONObject>() {
                @Override
                public final void onResponse(JSONObject response) {
                    try {
                        // A missing success key counts as failure, just like success false; only
                        // an explicit true goes on to read the data.
                        if (response.has("success") ? !response.getBoolean("success") : true) {
                            PickupPrefixCallback pickupPrefixCallback = callback;
                            if (pickupPrefixCallback != null) {
                                pickupPrefixCallback.onFailure();
                            }
                            return;
                        }
                        String pickupPrefix = null;
                        // A missing data key leaves json null, which reports onFailure before any
                        // prefix is read.
                        JSONObject json = response.has("data") ? response.getJSONObject("data") : null;
                        if (json == null) {
                            PickupPrefixCallback pickupPrefixCallback2 = callback;
                            if (pickupPrefixCallback2 != null) {
                                pickupPrefixCallback2.onFailure();
                            }
                            return;
                        }
                        if (json.has("pickupprefix")) {
                            pickupPrefix = json.getString("pickupprefix");
                        }
                        // If data lacks pickupprefix, the value stays null and failure is
                        // reported; an empty string still counts as success.
                        if (pickupPrefix != null) {
                            PickupPrefixCallback pickupPrefixCallback3 = callback;
                            if (pickupPrefixCallback3 != null) {
                                pickupPrefixCallback3.onSuccess(pickupPrefix);
                            }
                        } else {
                            PickupPrefixCallback pickupPrefixCallback4 = callback;
                            if (pickupPrefixCallback4 != null) {
                                pickupPrefixCallback4.onFailure();
                            }
                        }
                    } catch (Throwable throwable) {
                        // A JSONException, for example from a success value that is not a boolean,
                        // is not turned into onFailure; it is rethrown unchecked out of
                        // onResponse.
                        throw rethrow(throwable);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public final void onErrorResponse(VolleyError requestError) {
                    PickupPrefixCallback pickupPrefixCallback = callback;
                    if (pickupPrefixCallback != null) {
                        pickupPrefixCallback.onFailure();
                    }
                }
            }));
        }

        // Rethrows a checked exception from a listener method that cannot declare it.
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            // The cast to T is erased at runtime, so the original Throwable is thrown unchanged;
            // the RuntimeException return type only lets the caller write throw rethrow(...).
            throw (T) thrown;
        }
    }
}
