/*
 * Reads the "success" flag of a call-forward reply and passes the result on to the caller's
 * callback, after the base listener has seen the reply.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the JSON reply into a callback call: onSuccess when "success" is true, otherwise onFailure
 * with isForbidden false.
 */
public final class CallForwardResponseHandler extends ExtensionRequest.JsonResponseListener {

    /**
     * Only the second endpoint argument reaches the base class; the first is kept in the field,
     * and CallForwardUpdater passes the same value for both.
     */
    CallForwardResponseHandler(CallForwardUpdater.CallForwardCallback callback, ExtensionRequest.ApiEndpoint callForwardUpdate, ExtensionRequest.ApiEndpoint callForwardUpdate2) {
        super(callForwardUpdate2);
        this.callback = callback;
        this.endpoint = callForwardUpdate;
    }

    final CallForwardUpdater.CallForwardCallback callback;
    final ExtensionRequest.ApiEndpoint endpoint;

    @Override
    public void onResponse(JSONObject response) {
        try {
            super.onResponse(response);
            // getBoolean throws JSONException when the key is missing or its value can't be read
            // as a boolean; a null reply fails here with NullPointerException at the latest.
            if (response.getBoolean("success")) {
                CallForwardUpdater.CallForwardCallback listener = callback;
                if (listener != null) {
                    listener.onSuccess();
                }
            } else {
                CallForwardUpdater.CallForwardCallback listener = callback;
                if (listener != null) {
                    listener.onFailure(false, "success != true");
                }
            }
        } catch (JSONException e) {
            // The JSONException propagates to whoever invoked onResponse, and neither callback
            // method is called.
            throw sneakyThrow(e);
        }
    }

    // Rethrows the checked exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
