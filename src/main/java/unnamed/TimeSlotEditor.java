/*
 * Sends an edited time slot as an EditTimeSlot request and reports back through
 * EditTimeSlotResponseHandler and EditTimeSlotErrorHandler to one callback. The slot's key is sent
 * twice: as the "id" body field and as the "timeSlotId" URL parameter.
 */
package unnamed;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

import android.content.Context;

import java.util.Map;

public final class TimeSlotEditor {

    public static final TimeSlotEditor INSTANCE = new TimeSlotEditor();

    private TimeSlotEditor() {
    }

    /**
     * Any exception thrown while reading the slot or queueing the request, checked or not, is
     * rethrown unchanged by sneakyThrow. A null timeSlot fails at getKey, before anything is
     * queued.
     */
    public final void editTimeSlot(Context context, TimeSlot timeSlot, EditTimeSlotCallback callback) {
        try {
            SessionManager sessionManager = SessionManager.getInstance(context);
            ExtensionRequest.ApiEndpoint endpoint = ExtensionRequest.ApiEndpoint.EditTimeSlot;

            // "detail" is the toString text of whatever buildDetailNames returns.
            Map<String, String> postParams = MapsKt.mapOf(
                TuplesKt.to("id", timeSlot.getKey()),
                TuplesKt.to("slot_name", timeSlot.getName()),
                TuplesKt.to("slot_desc", timeSlot.getDescription()),
                TuplesKt.to("detail", timeSlot.buildDetailNames().toString())
            );

            // Both this parameter and the "id" field come from getKey, so they always carry the
            // same value.
            Map<String, String> urlParams = MapsKt.mapOf(
                TuplesKt.to("timeSlotId", timeSlot.getKey())
            );

            // The same endpoint goes into both handlers twice, so their fields agree with their
            // base classes.
            ExtensionRequest request = new ExtensionRequest(
                sessionManager,
                endpoint,
                postParams,
                urlParams,
                new EditTimeSlotResponseHandler(callback, endpoint, endpoint),
                new EditTimeSlotErrorHandler(callback, context, sessionManager, endpoint, context, sessionManager, endpoint)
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

    public interface EditTimeSlotCallback {
        void onSuccess();
        void onFailure(boolean isForbidden, String message);
    }
}
