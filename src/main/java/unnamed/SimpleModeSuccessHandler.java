package unnamed;

import org.json.JSONObject;

/**
 * Maps a JSON response onto the mode callback. A null callback leaves the result unreported.
 */
public final class SimpleModeSuccessHandler extends ExtensionRequest.ResponseLogger {
    final ExtensionRequest.Action action;
    final SimpleModeApi.SimpleModeCallback callback;

    SimpleModeSuccessHandler(SimpleModeApi.SimpleModeCallback callback, ExtensionRequest.Action action, ExtensionRequest.Action baseAction) {
        this.callback = callback;
        this.action = action;
        super(baseAction);
    }

    /**
     * The base handler sees each response before "success" is read. getBoolean throws on a missing
     * or non-boolean flag, and that propagates unchecked without calling back.
     */
    @Override
    public void a(JSONObject response) {
        try {
            cbj.b(response, "response");
            super.a(response);
            if (response.getBoolean("success")) {
                SimpleModeApi.SimpleModeCallback successCallback = this.callback;
                if (successCallback != null) {
                    successCallback.onSuccess();
                }
            } else {
                SimpleModeApi.SimpleModeCallback failureCallback = this.callback;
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
