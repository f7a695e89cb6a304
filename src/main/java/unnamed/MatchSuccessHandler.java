/*
 * Handles the reply to a match request. After the base handling, a true "success" flag calls
 * onMatched and a false one calls onMatchError with a fixed message and no authorization flag.
 */
package unnamed;

import org.json.JSONObject;
import kotlin.jvm.internal.Intrinsics;

public final class MatchSuccessHandler extends ExtensionRequest.JsonResponseListener {
    final TimeSlotStatusMatcher.MatchListener listener;
    final ExtensionRequest.ApiEndpoint endpoint;

    MatchSuccessHandler(TimeSlotStatusMatcher.MatchListener listener, ExtensionRequest.ApiEndpoint endpoint, ExtensionRequest.ApiEndpoint endpoint2) {
        super(endpoint2);
        this.listener = listener;
        this.endpoint = endpoint;
    }

    @Override
    public void onResponse(JSONObject response) {
        try {
            Intrinsics.checkNotNullParameter(response, "response");
            super.onResponse(response);
            // getBoolean throws JSONException when "success" is missing or cannot be read as a
            // boolean. That exception is rethrown by the catch below, so the listener hears
            // nothing.
            if (response.getBoolean("success")) {
                TimeSlotStatusMatcher.MatchListener matchListener = listener;
                if (matchListener != null) {
                    matchListener.onMatched();
                }
            } else {
                TimeSlotStatusMatcher.MatchListener matchListener = listener;
                if (matchListener != null) {
                    matchListener.onMatchError(false, "success != true");
                }
            }
        } catch (Throwable thrown) {
            // Rethrown unchanged, so the caller of onResponse sees the original exception.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
