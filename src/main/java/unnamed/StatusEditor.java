/*
 * Sends an edited status as an EditStatus request and reports the outcome to the caller's callback
 * through EditStatusResponseHandler and EditStatusErrorHandler. The status code is sent twice: as
 * the "id" body field and as the "statusId" URL parameter.
 */
package unnamed;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

import android.content.Context;

import java.util.Map;

public final class StatusEditor {

    public static final StatusEditor INSTANCE = new StatusEditor();

    private StatusEditor() {
    }

    /**
     * Any exception thrown while reading the status or queueing the request, checked or not,
     * leaves the method unchanged through sneakyThrow. A null status fails at its first getter,
     * before anything is queued.
     */
    public final void editStatus(Context context, Program status, EditStatusCallback callback) {
        try {
            SessionManager sessionManager = SessionManager.getInstance(context);
            ExtensionRequest.ApiEndpoint endpoint = ExtensionRequest.ApiEndpoint.EditStatus;

            // "step" and "busystep" carry the toString text of the objects returned by
            // mainStepsJson and altStepsJson.
            Map<String, String> postParams = MapsKt.mapOf(
                TuplesKt.to("id", status.getCode()),
                TuplesKt.to("status_name", status.getName()),
                TuplesKt.to("status_desc", status.getDescription()),
                TuplesKt.to("step", status.mainStepsJson().toString()),
                TuplesKt.to("busystep", status.altStepsJson().toString())
            );

            // The URL parameter and the "id" field both come from getCode, so they always carry
            // the same value.
            Map<String, String> urlParams = MapsKt.mapOf(
                TuplesKt.to("statusId", status.getCode())
            );

            // The endpoint object is passed to both handlers twice, so their fields and base
            // classes agree.
            ExtensionRequest request = new ExtensionRequest(
                sessionManager,
                endpoint,
                postParams,
                urlParams,
                new EditStatusResponseHandler(callback, endpoint, endpoint),
                new EditStatusErrorHandler(callback, context, sessionManager, endpoint, context, sessionManager, endpoint)
            );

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

    public interface EditStatusCallback {
        void onSuccess();
        void onFailure(boolean isForbidden, String message);
    }
}
