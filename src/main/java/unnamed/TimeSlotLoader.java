/*
 * Fetches number statuses and time slots from the GetStatusAndTimeSlot endpoint and turns the JSON
 * reply into model objects. load queues the request. The success handler then calls
 * parseNumberStatusList, parseTimeSlotList and parseId on the shared instance, which has no fields
 * and so carries nothing between calls. Statuses become Program objects whose step lists come from
 * parseSteps, and each slot detail becomes a TimePeriod subclass that parseTimeSlotDetail picks
 * from the fields that are filled.
 */
package unnamed;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import android.content.Context;
import android.util.SparseBooleanArray;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TimeSlotLoader {
    public static final TimeSlotLoader instance = new TimeSlotLoader();

    private TimeSlotLoader() {
    }

    /**
     * Queues one request with no parameters and routes success and failure to listener through
     * LoadSuccessHandler and LoadErrorHandler; both accept a null listener and then skip the
     * callbacks.
     */
    public final void load(Context context, LoadListener listener) {
        Intrinsics.checkNotNullParameter(context, "context");
        SessionManager frsipRequestQueue = SessionManager.getInstance(context);
        ExtensionRequest.ApiEndpoint endpoint = ExtensionRequest.ApiEndpoint.GetStatusAndTimeSlot;
        ExtensionRequest request = new ExtensionRequest(frsipRequestQueue, endpoint, null, null, new LoadSuccessHandler(listener, endpoint, endpoint),
                new LoadErrorHandler(listener, context, frsipRequestQueue, endpoint, context, frsipRequestQueue, endpoint));
        frsipRequestQueue.addRequest(request);
    }

    /**
     * A missing "id" key throws JSONException.
     */
    String parseId(JSONObject jsonObject) throws JSONException {
        String id = jsonObject.getString("id");
        Intrinsics.checkNotNullExpressionValue(id, "jsonObject.getString(\"id\")");
        return id;
    }

    /**
     * Builds one Program per array element, keyed by its "value" field, so a later duplicate value
     * replaces an earlier one. Each field, including both step arrays, must be present or
     * JSONException is thrown. The result is a LinkedHashMap, so callers iterate it in
     * NumberStatusComparator order.
     */
    HashMap<String, Program> parseNumberStatusList(JSONArray jsonArray) throws JSONException {
        HashMap<String, Program> numberStatuses = new HashMap<>();
        int jsonID = jsonArray.length();
        for (int i = 0; i < jsonID; i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            String value = jsonObject.getString("value");
            String display = jsonObject.getString("display");
            String desc = jsonObject.getString("desc");
            JSONArray stepsJsonArray = jsonObject.getJSONArray("steps");
            Intrinsics.checkNotNullExpressionValue(stepsJsonArray, "jsonObject.getJSONArray(\"steps\")");
            ArrayList<Step> steps = parseSteps(stepsJsonArray);
            JSONArray busyStepsJsonArray = jsonObject.getJSONArray("busysteps");
            Intrinsics.checkNotNullExpressionValue(busyStepsJsonArray, "jsonObject.getJSONArray(\"busysteps\")");
            ArrayList<Step> busySteps = parseSteps(busyStepsJsonArray);
            Program numberStatus = new Program(value, display, desc, steps, busySteps);
            numberStatuses.put(value, numberStatus);
        }
        // Copies the entries out, sorts them, then re-inserts them into an insertion-ordered map
        // so the sorted order is kept.
        LinkedList tmpList = new LinkedList((Collection) ((Map) numberStatuses).entrySet());
        Collections.sort((List) tmpList, (Comparator) NumberStatusComparator.instance);
        LinkedHashMap numberStatusesSorted = new LinkedHashMap();
        LinkedList sortedEntries = tmpList;
        Iterator iterator = sortedEntries.iterator();
        while (iterator.hasNext()) {
            Map.Entry it = (Map.Entry) iterator.next();
            numberStatusesSorted.put(it.getKey(), it.getValue());
        }
        return numberStatusesSorted;
    }

    /**
     * Builds a VoicemailStep, DialStep or HangupStep for each element according to "step_type" and
     * skips any other type. "step" must be an integer string or NumberFormatException is thrown,
     * and "parameter" is a comma-separated list read by position.
     */
    private ArrayList<Step> parseSteps(JSONArray steps) throws JSONException {
        ArrayList<Step> stepList = new ArrayList<>();
        int len = steps.length();
        for (int j = 0; j < len; j++) {
            Step step;
            JSONObject jsonObj = steps.getJSONObject(j);
            int stepNumber = Integer.parseInt(jsonObj.getString("step"));
            String stepParam = jsonObj.getString("parameter");
            Intrinsics.checkNotNullExpressionValue(stepParam, "jsonObj.getString(\"parameter\")");
            // Kotlin split with limit 0 keeps empty fields in place, so "20,1,0,,0" gives five
            // entries and the fourth is empty.
            List parameters = StringsKt.split((CharSequence) stepParam, new String[]{","}, false, 0);
            if (Intrinsics.areEqual((Object) jsonObj.getString("step_type"), (Object) "voicemail")) {
                int greeting;
                // Only the second parameter matters: greeting is 0 when it equals
                // greetingCodes[0], 1 when it equals greetingCodes[1], and 2 otherwise. A list
                // with fewer than two entries throws IndexOutOfBoundsException.
                String greetingCode = (String) parameters.get(1);
                if (Intrinsics.areEqual((Object) greetingCode, (Object) VoicemailStep.greetingCodes[0])) {
                    greeting = 0;
                } else {
                    String otherGreetingCode = (String) parameters.get(1);
                    greeting = Intrinsics.areEqual((Object) otherGreetingCode, (Object) VoicemailStep.greetingCodes[1]) ? 1 : 2;
                }
                step = new VoicemailStep(stepNumber, greeting);
            } else if (Intrinsics.areEqual((Object) jsonObj.getString("step_type"), (Object) "dial")) {
                // Index 0 is parsed as the ring time. Indexes 1, 2 and 4 are flags set only by the
                // exact string "1", index 6 is the number, and index 8 marks the default extension
                // only when it is "{SELFEXT}". A list with fewer than nine entries throws
                // IndexOutOfBoundsException.
                int ringTime = Integer.parseInt((String) parameters.get(0));
                boolean tryMobile = Intrinsics.areEqual((Object) parameters.get(1), (Object) "1");
                boolean softPhone = Intrinsics.areEqual((Object) parameters.get(2), (Object) "1");
                boolean ignoreMobile = Intrinsics.areEqual((Object) parameters.get(4), (Object) "1");
                boolean defaultExtension = Intrinsics.areEqual((Object) parameters.get(8), (Object) "{SELFEXT}");
                String number = (String) parameters.get(6);
                // Index 11 is optional; with eleven or fewer entries, callScreen stays false.
                boolean callScreen = parameters.size() > 11 ? Intrinsics.areEqual((Object) parameters.get(11), (Object) "1") : false;
                step = new DialStep(stepNumber, ringTime, softPhone, ignoreMobile, defaultExtension, callScreen, number, tryMobile);
            } else {
                step = Intrinsics.areEqual((Object) jsonObj.getString("step_type"), (Object) "hangup") ? (Step) new HangupStep(stepNumber) : null;
            }
            // Unknown step types give null and are dropped here, so the list can be shorter than
            // the array.
            if (step == null) continue;
            stepList.add(step);
        }
        return stepList;
    }

    /**
     * Builds one TimeSlot per element, keyed by "time_slot_id" so that a later duplicate replaces
     * an earlier one, with one TimePeriod per "slot_details" entry. The result is a LinkedHashMap
     * in TimeSlotComparator order.
     */
    HashMap<String, TimeSlot> parseTimeSlotList(JSONArray jsonArray, HashMap<String, Program> prioritizedNumberStatuses) throws JSONException {
        HashMap<String, TimeSlot> timeSlots = new HashMap<>();
        // This is the index of the last element. The loop breaks after handling it, so an empty
        // array (-1) skips the loop and yields an empty map.
        int jsonID = jsonArray.length() - 1;
        if (jsonID >= 0) {
            int i = 0;
            while (true) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String timeSlotId = jsonObject.getString("time_slot_id");
                String slotName = jsonObject.getString("slot_name");
                String slotDesc = jsonObject.getString("slot_desc");
                int slotType = jsonObject.getInt("slot_owner_type");
                // Owner type 0 counts as user-created and every other value does not.
                boolean userCreated = slotType == 0;
                JSONArray timePeriodsJsonArray = jsonObject.getJSONArray("slot_details");
                ArrayList<TimePeriod> timePeriods = new ArrayList<>();
                int j = 0;
                int k = timePeriodsJsonArray.length() - 1;
                if (j <= k) {
                    while (true) {
                        Collection periods = timePeriods;
                        int n = j++;
                        TimePeriod timePeriod = this.parseTimeSlotDetail(timePeriodsJsonArray.getJSONObject(n));
                        periods.add(timePeriod);
                        if (n == k) break;
                    }
                }
                TimeSlot timeSlot = new TimeSlot(timeSlotId, slotName, slotDesc, "", userCreated, timePeriods);
                // Both keys must be present to link the slot; with only one of them, neither the
                // program nor the sort order is set. time_slot_priority is read as a string and
                // must parse as an integer.
                if (jsonObject.has("number_status_id") && jsonObject.has("time_slot_priority")) {
                    String numberStatusId = jsonObject.getString("number_status_id");
                    int priority = Integer.parseInt(jsonObject.getString("time_slot_priority"));
                    // get returns null for an unknown status id, which leaves the slot without a
                    // program.
                    timeSlot.setMatchingProgram(prioritizedNumberStatuses.get(numberStatusId));
                    timeSlot.setSortOrder(priority);
                }
                timeSlots.put(timeSlotId, timeSlot);
                if (i == jsonID) break;
                ++i;
            }
        }
        // The sort runs after every slot's program and sort order are set, so TimeSlot.compareTo
        // sees the final values.
        LinkedList tmpList = new LinkedList((Collection) ((Map) timeSlots).entrySet());
        Collections.sort((List) tmpList, (Comparator) TimeSlotComparator.instance);
        LinkedHashMap timeSlotsSorted = new LinkedHashMap();
        LinkedList sortedEntries = tmpList;
        Iterator iterator = sortedEntries.iterator();
        while (iterator.hasNext()) {
            Map.Entry it = (Map.Entry) iterator.next();
            timeSlotsSorted.put(it.getKey(), it.getValue());
        }
        return timeSlotsSorted;
    }

    /**
     * Reads all eight detail fields first, each of which must exist. Each blank part becomes -1
     * markers, and the filled parts then decide the TimePeriod subclass.
     */
    private TimePeriod parseTimeSlotDetail(JSONObject jsonObject) throws JSONException {
        try {
            String detailName = jsonObject.getString("detail_name");
            String detailDesc = jsonObject.getString("detail_desc");
            String timeResponse = jsonObject.getString("time");
            String weekResponse = jsonObject.getString("week");
            String monthResponse = jsonObject.getString("month");
            String dayResponse = jsonObject.getString("day");
            String onceStartResponse = jsonObject.getString("once_start");
            String onceEndResponse = jsonObject.getString("once_end");
            // Uses the default locale and time zone, so parsed one-time dates depend on device
            // settings.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            // Starts empty, and stays empty when "week" is blank; that empty state is what makes
            // hasWeekDays false.
            SparseBooleanArray weekDays = new SparseBooleanArray(0);

            long startTime;
            long endTime;
            boolean timeResponseEmpty = timeResponse == null || StringsKt.isBlank((CharSequence) timeResponse);
            if (timeResponseEmpty) {
                startTime = -1L;
                endTime = -1L;
            } else {
                // Expects "HH:MM-HH:MM". For "08:30-17:45" the halves "08:30" and "17:45" give 8
                // and 30, then 17 and 45, and each pair goes through hoursMinutesToMillis.
                int startTimeHour = Integer.parseInt((String) StringsKt.split((CharSequence) StringsKt.split(timeResponse, new String[]{"-"}, false, 0).get(0), new String[]{":"}, false, 0).get(0));
                int startTimeMinutes = Integer.parseInt((String) StringsKt.split((CharSequence) StringsKt.split(timeResponse, new String[]{"-"}, false, 0).get(0), new String[]{":"}, false, 0).get(1));
                int endTimeHour = Integer.parseInt((String) StringsKt.split((CharSequence) StringsKt.split(timeResponse, new String[]{"-"}, false, 0).get(1), new String[]{":"}, false, 0).get(0));
                int endTimeMinutes = Integer.parseInt((String) StringsKt.split((CharSequence) StringsKt.split(timeResponse, new String[]{"-"}, false, 0).get(1), new String[]{":"}, false, 0).get(1));
                startTime = AppUtils.hoursMinutesToMillis(startTimeHour, startTimeMinutes);
                endTime = AppUtils.hoursMinutesToMillis(endTimeHour, endTimeMinutes);
            }

            int weekIndex;
            boolean weekResponseEmpty = weekResponse == null || StringsKt.isBlank((CharSequence) weekResponse);
            if (weekResponseEmpty) {
                weekIndex = -1;
            } else {
                // The loop below puts a key for each day from 0 to 6, whether true or false, so
                // size() is 7 from here on.
                weekDays = new SparseBooleanArray(7);
                CharSequence weekSequence = weekResponse;
                // An optional ":n" suffix carries a one-based index, kept zero-based
                if (StringsKt.contains(weekSequence, (CharSequence) ":", false)) {
                    // For "135:2", weekIndex becomes 1 and the day string becomes "135".
                    weekIndex = Integer.parseInt((String) StringsKt.split(weekSequence, new String[]{":"}, false, 0).get(1)) - 1;
                    weekResponse = (String) StringsKt.split(weekSequence, new String[]{":"}, false, 0).get(0);
                } else {
                    weekIndex = -1;
                }
                for (int it = 0; it <= 6; ++it) {
                    // A day is set when its digit appears anywhere in the string, so "1,3,5" marks
                    // days 1, 3 and 5 and any separators are ignored.
                    weekDays.put(it, StringsKt.contains((CharSequence) weekResponse, (CharSequence) ("" + String.valueOf(it)), false));
                }
            }

            int startDay;
            int endDay;
            boolean dayResponseEmpty = dayResponse == null || StringsKt.isBlank((CharSequence) dayResponse);
            if (dayResponseEmpty) {
                startDay = -1;
                endDay = -1;
            } else {
                CharSequence daySequence = dayResponse;
                // Expects "start-end", so "1-15" gives startDay 1 and endDay 15. A value without
                // "-" throws IndexOutOfBoundsException.
                startDay = Integer.parseInt((String) StringsKt.split(daySequence, new String[]{"-"}, false, 0).get(0));
                endDay = Integer.parseInt((String) StringsKt.split(daySequence, new String[]{"-"}, false, 0).get(1));
            }

            int startMonth;
            int endMonth;
            boolean monthResponseEmpty = monthResponse == null || StringsKt.isBlank((CharSequence) monthResponse);
            if (monthResponseEmpty) {
                startMonth = -1;
                endMonth = -1;
            } else {
                CharSequence monthSequence = monthResponse;
                // Uses the same "start-end" form as the day range, so "3-6" gives months 3 and 6.
                startMonth = Integer.parseInt((String) StringsKt.split(monthSequence, new String[]{"-"}, false, 0).get(0));
                endMonth = Integer.parseInt((String) StringsKt.split(monthSequence, new String[]{"-"}, false, 0).get(1));
            }

            long onceStartTime;
            long onceEndTime;
            long onceStartDate;
            long onceEndDate;
            boolean onceStartResponseEmpty = onceStartResponse == null || StringsKt.isBlank((CharSequence) onceStartResponse);
            // A blank value, or one containing the all-zero timestamp, means there is no one-time
            // range, and all four once values become -1.
            if (onceStartResponseEmpty || StringsKt.contains((CharSequence) onceStartResponse, (CharSequence) "0000-00-00 00:00:00", false)) {
                onceStartTime = -1L;
                onceEndTime = -1L;
                onceStartDate = -1L;
                onceEndDate = -1L;
            } else {
                CharSequence onceStartSequence = onceStartResponse;
                boolean onceEndResponseEmpty = onceEndResponse == null || StringsKt.isBlank((CharSequence) onceEndResponse);
                // The end is tested the same way; a usable start with an unusable end also drops
                // the whole one-time range.
                if (onceEndResponseEmpty || StringsKt.contains((CharSequence) onceEndResponse, (CharSequence) "0000-00-00 00:00:00", false)) {
                    onceStartTime = -1L;
                    onceEndTime = -1L;
                    onceStartDate = -1L;
                    onceEndDate = -1L;
                } else {
                    CharSequence onceEndSequence = onceEndResponse;
                    // Each value is split on spaces into a date part and a time part. The time
                    // part split on ":" gives hours and minutes, and any seconds are ignored.
                    int startHour = Integer.parseInt((String) StringsKt.split((CharSequence) StringsKt.split(onceStartSequence, new String[]{" "}, false, 0).get(1), new String[]{":"}, false, 0).get(0));
                    int startMinutes = Integer.parseInt((String) StringsKt.split((CharSequence) StringsKt.split(onceStartSequence, new String[]{" "}, false, 0).get(1), new String[]{":"}, false, 0).get(1));
                    int endHour = Integer.parseInt((String) StringsKt.split((CharSequence) StringsKt.split(onceEndSequence, new String[]{" "}, false, 0).get(1), new String[]{":"}, false, 0).get(0));
                    int endMinutes = Integer.parseInt((String) StringsKt.split((CharSequence) StringsKt.split(onceEndSequence, new String[]{" "}, false, 0).get(1), new String[]{":"}, false, 0).get(1));
                    // The date part is parsed as yyyy-MM-dd into epoch milliseconds and kept apart
                    // from the time of day. A failed parse throws ParseException.
                    Date date = simpleDateFormat.parse((String) StringsKt.split(onceStartSequence, new String[]{" "}, false, 0).get(0));
                    onceStartDate = date.getTime();
                    onceStartTime = AppUtils.hoursMinutesToMillis(startHour, startMinutes);
                    Date date2 = simpleDateFormat.parse((String) StringsKt.split(onceEndSequence, new String[]{" "}, false, 0).get(0));
                    onceEndDate = date2.getTime();
                    onceEndTime = AppUtils.hoursMinutesToMillis(endHour, endMinutes);
                }
            }

            // The most specific period kind that the parsed fields allow wins
            boolean hasOnceRange = onceStartTime != -1L && onceEndTime != -1L && onceStartDate != -1L && onceEndDate != -1L;
            // Every kind except the one-time range needs a time window; the one-time range needs
            // all four once values.
            boolean hasTime = startTime != -1L && endTime != -1L;
            boolean hasWeekDays = hasTime && weekDays.size() != 0;
            boolean hasWeekIndex = hasWeekDays && weekIndex != -1;
            boolean hasDayRange = hasTime && startDay != -1 && endDay != -1;
            // A month range without a day range is ignored.
            boolean hasMonthRange = hasDayRange && startMonth != -1 && endMonth != -1;
            // Checks run in this order: once, yearly (time, days, months), monthly by date (time,
            // days), monthly by appearance (time, week days, index), weekly (time, week days),
            // then daily (time). With neither a time nor a once range, a DailyPeriod named "error"
            // is returned, so a day range of "1-15" with a blank time still ends here.
            return hasOnceRange ? (TimePeriod) new OnceTimePeriod(detailName, detailDesc, onceStartTime, onceEndTime, onceStartDate, onceEndDate) :
                    (hasMonthRange ? (TimePeriod) new YearlyPeriod(detailName, detailDesc, startTime, endTime, startDay, endDay, startMonth, endMonth) :
                            (hasDayRange ? (TimePeriod) new MonthlyDatePeriod(detailName, detailDesc, startTime, endTime, startDay, endDay) :
                                    (hasWeekIndex ? (TimePeriod) new MonthlyAppearancePeriod(detailName, detailDesc, startTime, endTime, weekDays, weekIndex) :
                                            (hasWeekDays ? (TimePeriod) new WeeklyPeriod(detailName, detailDesc, startTime, endTime, weekDays) :
                                                    (hasTime ? (TimePeriod) new DailyPeriod(detailName, detailDesc, startTime, endTime) :
                                                            (TimePeriod) new DailyPeriod("error", "error", 0, 0, 0, 0))))));
        } catch (Throwable thrown) {
            // JSONException, ParseException and runtime failures such as NumberFormatException
            // leave unchanged.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * onLoaded receives both sorted maps and the user number id. onLoadError's flag is true only
     * for an HTTP 403 failure.
     */
    public interface LoadListener {
        void onLoaded(HashMap<String, Program> numberStatuses, HashMap<String, TimeSlot> timeSlots, String userNumberId);

        void onLoadError(boolean isAuthError, String message);
    }
}
