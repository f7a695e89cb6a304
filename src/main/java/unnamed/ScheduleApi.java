/*
 * Fetches the user's schedule as XML through the getMySchedule text request, converts it to JSON,
 * and turns response.data.schedule into a list of Session objects plus an expire option. Each
 * entry under item becomes a session with start and end in milliseconds from hoursMinutesToMillis;
 * an override, if present, is appended as one more session whose form depends on its
 * expire_option. Missing data and JSON errors reach the listener's onError, so onSchedule only
 * receives a finished parse.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public class ScheduleApi extends SettingsApi {

    public interface ScheduleListener extends ErrorCallback{
        /**
         * expireOption is the override's expire_option, or 99 when the schedule has no override.
         */
        void onSchedule(List<Session> schedule, int expireOption);
    }

    private static final String tag = "akx";

    // Get my schedule

    public static void getMySchedule(Context context, final ScheduleListener listener) {
        ServerClient apiClient = createApiClient(context);
        // The request goes out with an empty body and the reply is handled as raw XML text.
        apiClient.requestText("getMySchedule", "",
                new ServerClient.TextCallback() {
                    @Override
                    public void onTextResult(String xml) {
                        JSONObject data = null;
                        try {
                            //XML2JSON
                            if (xml.contains("<call_forward>")) {
                                // Prefixing the call-forward value with c makes XML.toJSONObject
                                // keep it as text rather than convert a numeric value;
                                // parseOverride strips that first character again with
                                // substring(1).
                                xml = xml.replace("<call_forward>", "<call_forward>c");
                            }
                            JSONObject json = XML.toJSONObject(xml);
                            // A missing response or data element leaves data null, which is
                            // reported below as No data in response.
                            if (json.has("response") && json.getJSONObject("response").has("data")) {
                                data = json.getJSONObject("response").getJSONObject("data");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // This is the callback's own onError, which forwards to the listener;
                            // the return stops any further parsing.
                            onError(e.getMessage());
                            return;
                        }
                        if (data == null) {
                            onError("No data in response");
                            return;
                        }
                        Logger2.log("success = " + data.toString());
                        try {
                            JSONObject scheduleJson = data.getJSONObject("schedule");
                            // A missing schedule key or malformed field throws JSONException and
                            // reaches the listener as onError.
                            listener.onSchedule(parseItems(scheduleJson), parseExpireOption(scheduleJson));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            listener.onError(e.getMessage());
                        }

                    }

                    @Override
                    public void onError(String error) {
                        listener.onError(error);
                    }
                });
    }

    // Handle

    private static int parseExpireOption(JSONObject scheduleJson) throws JSONException {
        if (!scheduleJson.has("override")) {
            return 99;
        }
        return scheduleJson.getJSONObject("override").getInt("expire_option");
    }

    /**
     * Item entries are added first and the override last, so a kept override session is the final
     * element of the list.
     */
    private static List<Session> parseItems(JSONObject scheduleJson) throws JSONException {
        List<Session> list = new ArrayList<>();
        // get throws when item is absent; an empty item element converts to an empty string, which
        // the check below treats as no entries.
        Object itemObject = scheduleJson.get("item");
        if (!itemObject.toString().isEmpty()) {
            // A single item comes as an object, several as an array
            if (itemObject instanceof JSONArray) {
                JSONArray arr = (JSONArray) itemObject;
                for (int i = 0; i < arr.length(); i++) {
                    list.add(parseItem(arr.getJSONObject(i)));
                }
            } else {
                list.add(parseItem((JSONObject) itemObject));
            }
        }

        if (scheduleJson.has("override")) {
            JSONObject jsonObjectOverride = scheduleJson.getJSONObject("override");
            int expireOption = jsonObjectOverride.getInt("expire_option");
            String overrideString = jsonObjectOverride.getString("valid_from");
            // Only the date part of valid_from is used: the text before the first space is split
            // on dashes into year, month and day.
            String[] vFD = overrideString.split(" ")[0].split("-");
            int year = Integer.parseInt(vFD[0]);
            int month = Integer.parseInt(vFD[1]);
            int day = Integer.parseInt(vFD[2]);

            // An override with expire_option 0 is left out when isBeforeDateTime holds for its
            // valid_from date against today's year, month and day; other options are always added.
            if (expireOption == 0 && AppUtils.isBeforeDateTime(year, month, day, AppUtils.getYear(), AppUtils.getMonth(), AppUtils.getDayOfMonth())) {
                // This override is not added.
            } else {
                list.add(parseOverride(jsonObjectOverride, expireOption));
            }
        }
        return list;
    }

    private static Session parseItem(JSONObject item) throws JSONException {
        // timeSlotId is read as an int and turned into a string for TimeSlot.
        TimeSlot timeSlot = new TimeSlot("" + item.getInt("timeSlotId"));
        int priority = item.getInt("priority");
        Program program = new Program(item.getString("statusId"), item.getString("status"), "");
        String time = item.getString("time");

        // time has the form HH:MM-HH:MM; e.g. 08:30-17:15 gives sH 8, sM 30, eH 17, eM 15.
        int sH = Integer.parseInt(time.split("-")[0].split(":")[0]);
        int sM = Integer.parseInt(time.split("-")[0].split(":")[1]);
        int eH = Integer.parseInt(time.split("-")[1].split(":")[0]);
        int eM = Integer.parseInt(time.split("-")[1].split(":")[1]);

        long s = AppUtils.hoursMinutesToMillis(sH, sM);
        long e = AppUtils.hoursMinutesToMillis(eH, eM);
        // For example 22:00-02:00 keeps its 22:00 start and ends at 23:59.
        if (e < s) {
            // An item that ends before it starts ends at 23:59 instead.
            e = AppUtils.hoursMinutesToMillis(23, 59);
        }
        return new Session(
                priority,
                program,
                timeSlot,
                s,
                e
        );
    }

    /**
     * expire_option chooses the session form: 0 gives a timed session, 2 a call forward, and every
     * other value a session built from the program alone.
     */
    private static Session parseOverride(JSONObject override, int expireOption) throws JSONException {
        Program program = new Program(override.getString("number_status_id"), override.getString("status"), "");
        long s, e;
        switch (expireOption) {
            case 0:
                TimeSlot timeSlot = new TimeSlot("OVERRIDE_ID", "** Override **");
                String start = override.getString("valid_from");
                // The start uses only the hour and minute after the space in valid_from.
                s = AppUtils.hoursMinutesToMillis(
                        Integer.parseInt(start.split(" ")[1].split(":")[0]),
                        Integer.parseInt(start.split(" ")[1].split(":")[1])
                );
                String end = override.getString("valid_to");
                // eH, eM and eS hold the three dash-separated numbers of valid_to's date part and
                // feed only the comparison below.
                int eH = Integer.parseInt(end.split(" ")[0].split("-")[0]);
                int eM = Integer.parseInt(end.split(" ")[0].split("-")[1]);
                int eS = Integer.parseInt(end.split(" ")[0].split("-")[2]);

                int h = Integer.parseInt(end.split(" ")[1].split(":")[0]);
                int m = Integer.parseInt(end.split(" ")[1].split(":")[1]);

                // When isBeforeDateTime holds for that date against today, the end becomes 23:59
                // instead of valid_to's time.
                if (AppUtils.isBeforeDateTime(eH, eM, eS, AppUtils.getYear(), AppUtils.getMonth(), AppUtils.getDayOfMonth())) {
                    h = 23;
                    m = 59;
                }
                e = AppUtils.hoursMinutesToMillis(h, m);
                // Priority -1 and the fixed OVERRIDE_ID slot set this session apart from regular
                // items.
                return new Session(
                        -1,
                        program,
                        timeSlot,
                        s,
                        e
                );
            case 2:
                // substring(1) drops the c added before XML conversion, e.g. c0123 becomes 0123.
                String callForward = override.getString("call_forward").substring(1, override.getString("call_forward").length());
                return new Session(callForward);
            case -1:
                return new Session(program);
            default:
                return new Session(program);
        }
    }

}
