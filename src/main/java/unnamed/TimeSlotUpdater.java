/*
 * Creates a time slot for one owner by queueing a CreateTimeSlot request on the session manager.
 * TimeSlotResponseHandler and TimeSlotErrorHandler report back to one callback. Unlike
 * TimeSlotEditor, no slot key and no URL parameters are sent; the owner goes in "slot_owner".
 */
package unnamed;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

import android.content.Context;

import java.util.Map;

public final class TimeSlotUpdater {
    public static final TimeSlotUpdater INSTANCE = new TimeSlotUpdater();

    private TimeSlotUpdater() {
    }

    /**
     * Exceptions raised while reading the slot or building and queueing the request, checked ones
     * included, are rethrown unchanged without being declared. A null timeSlot fails at getName,
     * before anything is queued.
     */
    public final void updateTimeSlot(Context context, String numberId, TimeSlot timeSlot, TimeSlotCallback callback) {
        try {
            SessionManager sessionManager = SessionManager.getInstance(context);
            ExtensionRequest.ApiEndpoint endpoint = ExtensionRequest.ApiEndpoint.CreateTimeSlot;

            // The owner is sent under "slot_owner", and "detail" is the toString text of
            // buildDetailNames.
            Map<String, String> postParams = MapsKt.mapOf(
                TuplesKt.to("slot_owner", numberId),
                TuplesKt.to("slot_name", timeSlot.getName()),
                TuplesKt.to("slot_desc", timeSlot.getDescription()),
                TuplesKt.to("detail", timeSlot.buildDetailNames().toString())
            );

            // The null after the body means no URL parameters; everything is posted in the body.
            ExtensionRequest request = new ExtensionRequest(
                sessionManager,
                endpoint,
                postParams,
                null,
                new TimeSlotResponseHandler(callback, endpoint, endpoint),
                new TimeSlotErrorHandler(callback, context, sessionManager, endpoint, context, sessionManager, endpoint)
            );

            // Only queues the request; a handler calls the callback later.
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

    public interface TimeSlotCallback {
        void onSuccess();
        void onFailure(boolean isForbidden, String message);
    }
}
