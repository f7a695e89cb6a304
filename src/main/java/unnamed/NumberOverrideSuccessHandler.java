/*
 * Interprets the JSON reply to an OverrideSchedule request. The base JsonResponseListener sees the
 * reply first. The boolean "success" field then decides between onSuccess and onFailure(false,
 * "success != true") on the stored callback, and a null callback skips both.
 */
package unnamed;

import org.json.JSONObject;
import kotlin.jvm.internal.Intrinsics;

public final class NumberOverrideSuccessHandler extends ExtensionRequest.JsonResponseListener {
    final ExtensionRequest.ApiEndpoint action;
    final NumberOverrideApi.NumberOverrideCallback callback;

    NumberOverrideSuccessHandler(NumberOverrideApi.NumberOverrideCallback callback, ExtensionRequest.ApiEndpoint action, ExtensionRequest.ApiEndpoint baseAction) {
        super(baseAction);
        this.callback = callback;
        this.action = action;
    }

    @Override
    public void onResponse(JSONObject response) {
        try {
            // A null response fails here, before the base listener sees it.
            Intrinsics.checkParameterIsNotNull(response, "response");
            super.onResponse(response);
            // If "success" is missing or not a boolean, getBoolean throws JSONException.
            // sneakyThrow rethrows it unchanged, so the callback is not told.
            if (response.getBoolean("success")) {
                NumberOverrideApi.NumberOverrideCallback successCallback = this.callback;
                if (successCallback != null) {
                    successCallback.onSuccess();
                }
            } else {
                NumberOverrideApi.NumberOverrideCallback failureCallback = this.callback;
                if (failureCallback != null) {
                    // forbidden is false because a reply body did arrive; only the error path can
                    // report a 403.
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
