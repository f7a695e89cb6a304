package unnamed;

import android.content.Context;

import java.util.Map;

/**
 * Singleton that asks the server to link a time slot to a number status.
 */
public final class TimeSlotStatusMatcher {
    public static final TimeSlotStatusMatcher instance = new TimeSlotStatusMatcher();

    private TimeSlotStatusMatcher() {
    }

    /**
     * Sends the two ids as time_slot_id and number_status_id. The context and both ids must be
     * non-null, while the listener may be null. The outcome arrives only through the listener.
     */
    public final void matchTimeSlot(Context context, String timeSlotId, String statusId, MatchListener listener) {
        NullChecks.checkParameter(context, "context");
        NullChecks.checkParameter(timeSlotId, "timeSlotId");
        NullChecks.checkParameter(statusId, "statusId");
        AppRequestQueue frsipRequestQueue = AppRequestQueue.getInstance(context);
        ApiRequests.ApiEndpoint endpoint = ApiRequests.ApiEndpoint.MatchTimeSlotAndStatus;
        Object companion = ApiRequests.companion;
        NullChecks.checkNotNullExpressionValue(frsipRequestQueue, "frsipRequestQueue");
        Map params = MapUtils.mapOf(KeyValue.of("time_slot_id", timeSlotId), KeyValue.of("number_status_id", statusId));
        ApiRequests request = new ApiRequests(frsipRequestQueue, endpoint, params, null, new MatchSuccessHandler(listener, endpoint, endpoint),
                new MatchErrorHandler(listener, context, frsipRequestQueue, endpoint, context, frsipRequestQueue, endpoint));
        frsipRequestQueue.addRequest(request);
    }

    /**
     * onMatchError's isAuthError is true only for HTTP 403.
     */
    public interface MatchListener {
        void onMatched();

        void onMatchError(boolean isAuthError, String message);
    }
}
