/*
 * Links a time slot to a number status on the server by queuing one MatchTimeSlotAndStatus request
 * with both ids as parameters. The outcome goes to a MatchListener through MatchSuccessHandler and
 * MatchErrorHandler. The class has no fields, so its shared instance serves every call alike.
 */
package unnamed;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import android.content.Context;

import java.util.Map;

public final class TimeSlotStatusMatcher {
    public static final TimeSlotStatusMatcher instance = new TimeSlotStatusMatcher();

    private TimeSlotStatusMatcher() {
    }

    public final void matchTimeSlot(Context context, String timeSlotId, String statusId, MatchListener listener) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(timeSlotId, "timeSlotId");
        Intrinsics.checkNotNullParameter(statusId, "statusId");
        SessionManager frsipRequestQueue = SessionManager.getInstance(context);
        ExtensionRequest.ApiEndpoint endpoint = ExtensionRequest.ApiEndpoint.MatchTimeSlotAndStatus;
        Object companion = ExtensionRequest.companion;
        Intrinsics.checkNotNullExpressionValue(frsipRequestQueue, "frsipRequestQueue");
        // These keys are the same names parseTimeSlotList reads back from a slot, "time_slot_id"
        // and "number_status_id".
        Map params = MapsKt.mapOf(TuplesKt.to("time_slot_id", timeSlotId), TuplesKt.to("number_status_id", statusId));
        ExtensionRequest request = new ExtensionRequest(frsipRequestQueue, endpoint, params, null, new MatchSuccessHandler(listener, endpoint, endpoint),
                new MatchErrorHandler(listener, context, frsipRequestQueue, endpoint, context, frsipRequestQueue, endpoint));
        frsipRequestQueue.addRequest(request);
    }

    /**
     * onMatched fires only when the reply's success flag is true. onMatchError's flag is true only
     * for an HTTP 403 failure.
     */
    public interface MatchListener {
        void onMatched();

        void onMatchError(boolean isAuthError, String message);
    }
}
