/*
 * Reads the JSON reply to a SetTimeSlotPriority request. After the base JsonResponseListener sees
 * it, the boolean "success" selects onSuccess or onFailure(false, "success != true"), and a null
 * callback gets neither.
 */
package unnamed;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class TimeSlotPriritySuccessHandler extends ExtensionRequest.JsonResponseListener {
    final ExtensionRequest.ApiEndpoint action;
    final TimeSlotPriorityApi.TimeSlotPriorityCallback callback;

    TimeSlotPriritySuccessHandler(TimeSlotPriorityApi.TimeSlotPriorityCallback callback, ExtensionRequest.ApiEndpoint action, ExtensionRequest.ApiEndpoint baseAction) {
        super(baseAction);
        this.callback = callback;
        this.action = action;
    }

    @Override
    public void onResponse(JSONObject response) {
        try {
            // A null response throws here, so the base listener never sees it.
            Intrinsics.checkParameterIsNotNull(response, "response");
            super.onResponse(response);
            // A missing or non-boolean "success" makes getBoolean throw JSONException. It is
            // rethrown unchanged through sneakyThrow, and the callback is not called.
            if (response.getBoolean("success")) {
                TimeSlotPriorityApi.TimeSlotPriorityCallback successCallback = this.callback;
                if (successCallback != null) {
                    successCallback.onSuccess();
                }
            } else {
                TimeSlotPriorityApi.TimeSlotPriorityCallback failureCallback = this.callback;
                if (failureCallback != null) {
                    // forbidden is false because a reply body arrived; only the error handler can
                    // report 403.
                    failureCallback.onFailure(false, "success != true");
                }
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows checked exceptions such as JSONException without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
