package unnamed;

import android.content.Context;

/**
 * Singleton entry point that queues a request to remove a call forward by its override id.
 */
public final class RemoveOverrideApi {

    public static final RemoveOverrideApi INSTANCE;

    private RemoveOverrideApi() {
    }

    static
    {
        RemoveOverrideApi instance = new RemoveOverrideApi();
        INSTANCE = instance;
    }

    public final void removeCallForward(Context context, String overrideId, RemoveOverrideCallback callback) {
        cbj.b(context, "context");
        cbj.b(overrideId, "overrideId");
        SessionManager requestQueue = SessionManager.getInstance(context);
        ExtensionRequest.Action action = ExtensionRequest.Action.RemoveCallForward;
        Object companion = ExtensionRequest.companion;
        cbj.a(requestQueue, "frsipRequestQueue");
        // Here the id map is the fourth constructor argument and the third is null. The set calls
        // use the opposite slots.
        ExtensionRequest request = new ExtensionRequest(requestQueue, action,  null, cag.a(bze.a("overrideId", overrideId)), (ql.b)(new RemoveOverrideSuccessHandler(callback, action, action)), (ql.a)(new RemoveOverrideErrorHandler(callback, context, requestQueue, action, context, requestQueue, action)));
        requestQueue.addRequest((qj)request);
    }

    public interface RemoveOverrideCallback {
        void onSuccess();

        void onFailure(boolean forbidden, String message);
    }
}
