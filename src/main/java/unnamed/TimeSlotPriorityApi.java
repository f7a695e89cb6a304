/*
 * Sends the order of the time slots, and each slot's matching status code, to the
 * SetTimeSlotPriority endpoint. setTimeSlotPriority builds a JSON array with toMatchingArray and
 * sends its text as the single "matching" parameter. It then queues one request, and
 * TimeSlotPriritySuccessHandler or TimeSlotPriorityErrorHandler reports the result to a
 * TimeSlotPriorityCallback. The class holds no state and is used through INSTANCE.
 */
package unnamed;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import android.content.Context;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TimeSlotPriorityApi {

    public static final TimeSlotPriorityApi INSTANCE;

    private TimeSlotPriorityApi() {
    }

    static
    {
        TimeSlotPriorityApi instance = new TimeSlotPriorityApi();
        INSTANCE = instance;
    }

    /**
     * An empty list still queues a request, with matching set to "[]". If building the array
     * throws, nothing is queued.
     */
    public final void setTimeSlotPriority(Context context, List<? extends TimeSlot> timeSlots, TimeSlotPriorityCallback callback) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(timeSlots, "timeSlots");
        SessionManager requestQueue = SessionManager.getInstance(context);
        ExtensionRequest.ApiEndpoint action = ExtensionRequest.ApiEndpoint.SetTimeSlotPriority;
        Object companion = ExtensionRequest.companion;
        Intrinsics.checkExpressionValueIsNotNull(requestQueue, "frsipRequestQueue");
        // The array is sent as text, so the value is a JSON string inside the parameter map,
        // placed in the third constructor slot.
        ExtensionRequest request = new ExtensionRequest(requestQueue, action, MapsKt.mapOf(TuplesKt.to("matching", this.toMatchingArray(timeSlots).toString())), (Map)null, new TimeSlotPriritySuccessHandler(callback, action, action), new TimeSlotPriorityErrorHandler(callback, context, requestQueue, action, context, requestQueue, action));
        requestQueue.addRequest(request);
    }

    /**
     * Builds one object per slot in list order, holding time_slot_id from getKey,
     * time_slot_priority from getSortOrder and number_status_id from the matching program's code.
     * For example, a slot with sort order 2 adds an object whose time_slot_priority is 2.
     */
    private final JSONArray toMatchingArray(List<? extends TimeSlot> timeSlots) {
        try {
          JSONArray array = new JSONArray();

          Iterator<? extends TimeSlot> iterator = timeSlots.iterator();

          while(iterator.hasNext()) {
             TimeSlot it = iterator.next();

             JSONObject object = new JSONObject();
             object.put("time_slot_id", it.getKey());
             object.put("time_slot_priority", it.getSortOrder());
             Program assignedStatus = it.getMatchingProgram();
             // A slot with no matching program throws here and stops the whole array.
             Intrinsics.checkExpressionValueIsNotNull(assignedStatus, "it.assignedStatus");
             object.put("number_status_id", assignedStatus.getCode());
             array.put(object);
          }

          return array;
        } catch (Throwable e) {
            // Exceptions from put or the null check are rethrown unchanged and leave
            // setTimeSlotPriority before anything is queued.
            throw sneakyThrow(e);
        }
    }

    // Rethrows checked exceptions such as JSONException without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * forbidden is true only when the error handler saw HTTP 403.
     */
    public interface TimeSlotPriorityCallback {
        void onSuccess();

        void onFailure(boolean forbidden, String message);
    }
}
