/*
 * Fetches statuses and time slots from the server with one "getMyStatusAndTimeSlot" request and
 * turns the JSON reply into Program and TimeSlot maps keyed by their numeric id as text. The reply
 * handler parses the statuses first. It then parses the optional "matching" list, which looks up
 * those statuses by id. Only then does it parse the time slots, which take their matching program
 * and sort order from the matches. Many fields may hold either a JSON array or a single object, so
 * the parsers accept both shapes. A parse error of any of the caught types ends the load with
 * onError instead of onLoaded.
 */
package unnamed;

import android.content.Context;
import android.util.SparseBooleanArray;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members, and it inherits createApiClient from SettingsApi, so the server
 * address and credentials are whatever was last saved there.
 */
public class MyStatusLoader extends SettingsApi {

    private static final String logTag = "aky";

    /**
     * Receives the two parsed maps through onLoaded on success, or a message through the inherited
     * onError.
     */
    public interface StatusLoadCallback extends ErrorCallback {

        void onLoaded(Map<String, Program> statuses, Map<String, TimeSlot> timeSlots);

    }

    /**
     * The request body is an empty JSON object; results and failures reach the caller only through
     * callback.
     */
    public static void loadMyStatusAndTimeSlot(Context ctx, final StatusLoadCallback callback) {
        ServerClient.JsonCallback jsonCallback = new ServerClient.JsonCallback() {
            @Override
            public void onJsonResult(JSONObject json) {
                Logger2.log("success = " + json.toString());
                try {
                    // Both keys are required, because a missing key makes getJsonArray throw,
                    // which ends in onError.
                    JSONArray statusArr = getJsonArray(json, "myStatus");
                    JSONArray timeSlotArr = getJsonArray(json, "timeSlot");

                    // Statuses must be parsed before the matches, because parseTimeSlotMatches
                    // resolves each match's statusId against this map.
                    Map<String, Program> status = parseStatuses(statusArr);
                    // Without a "matching" key this map stays empty, and every time slot keeps
                    // whatever matching program and sort order its constructor gives it.
                    Map<String, TimeSlotMatch> matching = new HashMap<>();
                    if (json.has("matching")) {
                        matching = TimeSlotMatch.parseTimeSlotMatches(json.get("matching"), status);
                    }
                    Map<String, TimeSlot> timeSlot = parseTimeSlots(timeSlotArr, matching);

                    callback.onLoaded(status, timeSlot);
                } catch (JSONException | ParseException | NumberFormatException
                        | IndexOutOfBoundsException | ClassCastException e) {
                    // The caught types cover several failures: a wrong JSON type or missing key,
                    // an unparseable date, and non-numeric time text. They also cover a split with
                    // too few parts, for example "0800" having no part at index 1 after splitting
                    // on "-", and a non-object value cast to JSONObject.
                    e.printStackTrace();
                    callback.onError(e.getMessage());
                }
            }

            @Override
            public void onError(String errorMessage) {
                // Transport or server failures are passed on to the caller unchanged.
                Logger2.log("failure = " + errorMessage);
                callback.onError(errorMessage);
            }
        };
        ServerClient client = createApiClient(ctx);
        JSONObject input = new JSONObject();
        client.requestJsonObject("getMyStatusAndTimeSlot", input, jsonCallback);
    }

    /**
     * Normalises a field the server may send either as an array or as a single object; an object
     * is wrapped in a one-element array so callers can always loop. A string, a number or any
     * other value throws JSONException, and so does a missing key, since json.get throws.
     */
    private static JSONArray getJsonArray(JSONObject json, String key) throws JSONException {
        Object obj = json.get(key);
        if (obj instanceof JSONArray) {
            return (JSONArray) obj;
        } else if (obj instanceof JSONObject) {
            JSONArray arr = new JSONArray();
            arr.put(obj);
            return arr;
        } else {
            throw new JSONException("Unknown object");
        }
    }

    /**
     * Builds one TimeSlot per array entry and attaches a matching program and sort order when
     * matchMap has an entry under the same id string. The id is read as an int and turned into
     * text, so id 7 becomes key "7", the same form the match map uses, and a repeated id replaces
     * the earlier slot. The caller gets the map returned by AppUtils.sortMapByValue.
     */
    private static Map<String, TimeSlot> parseTimeSlots(JSONArray timeSlotArr, Map<String,
            TimeSlotMatch> matchMap) throws JSONException, ParseException {
        Map<String, TimeSlot> timeSlots = new HashMap<>();
        for (int i = 0; i < timeSlotArr.length(); i += 1) {
            JSONObject json = timeSlotArr.getJSONObject(i);
            String id = ""+json.getInt("id");
            String name = json.getString("name");
            String desc = json.getString("description");
            String owner = json.getString("owner");
            // Any owner_type other than 0 gives a non-public slot.
            boolean public_ = json.getInt("owner_type") == 0; // public = 0

            // The detail may be an array of periods or a single period object; addTimePeriods
            // accepts both.
            Object timeSlotDetail = json.get("detail");
            List<TimePeriod> periods = new ArrayList<>();
            addTimePeriods(timeSlotDetail, periods);

            TimeSlot timeSlot = new TimeSlot(id, name, desc, owner, public_, periods);
            // A slot with no entry in matchMap is stored without a matching program or sort order
            // set here.
            if (matchMap.size() > 0 && matchMap.containsKey(id)) {
                // setup matching program
                TimeSlotMatch match = matchMap.get(id);
                timeSlot.setMatchingProgram(match.getStatus());
                timeSlot.setSortOrder(match.getPriority());
            }

            timeSlots.put(id, timeSlot);
        }
        return AppUtils.sortMapByValue(timeSlots);
    }

    /**
     * Appends to the caller's list rather than returning a new one. Anything that is not a
     * JSONArray is cast to JSONObject, so a string or number here throws ClassCastException, which
     * the load reports through onError.
     */
    private static void addTimePeriods(Object jsonObj,
                                       List<TimePeriod> periods) throws JSONException, ParseException {
        if (jsonObj instanceof JSONArray) {
            JSONArray periodArr = (JSONArray) jsonObj;
            for (int i = 0; i < periodArr.length(); i += 1) {
                periods.add(parseTimePeriod(periodArr.getJSONObject(i)));
            }
        } else {
            periods.add(parseTimePeriod((JSONObject) jsonObj));
        }
    }

    /**
     * Picks the period kind from which key is present, checking daily, weekly, monthly, yearly and
     * once in that order. If an entry has two of these keys, the earlier one in that order wins.
     * Name and description are required on every period.
     */
    private static TimePeriod parseTimePeriod(JSONObject json) throws JSONException,
            ParseException {
        String name = json.getString("name");
        String desc = json.getString("description");

        TimePeriod period;
        if (json.has("daily")) {
            period = parseDailyPeriod(name, desc, json.getJSONObject("daily"));
        } else if (json.has("weekly")) {
            period = parseWeeklyPeriod(name, desc, json.getJSONObject("weekly"));
        } else if (json.has("monthly")) {
            period = parseMonthlyPeriod(name, desc, json.getJSONObject("monthly"));
        } else if (json.has("yearly")) {
            period = parseYearlyPeriod(name, desc, json.getJSONObject("yearly"));
        } else if (json.has("once")) {
            period = parseOncePeriod(name, desc, json.getJSONObject("once"));
        } else {
            throw new JSONException("Invalid time period");
        }
        return period;
    }

    /**
     * Mode 1 selects the fixed-day monthly form; every other mode value falls through to the
     * weekday-by-appearance form.
     */
    private static TimePeriod parseMonthlyPeriod(String name, String desc,
                                                 JSONObject json) throws JSONException {
        int mode = json.getInt("mode");

        TimePeriod period;
        if (mode == 1) {
            // certain day
            period = parseMonthlyDatePeriod(name, desc, json);
        } else {
            // certain days of the month
            period = parseMonthlyWeekdayPeriod(name, desc, json);
        }
        return period;
    }

    /**
     * The "day" text is split on "-": the first number is passed as weekOfMonth and the second as
     * dayOfWeek. A time range such as "08:00-23:30" splits into from 8:00 and to 23:30, and each
     * end is turned into a millisecond value by AppUtils.hoursMinutesToMillis.
     */
    private static TimePeriod parseMonthlyDatePeriod(String name, String desc,
                                                     JSONObject json) throws JSONException {
        String dayStr = json.getString("day");
        String timeStr = json.getString("time"); // e.g.) "00:00-00:05" or "08:00-23:30"

        int weekOfMonth = Integer.parseInt(dayStr.split("-")[0]);
        int dayOfWeek = Integer.parseInt(dayStr.split("-")[1]);

        int fromHour = Integer.parseInt(timeStr.split("-")[0].split(":")[0]);
        int fromMinute  = Integer.parseInt(timeStr.split("-")[0].split(":")[1]);
        int toHour  = Integer.parseInt(timeStr.split("-")[1].split(":")[0]);
        int toMinute  = Integer.parseInt(timeStr.split("-")[1].split(":")[1]);

        long from = AppUtils.hoursMinutesToMillis(fromHour, fromMinute);
        long to = AppUtils.hoursMinutesToMillis(toHour, toMinute);

        return new MonthlyDatePeriod(name, desc, from, to, weekOfMonth, dayOfWeek);
    }

    /**
     * Digits before ":" mark days from 0 to 6, and the number after ":" is passed as weekOfMonth.
     * For "234567:1", days 2 through 6 are set true, 0 and 1 false, and weekOfMonth is 1. The
     * check is a substring test, so digit order and repeats make no difference.
     */
    private static TimePeriod parseMonthlyWeekdayPeriod(String name, String desc,
                                                        JSONObject json) throws JSONException {
        String daysAppearStr = json.getString("daysbyappearence"); // e.g.) 0:0 or 234567:1
        String timeStr = json.getString("time"); // e.g. 08:00-23:30

        String daysStr = daysAppearStr.split(":")[0];
        SparseBooleanArray daysOfWeek = new SparseBooleanArray(7);
        for (int i = 0; i < 7; i += 1) {
            daysOfWeek.put(i, daysStr.contains(""+i));
        }
        int weekOfMonth = Integer.parseInt(daysAppearStr.split(":")[1]);

        int fromHour = Integer.parseInt(timeStr.split("-")[0].split(":")[0]);
        int fromMinute = Integer.parseInt(timeStr.split("-")[0].split(":")[1]);
        int toHour = Integer.parseInt(timeStr.split("-")[1].split(":")[0]);
        int toMinute  = Integer.parseInt(timeStr.split("-")[1].split(":")[1]);

        long from = AppUtils.hoursMinutesToMillis(fromHour, fromMinute);
        long to = AppUtils.hoursMinutesToMillis(toHour, toMinute);

        return new MonthlyAppearancePeriod(name, desc, from, to, daysOfWeek, weekOfMonth);
    }

    /**
     * Month and day ranges pair up by position: for month "3-5" and day "10-20", monthFrom is 3,
     * monthTo is 5, dayFrom is 10 and dayTo is 20. The constructor takes the days before the
     * months.
     */
    private static YearlyPeriod parseYearlyPeriod(String name, String desc,
                                                JSONObject json) throws JSONException {
        String monthStr = json.getString("month"); // e.g.) 1-12
        String dayStr = json.getString("day"); // e.g.) 1-31
        String timeStr = json.getString("time"); // e.g.) 08:00-23:30

        int monthFrom = Integer.parseInt(monthStr.split("-")[0]);
        int dayFrom = Integer.parseInt(dayStr.split("-")[0]);
        int monthTo = Integer.parseInt(monthStr.split("-")[1]);
        int dayTo = Integer.parseInt(dayStr.split("-")[1]);
        int fromHour = Integer.parseInt(timeStr.split("-")[0].split(":")[0]);
        int fromMinute  = Integer.parseInt(timeStr.split("-")[0].split(":")[1]);
        int toHour  = Integer.parseInt(timeStr.split("-")[1].split(":")[0]);
        int toMinute  = Integer.parseInt(timeStr.split("-")[1].split(":")[1]);
        long fromTime = AppUtils.hoursMinutesToMillis(fromHour, fromMinute);
        long toTime = AppUtils.hoursMinutesToMillis(toHour, toMinute);
        return new YearlyPeriod(name, desc, fromTime, toTime, dayFrom, dayTo, monthFrom, monthTo);
    }

    /**
     * Each digit from 0 to 6 found anywhere in "day" sets that day true, so for "023456" day 1 is
     * false and the other six are true. Every index from 0 to 6 is written, so the array always
     * has seven entries.
     */
    private static WeeklyPeriod parseWeeklyPeriod(String name, String desc,
                                                JSONObject json) throws JSONException {
        String dayStr = json.getString("day"); // e.g.) 023456
        String timeStr = json.getString("time"); // e.g.) 08:00-23:30

        SparseBooleanArray daysOfWeek = new SparseBooleanArray(7);
        for (int i = 0; i < 7; i += 1) {
            daysOfWeek.put(i, dayStr.contains(""+i));
        }

        int fromHour = Integer.parseInt(timeStr.split("-")[0].split(":")[0]);
        int fromMin = Integer.parseInt(timeStr.split("-")[0].split(":")[1]);
        int toHour = Integer.parseInt(timeStr.split("-")[1].split(":")[0]);
        int toMinute = Integer.parseInt(timeStr.split("-")[1].split(":")[1]);
        long fromTime = AppUtils.hoursMinutesToMillis(fromHour, fromMin);
        long toTime = AppUtils.hoursMinutesToMillis(toHour, toMinute);

        return new WeeklyPeriod(name, desc, fromTime, toTime, daysOfWeek);
    }

    /**
     * Only the time range is read; "08:00-23:30" yields from 8:00 and to 23:30, each converted by
     * AppUtils.hoursMinutesToMillis.
     */
    private static DailyPeriod parseDailyPeriod(String name, String desc,
                                               JSONObject json) throws JSONException {
        String timeStr = json.getString("time"); // e.g.) 08:00-23:30
        int fromHour = Integer.parseInt(timeStr.split("-")[0].split(":")[0]);
        int fromMin = Integer.parseInt(timeStr.split("-")[0].split(":")[1]);
        int toHour = Integer.parseInt(timeStr.split("-")[1].split(":")[0]);
        int toMinute = Integer.parseInt(timeStr.split("-")[1].split(":")[1]);
        long fromTime = AppUtils.hoursMinutesToMillis(fromHour, fromMin);
        long toTime = AppUtils.hoursMinutesToMillis(toHour, toMinute);

        return new DailyPeriod(name, desc, fromTime, toTime);
    }

    /**
     * Each end has the form "yyyy-MM-dd HH:mm", and its date half and clock half are stored as
     * separate values. The date half is parsed in the device's default time zone, giving that
     * day's local midnight in epoch milliseconds. The clock half goes through
     * AppUtils.hoursMinutesToMillis. A value without a space fails with an index error, and an
     * unparseable date fails with ParseException.
     */
    private static OnceTimePeriod parseOncePeriod(String name, String desc, JSONObject json) throws
            JSONException, ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String fromDateTime = json.getString("once_start"); // yyyy-MM-dd HH:mm
        String toDateTime = json.getString("once_end");     // yyyy-MM-dd HH:mm
        int fromHour = Integer.parseInt(fromDateTime.split(" ")[1].split(":")[0]);
        int fromMinute = Integer.parseInt(fromDateTime.split(" ")[1].split(":")[1]);
        int toHour = Integer.parseInt(toDateTime.split(" ")[1].split(":")[0]);
        int toMinute = Integer.parseInt(toDateTime.split(" ")[1].split(":")[1]);

        long fromDateInMillis = sdf.parse(fromDateTime.split(" ")[0]).getTime();
        long fromInMillis = AppUtils.hoursMinutesToMillis(fromHour, fromMinute);

        long toDateInMillis = sdf.parse(toDateTime.split(" ")[0]).getTime();
        long toInMillis = AppUtils.hoursMinutesToMillis(toHour, toMinute);

        return new OnceTimePeriod(name, desc, fromInMillis, toInMillis, fromDateInMillis,
                toDateInMillis);
    }

    /**
     * Builds one Program per entry, keyed like the time slots by the id number as text, with a
     * repeated id replacing the earlier status. A status without "routing" gets two empty step
     * lists. The caller gets the map returned by AppUtils.sortMapByValue.
     */
    private static Map<String, Program> parseStatuses(JSONArray statusArr) throws JSONException {
        Map<String, Program> statusMap = new HashMap<>();
        for (int i = 0; i < statusArr.length(); i += 1) {
            JSONObject json = statusArr.getJSONObject(i);
            String id = ""+json.getInt("id");
            String name = json.getString("name");
            String desc = json.getString("description");
            // 1 = user, 0 = otherwise
            int type = json.getString("type").equals("user")
                    ? 1
                    : 0;
            // The type test above is case-sensitive, so "User" maps to 0.
            List<Step> mainSteps = new ArrayList<>();
            List<Step> alternateSteps = new ArrayList<>();
            if (json.has("routing")) {
                addRoutingSteps(json.get("routing"), mainSteps, alternateSteps);
            }

            Program status = new Program(id, name, desc, type, mainSteps, alternateSteps);
            statusMap.put(id, status);
        }
        return AppUtils.sortMapByValue(statusMap);
    }

    /**
     * Routing may be one object or an array of them. Entries without a "step" key are skipped, and
     * each kept entry adds its steps to the main or the alternate list.
     */
    private static void addRoutingSteps(Object jsonObj, List<Step> mainSteps, List<Step>
            alternateSteps) throws JSONException {
        if (jsonObj instanceof JSONArray) {
            JSONArray arr = (JSONArray) jsonObj;
            for (int i = 0; i < arr.length(); i += 1) {
                JSONObject step = arr.getJSONObject(i);
                if (step.has("step")) {
                    addStep(step, mainSteps, alternateSteps);
                }
            }
        } else {
            JSONObject step = (JSONObject) jsonObj;
            if (step.has("step")) {
                addStep(step, mainSteps, alternateSteps);
            }
        }
    }

    /**
     * A routing entry of type 0 feeds the main list, and any other type value feeds the alternate
     * list. Steps keep the order in which they appear.
     */
    private static void addStep(JSONObject json, List<Step> mainSteps,
                                List<Step> alternateSteps) throws JSONException {
        List<Step> steps = parseSteps(json.get("step"));
        boolean normalSteps = json.getInt("type") == 0;
        if (normalSteps) {
            mainSteps.addAll(steps);
        } else {
            alternateSteps.addAll(steps);
        }
    }

    /**
     * Accepts an array or a single step object; any other value, such as a string, yields an empty
     * list rather than an error.
     */
    private static List<Step> parseSteps(Object stepObj) throws JSONException {
        List<Step> steps = new ArrayList<>();
        if (stepObj instanceof JSONArray) {
            JSONArray arr = (JSONArray) stepObj;
            for (int i = 0; i < arr.length(); i += 1) {
                steps.add(parseStep(arr.getJSONObject(i)));
            }
        } else if (stepObj instanceof JSONObject) {
            steps.add(parseStep((JSONObject) stepObj));
        }

        return steps;
    }

    /**
     * A step becomes a voicemail step when details has "vm", otherwise a dial step when it has
     * "dial". With neither key it throws, which fails the whole load.
     */
    private static Step parseStep(JSONObject json) throws JSONException {
        int index = json.getInt("index");
        JSONObject details = json.getJSONObject("details");
        Step step;
        if (details.has("vm")) {
            String greetingStr = details.getJSONObject("vm").getString("greeting");
            // "Busy" maps to 0 and "Unavailable" to 1, ignoring case; any other greeting text
            // keeps 2.
            int greeting = 2; // unknown
            if (greetingStr.equalsIgnoreCase("Busy")) {
                greeting = 0;
            } else if (greetingStr.equalsIgnoreCase("Unavailable")) {
                greeting = 1;
            }

            step = new VoicemailStep(index, greeting);
        } else if (details.has("dial")) {
            JSONObject dial = details.getJSONObject("dial");
            int ringTime = dial.getInt("ringTime");
            // Each flag is true only for "yes" in any letter case, so "no" or a blank value gives
            // false. A missing flag key throws JSONException.
            boolean screening = dial.getString("callScreening").equalsIgnoreCase("yes");
            boolean mobile = dial.getString("mobile").equalsIgnoreCase("yes");
            boolean desk = dial.getString("deskAndSoft").equalsIgnoreCase("yes");
            // otherNum is optional and becomes an empty string when absent.
            String other = dial.has("otherNum") ? dial.getString("otherNum") : "";

            step = new DialStep(index, ringTime, screening, mobile, desk, other);
        } else {
            throw new JSONException("Invalid step jsonobject");
        }

        return step;
    }

    /**
     * Pairs a resolved status with a priority for one time slot; parseTimeSlots copies these onto
     * the TimeSlot as its matching program and sort order.
     */
    static class TimeSlotMatch {
        private Program status;
        private int priority;

        public TimeSlotMatch(Program status, int priority) {
            this.status = status;
            this.priority = priority;
        }

        public Program getStatus() {
            return status;
        }

        public int getPriority() {
            return priority;
        }

        /**
         * Entries are keyed by time slot id as text, and a later entry for the same slot replaces
         * an earlier one. The status is looked up by statusId in the statuses already parsed, so
         * an id not present there gives a match whose status is null. A value that is not an array
         * is cast to JSONObject.
         */
        static Map<String, TimeSlotMatch> parseTimeSlotMatches(Object matchObj,
                                                      Map<String, Program> statuses) throws JSONException {
            Map<String, TimeSlotMatch> matchMap = new HashMap<>();
            if (matchObj instanceof JSONArray) {
                JSONArray arr = (JSONArray) matchObj;
                for (int i = 0; i < arr.length(); i += 1) {
                    JSONObject json = arr.getJSONObject(i);
                    String timeSlotId = "" + json.getInt("timeSlotId");
                    Program status = statuses.get(""+json.getInt("statusId"));
                    int priority = json.getInt("timeSlotPriority");

                    matchMap.put(timeSlotId, new TimeSlotMatch(status, priority));
                }
            } else {
                JSONObject json = (JSONObject) matchObj;
                String timeSlotId = "" + json.getInt("timeSlotId");
                Program status = statuses.get(""+json.getInt("statusId"));
                int priority = json.getInt("timeSlotPriority");

                matchMap.put(timeSlotId, new TimeSlotMatch(status, priority));
            }
            return matchMap;
        }
    }

}
