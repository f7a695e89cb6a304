/*
 * Reads the JSON reply to a RemoveOverriddenSchedule request. After the base JsonResponseListener
 * sees it, the boolean "success" selects onSuccess or onFailure(false, "success != true") on the
 * stored callback, if there is one.
 */
package unnamed;

import org.json.JSONObject;
import kotlin.jvm.internal.Intrinsics;

public final class RemoveScheduleSuccessHandler extends ExtensionRequest.JsonResponseListener {
    final ExtensionRequest.ApiEndpoint action;
    final RemoveScheduleApi.RemoveScheduleCallback callback;

    RemoveScheduleSuccessHandler(RemoveScheduleApi.RemoveScheduleCallback callback, ExtensionRequest.ApiEndpoint action, ExtensionRequest.ApiEndpoint baseAction) {
        super(baseAction);
        this.callback = callback;
        this.action = action;
    }

    @Override
    public void onResponse(JSONObject response) {
        try {
            // A null response throws before the base listener runs.
            Intrinsics.checkParameterIsNotNull(response, "response");
            super.onResponse(response);
            // If "success" is missing or not a boolean, getBoolean throws JSONException.
            // sneakyThrow rethrows it as is, and the callback is not called.
            if (response.getBoolean("success")) {
                RemoveScheduleApi.RemoveScheduleCallback successCallback = this.callback;
                if (successCallback != null) {
                    successCallback.onSuccess();
                }
            } else {
                RemoveScheduleApi.RemoveScheduleCallback failureCallback = this.callback;
                if (failureCallback != null) {
                    // forbidden is false because a reply arrived; only the error handler reports
                    // 403.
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
