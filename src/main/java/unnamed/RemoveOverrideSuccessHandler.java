package unnamed;

import org.json.JSONObject;

/**
 * Maps a JSON response onto the remove-forward callback. When the callback is null, the result is
 * ignored.
 */
public final class RemoveOverrideSuccessHandler extends ExtensionRequest.ResponseLogger {
    final ExtensionRequest.Action action;
    final RemoveOverrideApi.RemoveOverrideCallback callback;

    RemoveOverrideSuccessHandler(RemoveOverrideApi.RemoveOverrideCallback callback, ExtensionRequest.Action action, ExtensionRequest.Action baseAction) {
        this.callback = callback;
        this.action = action;
        super(baseAction);
    }

    /**
     * The base handler sees the response before the flag check. If "success" is missing or not
     * boolean, getBoolean throws and the exception propagates unchecked without reaching the
     * callback.
     */
    @Override
    public void a(JSONObject response) {
        try {
            cbj.b(response, "response");
            super.a(response);
            if (response.getBoolean("success")) {
                RemoveOverrideApi.RemoveOverrideCallback successCallback = this.callback;
                if (successCallback != null) {
                    successCallback.onSuccess();
                }
            } else {
                RemoveOverrideApi.RemoveOverrideCallback failureCallback = this.callback;
                if (failureCallback != null) {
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
