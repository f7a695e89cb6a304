package unnamed;

import android.content.Context;

/**
 * Singleton entry point that queues removal of an overridden schedule identified by whatIsThisId.
 */
public final class RemoveScheduleApi {

    public static final RemoveScheduleApi INSTANCE;

    private RemoveScheduleApi() {
    }

    static
    {
        RemoveScheduleApi instance = new RemoveScheduleApi();
        INSTANCE = instance;
    }

    public final void removeOverriddenSchedule(Context context, String whatIsThisId, RemoveScheduleCallback callback) {
        cbj.b(context, "context");
        cbj.b(whatIsThisId, "whatIsThisId");
        SessionManager requestQueue = SessionManager.getInstance(context);
        ExtensionRequest.Action action = ExtensionRequest.Action.RemoveOverriddenSchedule;
        Object companion = ExtensionRequest.companion;
        cbj.a(requestQueue, "frsipRequestQueue");
        // As in the other remove call, the id map fills the fourth constructor argument and the
        // third is null.
        ExtensionRequest request = new ExtensionRequest(requestQueue,action,  null, cag.a(bze.a("whatIsThisId", whatIsThisId)), (ql.b)(new RemoveScheduleSuccessHandler(callback, action, action)), (ql.a)(new RemoveScheduleErrorHandler(callback, context, requestQueue, action, context, requestQueue, action)));
        requestQueue.addRequest((qj)request);
    }

    public interface RemoveScheduleCallback {
        void onSuccess();

        void onFailure(boolean forbidden, String message);
    }
}
