/*
 * A period that repeats on chosen weekdays, held in a SparseBooleanArray keyed 0 to 6, with the
 * time range from TimePeriod. getDaysText renders the set for display, Monday first and Sunday
 * last. getDaysCsv renders it for JSON in key order, Sunday first. MonthlyAppearancePeriod reuses
 * both along with this class's describe pattern.
 */
package unnamed;

import android.content.Context;
import android.util.SparseBooleanArray;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes a weekly time period.
 */
public class WeeklyPeriod extends TimePeriod {
    /**
     * Missing keys read as false from SparseBooleanArray, so only set days need entries.
     */
    private SparseBooleanArray days;

    public WeeklyPeriod() {
        super();
    }

    public WeeklyPeriod(String name, String description, long startTime, long endTime,
                        SparseBooleanArray days) {
        super(name, description, startTime, endTime);
        this.days = days;
    }

    public WeeklyPeriod(String name, String description, int startHours, int startMinutes,
                        int endHours, int endMinutes, SparseBooleanArray days) {
        super(name, description, startHours, startMinutes, endHours, endMinutes);
        this.days = days;
    }

    public SparseBooleanArray getDays() {
        return days;
    }

    /**
     * Days are keyed 0 (Sunday) to 6 (Saturday); the text starts with Monday.
     */
    public String getDaysText(Context context) {
        String daysText = "";
        // Tracks whether a day is already written, so the comma string goes only between names; an
        // empty set yields an empty string.
        boolean commaNeeded = false;
        String comma = context.getString(ResourceIds.StringIds.comma);
        if (getDays().get(1)) {
            daysText += context.getString(ResourceIds.StringIds.monday);
            commaNeeded = true;
        }
        if (getDays().get(2)) {
            if (commaNeeded) {
                daysText += comma;
            }
            daysText += context.getString(ResourceIds.StringIds.tuesday);
            commaNeeded = true;
        }
        if (getDays().get(3)) {
            if (commaNeeded) {
                daysText += comma;
            }
            daysText += context.getString(ResourceIds.StringIds.wednesday);
            commaNeeded = true;
        }
        if (getDays().get(4)) {
            if (commaNeeded) {
                daysText += comma;
            }
            daysText += context.getString(ResourceIds.StringIds.thursday);
            commaNeeded = true;
        }
        if (getDays().get(5)) {
            if (commaNeeded) {
                daysText += comma;
            }
            daysText += context.getString(ResourceIds.StringIds.friday);
            commaNeeded = true;
        }
        if (getDays().get(6)) {
            if (commaNeeded) {
                daysText += comma;
            }
            daysText += context.getString(ResourceIds.StringIds.saturday);
            commaNeeded = true;
        }
        // Sunday, key 0, is checked last so it ends the list. Example: keys 0, 1 and 5 give
        // Monday, Friday, Sunday joined by the comma string.
        if (getDays().get(0)) {
            if (commaNeeded) {
                daysText += comma;
            }
            daysText += context.getString(ResourceIds.StringIds.sunday);
        }
        return daysText;
    }

    @Override
    public String describe(Context context) {
        // The all-day form lists the days only, without times.
        if (isAllDay()) {
            return context.getString(ResourceIds.StringIds.time_period_weekly_format_all_day,
                    getDaysText(context));
        } else {
            return context.getString(ResourceIds.StringIds.time_period_weekly_format,
                    getStartText(), getEndText(), getDaysText(context));
        }
    }

    /**
     * Get days string as comma separated values
     */
    String getDaysCsv() {
        String csv = "";
        for (int i = 0; i < 7; i++) { // by weekday: the array may hold only the days set
            if (days.get(i)) {
                // Example: keys 0, 1 and 5 give "0,1,5", Sunday first, unlike the display order.
                if (!csv.isEmpty()) {
                    csv += ",";
                }
                csv += i;
            }
        }
        return csv;
    }

    /**
     * Return weekly object
     */
    public JSONObject toWeeklyJson() throws JSONException {
        JSONObject jsonObject = toBaseJson();
        JSONObject weeklyJson = new JSONObject();
        // The weekday CSV and time range nest under weekly; toDetailJson3 writes the same values
        // flat, with the days under week.
        weeklyJson.put("day", this.getDaysCsv());
        weeklyJson.put("time", this.getTimeRangeText());
        jsonObject.put("weekly", weeklyJson);
        return jsonObject;
    }

    /**
     * Return detail parameters of this period
     */
    public JSONObject toDetailJson3() throws JSONException {
        JSONObject jsonObject = toDetailJson();
        jsonObject.put("time", this.getTimeRangeText());
        jsonObject.put("week", this.getDaysCsv());
        return jsonObject;
    }
}
