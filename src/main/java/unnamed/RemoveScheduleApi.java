/*
 * Asks the RemoveOverriddenSchedule endpoint to drop an overridden schedule identified by
 * whatIsThisId. RemoveScheduleSuccessHandler reports a parsed reply and RemoveScheduleErrorHandler
 * reports a failed request, both to the same RemoveScheduleCallback. The class holds no state and
 * is used through INSTANCE.
 */
package unnamed;

import android.content.Context;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.MapsKt;
import kotlin.TuplesKt;
import com.android.volley.Request;
import com.android.volley.Response;

public final class RemoveScheduleApi {

    public static final RemoveScheduleApi INSTANCE;

    private RemoveScheduleApi() {
    }

    static
    {
        RemoveScheduleApi instance = new RemoveScheduleApi();
        INSTANCE = instance;
    }

    /**
     * whatIsThisId is sent under the key "whatIsThisId" as the only parameter. A null context or
     * id fails before queuing, and a null callback leaves the outcome unreported.
     */
    public final void removeOverriddenSchedule(Context context, String whatIsThisId, RemoveScheduleCallback callback) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(whatIsThisId, "whatIsThisId");
        SessionManager requestQueue = SessionManager.getInstance(context);
        ExtensionRequest.ApiEndpoint action = ExtensionRequest.ApiEndpoint.RemoveOverriddenSchedule;
        Object companion = ExtensionRequest.companion;
        Intrinsics.checkExpressionValueIsNotNull(requestQueue, "frsipRequestQueue");
        // As in RemoveOverrideApi, the map goes in the fourth constructor slot with the third
        // null, unlike the schedule-override and mode requests.
        ExtensionRequest request = new ExtensionRequest(requestQueue,action,  null, MapsKt.mapOf(TuplesKt.to("whatIsThisId", whatIsThisId)), (Response.Listener)(new RemoveScheduleSuccessHandler(callback, action, action)), (Response.ErrorListener)(new RemoveScheduleErrorHandler(callback, context, requestQueue, action, context, requestQueue, action)));
        requestQueue.addRequest((Request)request);
    }

    /**
     * forbidden is true only when the error handler saw HTTP 403.
     */
    public interface RemoveScheduleCallback {
        void onSuccess();

        void onFailure(boolean forbidden, String message);
    }
}
