/*
 * Switches between simple and advanced mode through the SetSimpleMode endpoint. Both public
 * methods go through requestMode, which picks the parameter map from the advanced flag and queues
 * one request. SimpleModeSuccessHandler and SimpleModeErrorHandler report the result to a
 * SimpleModeCallback. The class keeps no state and is used through INSTANCE.
 */
package unnamed;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

import android.content.Context;

public final class SimpleModeApi {

    public static final SimpleModeApi INSTANCE;

    private SimpleModeApi() {
    }

    static
    {
        SimpleModeApi instance = new SimpleModeApi();
        INSTANCE = instance;
    }

    /**
     * Simple mode needs a status, which is sent as number_status_id. A null context or statusId
     * fails before any request is built.
     */
    public final void setSimpleMode(Context context, String statusId, SimpleModeCallback callback) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(statusId, "statusId");
        this.requestMode(context, false, statusId, callback);
    }

    /**
     * The empty status passed on is never sent, because the advanced branch sends only the mode.
     */
    public final void setAdvancedMode(Context context, SimpleModeCallback callback) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        this.requestMode(context, true, "", callback);
    }

    private final void requestMode(Context context, boolean advanced, String statusId, SimpleModeCallback callback) {
        SessionManager requestQueue = SessionManager.getInstance(context);
        ExtensionRequest.ApiEndpoint action = ExtensionRequest.ApiEndpoint.SetSimpleMode;
        Object companion = ExtensionRequest.companion;
        Intrinsics.checkExpressionValueIsNotNull(requestQueue, "frsipRequestQueue");
        // advanced true sends {mode=advanced}, and false sends {mode=simple,
        // number_status_id=statusId}. The map fills the third constructor slot and the fourth is
        // null.
        ExtensionRequest request = new ExtensionRequest(requestQueue, action, advanced ? MapsKt.mapOf(TuplesKt.to("mode", "advanced")) : MapsKt.mapOf(TuplesKt.to("mode", "simple"), TuplesKt.to("number_status_id", statusId)),  null, new SimpleModeSuccessHandler(callback, action, action), new SimpleModeErrorHandler(callback, context, requestQueue, action, context, requestQueue, action));
        requestQueue.addRequest(request);
    }

    /**
     * forbidden is true only for an HTTP 403 seen by the error handler.
     */
    public interface SimpleModeCallback {
        void onSuccess();

        void onFailure(boolean forbidden, String message);
    }
}
