/*
 * Handles a successful status-and-time-slot response. After the base handling, it parses
 * "numberStatusList" into sorted programs, then "viewableTimeSlots" into sorted time slots linked
 * to those programs, and hands both maps plus the "userNumber" id to the LoadListener. The program
 * map must be parsed first because the time-slot parser looks up each slot's program in it.
 */
package unnamed;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import kotlin.jvm.internal.Intrinsics;

public final class LoadSuccessHandler extends ExtensionRequest.JsonResponseListener {
    final TimeSlotLoader.LoadListener listener;
    final ExtensionRequest.ApiEndpoint endpoint;

    LoadSuccessHandler(TimeSlotLoader.LoadListener listener, ExtensionRequest.ApiEndpoint endpoint, ExtensionRequest.ApiEndpoint endpoint2) {
        super(endpoint2);
        this.listener = listener;
        this.endpoint = endpoint;
    }

    @Override
    public void onResponse(JSONObject response) {
        try {
            Intrinsics.checkNotNullParameter(response, "response");
            super.onResponse(response);
            TimeSlotLoader tsLoader = TimeSlotLoader.instance;
            JSONArray jsonArray = response.getJSONArray("numberStatusList");
            Intrinsics.checkNotNullExpressionValue(jsonArray, "response.getJSONArray(\"numberStatusList\")");
            // Keyed by each status's "value" field, and built as a LinkedHashMap in
            // NumberStatusComparator order.
            HashMap numberStatusList = tsLoader.parseNumberStatusList(jsonArray);
            TimeSlotLoader tsLoader2 = TimeSlotLoader.instance;
            JSONArray jsonArray2 = response.getJSONArray("viewableTimeSlots");
            Intrinsics.checkNotNullExpressionValue(jsonArray2, "response.getJSONArray(\"viewableTimeSlots\")");
            // A slot whose number_status_id is not a key of numberStatusList gets a null matching
            // program.
            HashMap viewableTimeSlots = tsLoader2.parseTimeSlotList(jsonArray2, numberStatusList);
            TimeSlotLoader.LoadListener loadListener = listener;
            // Without a listener the lists are still parsed, but "userNumber" is not read.
            if (loadListener != null) {
                TimeSlotLoader tsLoader3 = TimeSlotLoader.instance;
                JSONObject jsonObject = response.getJSONObject("userNumber");
                Intrinsics.checkNotNullExpressionValue(jsonObject, "response.getJSONObject(\"userNumber\")");
                // parseId needs an "id" field; if it is missing, JSONException is thrown and
                // reaches the catch below before onLoaded runs.
                loadListener.onLoaded(numberStatusList, viewableTimeSlots, tsLoader3.parseId(jsonObject));
            }
        } catch (JSONException e) {
            // Missing or malformed JSON is reported through onLoadError.
            if (listener != null) {
                // isAuthError is false here, because the failure is in the response body rather
                // than the HTTP status.
                listener.onLoadError(false, e.getMessage());
            }
        } catch (Throwable thrown) {
            // Other parse failures escape onResponse and are not reported through onLoadError.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
