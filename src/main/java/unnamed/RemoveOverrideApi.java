/*
 * Asks the RemoveCallForward endpoint to remove one override, identified by overrideId. The
 * outcome reaches a RemoveOverrideCallback through RemoveOverrideSuccessHandler on a parsed reply,
 * or through RemoveOverrideErrorHandler on a failed request. The class keeps no state and is used
 * through INSTANCE.
 */
package unnamed;

import android.content.Context;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.MapsKt;
import kotlin.TuplesKt;
import com.android.volley.Request;
import com.android.volley.Response;

public final class RemoveOverrideApi {

    public static final RemoveOverrideApi INSTANCE;

    private RemoveOverrideApi() {
    }

    static
    {
        RemoveOverrideApi instance = new RemoveOverrideApi();
        INSTANCE = instance;
    }

    /**
     * A null context or overrideId fails before anything is queued. A null callback is allowed,
     * and then the outcome goes unreported.
     */
    public final void removeCallForward(Context context, String overrideId, RemoveOverrideCallback callback) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(overrideId, "overrideId");
        SessionManager requestQueue = SessionManager.getInstance(context);
        ExtensionRequest.ApiEndpoint action = ExtensionRequest.ApiEndpoint.RemoveCallForward;
        Object companion = ExtensionRequest.companion;
        Intrinsics.checkExpressionValueIsNotNull(requestQueue, "frsipRequestQueue");
        // The parameter map is in the fourth constructor slot with the third left null, the
        // reverse of NumberOverrideApi. Moving it changes which ExtensionRequest argument carries
        // overrideId.
        ExtensionRequest request = new ExtensionRequest(requestQueue, action,  null, MapsKt.mapOf(TuplesKt.to("overrideId", overrideId)), (Response.Listener)(new RemoveOverrideSuccessHandler(callback, action, action)), (Response.ErrorListener)(new RemoveOverrideErrorHandler(callback, context, requestQueue, action, context, requestQueue, action)));
        requestQueue.addRequest((Request)request);
    }

    /**
     * forbidden is true only for an HTTP 403 on the error path.
     */
    public interface RemoveOverrideCallback {
        void onSuccess();

        void onFailure(boolean forbidden, String message);
    }
}
