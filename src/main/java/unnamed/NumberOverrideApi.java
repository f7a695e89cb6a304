/*
 * Sends a request that sets a timed override of a number's status. setOverrideSchedule checks its
 * arguments, turns the separate start and end components into date and time strings, and queues
 * one ExtensionRequest for the OverrideSchedule endpoint on the SessionManager for the context.
 * NumberOverrideSuccessHandler and NumberOverrideErrorHandler both hold the same callback, so it
 * hears the outcome through onSuccess or onFailure. The class keeps no state and is reached
 * through its single INSTANCE.
 */
package unnamed;

import android.content.Context;

import java.util.Map;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.MapsKt;
import kotlin.TuplesKt;
import com.android.volley.Request;
import com.android.volley.Response;

public final class NumberOverrideApi {

    public static final NumberOverrideApi INSTANCE;

    private NumberOverrideApi() {
    }

    /**
     * Builds the only instance when the class loads; the private constructor keeps any other from
     * being made.
     */
    static
    {
        NumberOverrideApi instance = new NumberOverrideApi();
        INSTANCE = instance;
    }

    /**
     * override_duration is always sent as "1". Start and end are never compared, so putting them
     * in order is up to the caller. A null context, numberId or statusId fails before anything is
     * queued. callback may be null, and the handlers then report nothing.
     */
    public final void setOverrideSchedule(Context context, String numberId, String statusId, int startYear, int startMonth, int startDay, int startHour, int startMinute, int endYear, int endMonth, int endDay, int endHour, int endMinute, NumberOverrideCallback callback) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(numberId, "numberId");
        Intrinsics.checkParameterIsNotNull(statusId, "statusId");
        SessionManager requestQueue = SessionManager.getInstance(context);
        ExtensionRequest.ApiEndpoint action = ExtensionRequest.ApiEndpoint.OverrideSchedule;
        Object companion = ExtensionRequest.companion;
        Intrinsics.checkExpressionValueIsNotNull(requestQueue, "frsipRequestQueue");
        ExtensionRequest request = new ExtensionRequest(requestQueue, action, MapsKt.mapOf(TuplesKt.to("number_id", numberId), TuplesKt.to("number_status_id", statusId), TuplesKt.to("override_duration", "1"), TuplesKt.to("override_duration_start_date", this.formatDate(startYear, startMonth, startDay)), TuplesKt.to("override_duration_start_time", this.formatTime(startHour, startMinute)), TuplesKt.to("override_duration_end_date", this.formatDate(endYear, endMonth, endDay)), TuplesKt.to("override_duration_end_time", this.formatTime(endHour, endMinute))), (Map)null, (Response.Listener)(new NumberOverrideSuccessHandler(callback, action, action)), (Response.ErrorListener)(new NumberOverrideErrorHandler(callback, context, requestQueue, action, context, requestQueue, action)));
        requestQueue.addRequest((Request)request);
    }

    /**
     * The year is written unpadded, while month and day go through padTwoDigits, and the three are
     * joined with hyphens in year-month-day order.
     */
    private final String formatDate(int year, int month, int day) {
        return String.valueOf(year) + "-" + AppUtils.padTwoDigits(month) + "-" + AppUtils.padTwoDigits(day);
    }

    /**
     * The seconds part is always ":00", so the minute is the finest time that can be requested.
     */
    private final String formatTime(int hour, int minute) {
        return AppUtils.padTwoDigits(hour) + ":" + AppUtils.padTwoDigits(minute) + ":00";
    }

    /**
     * forbidden is true only when the error handler saw HTTP 403; a reply whose success flag is
     * false reports false.
     */
    public interface NumberOverrideCallback {
        void onSuccess();
        void onFailure(boolean forbidden, String message);
    }
}
