/*
 * Creates a status under one number id by queueing a CreateStatus request on the session manager.
 * StatusResponseHandler and StatusErrorHandler report back to a single callback. Unlike
 * StatusEditor, no status id and no URL parameters are sent; the owning number goes in
 * "number_id".
 */
package unnamed;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

import android.content.Context;

import java.util.Map;

public final class StatusUpdater {
    public static final StatusUpdater INSTANCE = new StatusUpdater();

    private StatusUpdater() {
    }

    /**
     * Exceptions raised while reading the status or building and queueing the request are caught
     * and rethrown unchanged, checked ones included, without a throws clause. A null status fails
     * at getName, before anything is queued.
     */
    public final void updateStatus(Context context, String numberId, Program status, StatusCallback callback) {
        try {
            SessionManager sessionManager = SessionManager.getInstance(context);
            ExtensionRequest.ApiEndpoint endpoint = ExtensionRequest.ApiEndpoint.CreateStatus;

            // "step" and "busystep" hold the toString text of the objects returned by
            // mainStepsJson and altStepsJson.
            Map<String, String> postParams = MapsKt.mapOf(
                TuplesKt.to("number_id", numberId),
                TuplesKt.to("status_name", status.getName()),
                TuplesKt.to("status_desc", status.getDescription()),
                TuplesKt.to("step", status.mainStepsJson().toString()),
                TuplesKt.to("busystep", status.altStepsJson().toString())
            );

            // The null after the body means no URL parameters; every value is posted in the body.
            ExtensionRequest request = new ExtensionRequest(
                sessionManager,
                endpoint,
                postParams,
                null,
                new StatusResponseHandler(callback, endpoint, endpoint),
                new StatusErrorHandler(callback, context, sessionManager, endpoint, context, sessionManager, endpoint)
            );

            // Only queues the request; the callback is called later by one of the two handlers.
            sessionManager.addRequest(request);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows the exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public interface StatusCallback {
        void onSuccess();
        void onFailure(boolean isForbidden, String message);
    }
}
