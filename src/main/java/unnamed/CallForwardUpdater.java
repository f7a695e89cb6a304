/*
 * Sets a call-forward number for one number id by queueing a CreateCallForward request on the
 * session manager. The reply reaches CallForwardResponseHandler and failures reach
 * CallForwardErrorHandler, and both report to the one callback given here.
 */
package unnamed;

import android.content.Context;

import java.util.Map;
import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

public final class CallForwardUpdater {
    public static final CallForwardUpdater INSTANCE = new CallForwardUpdater();

    private CallForwardUpdater() {
    }

    /**
     * Both listeners wrap the same callback; a null callback is accepted, because both handlers
     * check it before calling.
     */
    public final void updateCallForward(Context context, String numberId, String number, CallForwardCallback callback) {
        SessionManager sessionManager = SessionManager.getInstance(context);
        ExtensionRequest.ApiEndpoint endpoint = ExtensionRequest.ApiEndpoint.CreateCallForward;
        ExtensionRequest.JsonResponseListener jsonResponseListener = new CallForwardResponseHandler(callback, endpoint, endpoint);
        ExtensionRequest.ErrorResponseListener errorResponseListener = new CallForwardErrorHandler(callback, context, sessionManager, endpoint, context, sessionManager, endpoint);

        // The three pairs go in the request body, and "overwrite" is always "1"; the null after
        // them means no URL parameters are sent.
        Map<String, String> postParams = MapsKt.mapOf(
            TuplesKt.to("number_id", numberId),
            TuplesKt.to("call_forward", number),
            TuplesKt.to("overwrite", "1")
        );

        ExtensionRequest request = new ExtensionRequest(
            sessionManager,
            endpoint,
            postParams,
            null,
            jsonResponseListener,
            errorResponseListener
        );

        // Nothing is returned, so the outcome is known only through the callback.
        sessionManager.addRequest(request);
    }

    public interface CallForwardCallback {
        void onSuccess();
        void onFailure(boolean isForbidden, String message);
    }
}
