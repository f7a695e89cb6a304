/*
 * Sends override changes to the server, each through the same "setOverride" request with a
 * different payload. The payload is a scheduled override with a validity window, a call forward to
 * a number, a cancel of one override by id, or an empty body that clears. The methods that build a
 * payload do so before creating any request, so a build failure reaches the caller's onError
 * without contacting the server. On success the reply is only logged, and onSuccess carries no
 * data.
 */
package unnamed;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class OverrideApi extends SettingsApi {

    private static final String logTag = "akz";

    public interface OverrideCallback extends ErrorCallback {

        void onSuccess();

    }

    /**
     * The payload carries the override id, expire_option 0, and the window as "valid_from" and
     * "valid_to". The values are neither checked nor adjusted, so the month goes into the text
     * exactly as given.
     */
    public static void setScheduledOverride(Context ctx, String id, int fromYear, int fromMonth, int
            fromDate, int fromHour, int fromMin, int toYear, int toMonth, int toDate, int toHour, int
                                                    toMin, final OverrideCallback callback) {
        try {
            JSONObject input = buildScheduleJson(id, fromYear, fromMonth, fromDate, fromHour,
                    fromMin, toYear, toMonth, toDate, toHour, toMin);

            ServerClient client = createApiClient(ctx);
            client.requestJsonObject("setOverride", input, new ServerClient.JsonCallback() {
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
     * Sends an empty JSON object with no "schedule" wrapper, unlike the other override calls.
     */
    public static void clearOverride(Context ctx, final OverrideCallback callback) {
        ServerClient client = createApiClient(ctx);
        JSONObject input = new JSONObject();
        client.requestJsonObject("setOverride", input, new ServerClient.JsonCallback() {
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
    }

    /**
     * The payload holds expire_option 2 and the number under "call_forward", sent exactly as
     * given.
     */
    public static void setCallForwardOverride(Context ctx, String number,
                                       final OverrideCallback callback) {
        try {
            ServerClient client = createApiClient(ctx);
            JSONObject input = buildCallForwardJson(number);

            client.requestJsonObject("setOverride", input, new ServerClient.JsonCallback() {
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
     * The payload holds expire_option -1 and the id of the override to cancel.
     */
    public static void cancelOverride(Context ctx, String id, final OverrideCallback callback) {
        try {
            ServerClient client = createApiClient(ctx);
            JSONObject input = buildCancelJson(id);
            client.requestJsonObject("setOverride", input, new ServerClient.JsonCallback() {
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

    private static JSONObject buildScheduleJson(String id, int fromYear, int fromMonth, int fromDate, int fromHour, int fromMin, int toYear, int toMonth, int
            toDate, int toHour, int toMin) throws JSONException {
        JSONObject schedule = new JSONObject();
        schedule.put("id", id);
        schedule.put("expire_option", 0);
        schedule.put("valid_from", formatDateTime(fromYear, fromMonth, fromDate, fromHour, fromMin));
        schedule.put("valid_to", formatDateTime(toYear, toMonth, toDate, toHour, toMin));
        // Every payload built here nests its fields under a single "schedule" key.
        return new JSONObject().put("schedule", schedule);
    }

    private static JSONObject buildCallForwardJson(String number) throws JSONException {
        JSONObject schedule = new JSONObject();
        schedule.put("expire_option", 2); // call forwarding
        schedule.put("call_forward", number);
        return new JSONObject().put("schedule", schedule);
    }

    private static JSONObject buildCancelJson(String id) throws JSONException {
        JSONObject schedule = new JSONObject();
        schedule.put("expire_option", -1); // reset override
        schedule.put("id", id);
        return new JSONObject().put("schedule", schedule);
    }

    /**
     * Builds "year-month-date HH:mm:00". Year, month and date are plain integers with no padding,
     * so month 3 and date 7 appear as "3" and "7". Hour and minute go through
     * AppUtils.padTwoDigits, and seconds are always ":00".
     */
    private static String formatDateTime(int year, int month, int date, int hour, int min) {
        return year + "-" + month + "-" + date + " " + AppUtils.padTwoDigits(hour) + ":" + AppUtils
                .padTwoDigits(min) + ":00";
    }

}
