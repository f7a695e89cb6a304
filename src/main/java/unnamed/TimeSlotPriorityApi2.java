/*
 * Sends the order of time slots to the server as a "setTimeSlotPriority" request. The body is a
 * run of XML-like timeSlot elements, one per slot in list order. On success the reply is only
 * logged before onSuccess runs.
 */
package unnamed;

import android.content.Context;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeSlotPriorityApi2 extends SettingsApi {

    private static final String logTag = "ala";

    public interface PriorityCallback extends ErrorCallback {

        void onSuccess();

    }

    public static void setTimeSlotPriorities(Context ctx, List<TimeSlot> ts,
                                             final PriorityCallback callback) {
        try {

            ServerClient client = createApiClient(ctx);
            String inputXml = buildPriorityXml(ts);
            client.requestJson("setTimeSlotPriority", inputXml, new ServerClient.JsonCallback() {
                @Override
                public void onJsonResult(JSONObject json) {
                    Logger2.log(json.toString());
                    callback.onSuccess();
                }

                @Override
                public void onError(String errorMessage) {
                    callback.onError(errorMessage);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            callback.onError(e.getMessage());
        }
    }

    /**
     * Concatenates one element per slot with its key and sort order, so slot key "5" with sort
     * order 2 gives "<timeSlot><id>5</id><priority>2</priority></timeSlot>". An empty list gives
     * an empty string.
     */
    private static String buildPriorityXml(List<TimeSlot> timeSlots) throws JSONException {
        String xml = "";
        for (TimeSlot t : timeSlots) {
            xml += "<timeSlot>";
            xml += "<id>" + t.getKey() + "</id>";
            xml += "<priority>" + t.getSortOrder() + "</priority>";
            xml += "</timeSlot>";
        }
        return xml;
    }

}
