/*
 * Reads the JSON reply to a RemoveCallForward request. After the base JsonResponseListener sees
 * it, a true "success" leads to onSuccess. A false one leads to onFailure(false, "success !=
 * true"), and a null callback gets neither.
 */
package unnamed;

import org.json.JSONObject;
import kotlin.jvm.internal.Intrinsics;

public final class RemoveOverrideSuccessHandler extends ExtensionRequest.JsonResponseListener {
    final ExtensionRequest.ApiEndpoint action;
    final RemoveOverrideApi.RemoveOverrideCallback callback;

    RemoveOverrideSuccessHandler(RemoveOverrideApi.RemoveOverrideCallback callback, ExtensionRequest.ApiEndpoint action, ExtensionRequest.ApiEndpoint baseAction) {
        super(baseAction);
        this.callback = callback;
        this.action = action;
    }

    @Override
    public void onResponse(JSONObject response) {
        try {
            // A null response throws here, so the base listener is never reached.
            Intrinsics.checkParameterIsNotNull(response, "response");
            super.onResponse(response);
            // A missing or non-boolean "success" makes getBoolean throw JSONException. That
            // exception leaves through sneakyThrow unchanged, and the callback hears nothing.
            if (response.getBoolean("success")) {
                RemoveOverrideApi.RemoveOverrideCallback successCallback = this.callback;
                if (successCallback != null) {
                    successCallback.onSuccess();
                }
            } else {
                RemoveOverrideApi.RemoveOverrideCallback failureCallback = this.callback;
                if (failureCallback != null) {
                    // forbidden is false because the server did reply; only the error handler can
                    // set it.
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
