/*
 * Converts a schedule reply into a list of sessions plus a mode and passes both to the listener. A
 * call-forward reply is checked first, then simple mode, and otherwise the full timeline is
 * parsed. The mode lives in ScheduleTimeline's static field: the first two branches set it here,
 * while readTimeline sets it during parsing, and it is read back only after parsing is done.
 */
package unnamed;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

import org.json.JSONObject;

public final class ScheduleResponseCallback extends ExtensionRequest.JsonResponseListener {

    final ScheduleTimeline.ScheduleListener listener;

    final ExtensionRequest.ApiEndpoint endpoint;

    ScheduleResponseCallback(ScheduleTimeline.ScheduleListener listener, ExtensionRequest.ApiEndpoint apiEndpoint, ExtensionRequest.ApiEndpoint endpoint1) {
        super(endpoint1);
        this.listener = listener;
        this.endpoint = apiEndpoint;
    }

    @Override
    public void onResponse(JSONObject response) {
        try {
            Intrinsics.checkParameterIsNotNull(response, "response");
            super.onResponse(response);
            ArrayList sessionList;
            // has() guards against a missing key, but a present non-boolean value still throws; if
            // both flags are true, call forward wins.
            if (response.has("call_forward") && response.getBoolean("call_forward")) {
                ScheduleTimeline.setCurrentMode(ScheduleTimeline.INSTANCE, ScheduleTimeline.getCallForwardMode(ScheduleTimeline.INSTANCE));
                sessionList = CollectionsKt.arrayListOf(ScheduleTimeline.readCallForward(ScheduleTimeline.INSTANCE, response));
            } else if (response.has("simplemode") && response.getBoolean("simplemode")) {
                ScheduleTimeline.setCurrentMode(ScheduleTimeline.INSTANCE, ScheduleTimeline.getSimpleMode(ScheduleTimeline.INSTANCE));
                sessionList = CollectionsKt.arrayListOf(ScheduleTimeline.readSimpleTimeline(ScheduleTimeline.INSTANCE, response.getJSONArray("timeline")));
            } else {
                // On this path parseTimeline itself sets the mode to override or normal.
                sessionList = ScheduleTimeline.readTimeline(ScheduleTimeline.INSTANCE, response);
            }

            ScheduleTimeline.ScheduleListener listener = this.listener;
            if (listener != null) {
                listener.onTimelineLoaded(sessionList, ScheduleTimeline.getCurrentMode(ScheduleTimeline.INSTANCE));
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows checked exceptions such as JSONException without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
