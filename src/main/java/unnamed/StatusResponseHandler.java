/*
 * Reads the "success" flag of a CreateStatus reply and reports it to the caller's callback, after
 * the base listener has processed the reply.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the JSON reply into a callback call: onSuccess when "success" is true, otherwise onFailure
 * with isForbidden false.
 */
public final class StatusResponseHandler extends ExtensionRequest.JsonResponseListener {

    /**
     * The base class receives the second endpoint argument and the field the first; StatusUpdater
     * passes the same endpoint for both.
     */
    StatusResponseHandler(StatusUpdater.StatusCallback callback, ExtensionRequest.ApiEndpoint createStatus, ExtensionRequest.ApiEndpoint createStatus2) {
        super(createStatus2);
        this.callback = callback;
        this.endpoint = createStatus;
    }

    final StatusUpdater.StatusCallback callback;
    final ExtensionRequest.ApiEndpoint endpoint;

    @Override
    public void onResponse(JSONObject response) {
        try {
            super.onResponse(response);
            // A missing or non-boolean "success" throws JSONException; a null reply throws
            // NullPointerException by this point.
            if (response.getBoolean("success")) {
                StatusUpdater.StatusCallback listener = callback;
                // A null callback leaves the result unreported.
                if (listener != null) {
                    listener.onSuccess();
                }
            } else {
                StatusUpdater.StatusCallback listener = callback;
                if (listener != null) {
                    listener.onFailure(false, "success != true");
                }
            }
        } catch (JSONException e) {
            // The exception is rethrown unchecked to the caller of onResponse, and neither
            // callback method runs.
            throw sneakyThrow(e);
        }
    }

    // Rethrows the checked exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
