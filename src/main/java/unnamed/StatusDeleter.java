/*
 * Deletes one status by queueing a DeleteStatus request whose only parameter, the status id, goes
 * in the URL. The reply is handled by DeleteStatusResponseHandler and failures by
 * DeleteStatusErrorHandler, and both report to the callback.
 */
package unnamed;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

import android.content.Context;

import java.util.Map;

public final class StatusDeleter {

    public static final StatusDeleter INSTANCE = new StatusDeleter();

    private StatusDeleter() {
    }

    /**
     * The request is only queued here; results arrive later through the callback, which may be
     * null.
     */
    public final void deleteStatus(Context context, String statusId, DeleteStatusCallback callback) {
        SessionManager sessionManager = SessionManager.getInstance(context);
        ExtensionRequest.ApiEndpoint endpoint = ExtensionRequest.ApiEndpoint.DeleteStatus;

        Map<String, String> urlParams = MapsKt.mapOf(
            TuplesKt.to("statusId", statusId)
        );

        // The null body means nothing is posted; the id travels only as the "statusId" URL
        // parameter.
        ExtensionRequest request = new ExtensionRequest(
            sessionManager,
            endpoint,
            null,
            urlParams,
            new DeleteStatusResponseHandler(callback, endpoint, endpoint),
            new DeleteStatusErrorHandler(callback, context, sessionManager, endpoint, context, sessionManager, endpoint)
        );

        sessionManager.addRequest(request);
    }

    public interface DeleteStatusCallback {
        void onSuccess();
        void onFailure(boolean isForbidden, String message);
    }
}
