/*
 * Deletes one time slot by queueing a DeleteTimeSlot request whose only parameter, the slot id,
 * goes in the URL. DeleteTimeSlotResponseHandler and DeleteTimeSlotErrorHandler pass the outcome
 * to the callback.
 */
package unnamed;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

import android.content.Context;

import java.util.Map;

public final class TimeSlotDeleter {

    public static final TimeSlotDeleter INSTANCE = new TimeSlotDeleter();

    private TimeSlotDeleter() {
    }

    /**
     * Returns once the request is queued; the callback, which may be null, hears the result later.
     */
    public final void deleteTimeSlot(Context context, String timeSlotId, DeleteTimeSlotCallback callback) {
        SessionManager sessionManager = SessionManager.getInstance(context);
        ExtensionRequest.ApiEndpoint endpoint = ExtensionRequest.ApiEndpoint.DeleteTimeSlot;

        Map<String, String> urlParams = MapsKt.mapOf(
            TuplesKt.to("timeSlotId", timeSlotId)
        );

        // The body is null, so nothing is posted; the id is sent only as the "timeSlotId" URL
        // parameter.
        ExtensionRequest request = new ExtensionRequest(
            sessionManager,
            endpoint,
            null,
            urlParams,
            new DeleteTimeSlotResponseHandler(callback, endpoint, endpoint),
            new DeleteTimeSlotErrorHandler(callback, context, sessionManager, endpoint, context, sessionManager, endpoint)
        );

        sessionManager.addRequest(request);
    }

    public interface DeleteTimeSlotCallback {
        void onSuccess();
        void onFailure(boolean isForbidden, String message);
    }
}
