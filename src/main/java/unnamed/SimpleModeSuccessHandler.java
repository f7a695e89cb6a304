/*
 * Reads the JSON reply to a SetSimpleMode request. After the base JsonResponseListener, a true
 * "success" calls onSuccess and a false one calls onFailure(false, "success != true"); a null
 * callback is skipped.
 */
package unnamed;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class SimpleModeSuccessHandler extends ExtensionRequest.JsonResponseListener {
    final ExtensionRequest.ApiEndpoint action;
    final SimpleModeApi.SimpleModeCallback callback;

    SimpleModeSuccessHandler(SimpleModeApi.SimpleModeCallback callback, ExtensionRequest.ApiEndpoint action, ExtensionRequest.ApiEndpoint baseAction) {
        super(baseAction);
        this.callback = callback;
        this.action = action;
    }

    @Override
    public void onResponse(JSONObject response) {
        try {
            // A null response throws here, before the base listener sees it.
            Intrinsics.checkParameterIsNotNull(response, "response");
            super.onResponse(response);
            // A missing or non-boolean "success" makes getBoolean throw JSONException. It passes
            // out through sneakyThrow unchanged instead of reaching the callback.
            if (response.getBoolean("success")) {
                SimpleModeApi.SimpleModeCallback successCallback = this.callback;
                if (successCallback != null) {
                    successCallback.onSuccess();
                }
            } else {
                SimpleModeApi.SimpleModeCallback failureCallback = this.callback;
                if (failureCallback != null) {
                    // forbidden is false because the server replied; only the error path sets it.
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
