/*
 * Adds an appearance index to a weekly period. The index selects a display name from the
 * appearances_for_display array and is appended after the weekday CSV in both JSON forms. Weekdays
 * and time range come from the parent classes unchanged, so this class only adds the appearance to
 * their text and JSON.
 */
package unnamed;

import android.content.Context;
import android.util.SparseBooleanArray;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes a monthly time period by day appearance
 */
public class MonthlyAppearancePeriod extends WeeklyPeriod {
    /**
     * Zero-based index into appearances_for_display; a value outside that array makes
     * getAppearanceName, and so describe, throw ArrayIndexOutOfBoundsException.
     */
    private int appearance;

    public MonthlyAppearancePeriod() {
        super();
    }

    public MonthlyAppearancePeriod(String name, String description, long startTime, long endTime,
                                   SparseBooleanArray days, int appearance) {
        super(name, description, startTime, endTime, days);
        this.appearance = appearance;
    }

    public MonthlyAppearancePeriod(String name, String description, int startHours, int startMinutes,
                                   int endHours, int endMinutes, SparseBooleanArray days, int appearance) {
        super(name, description, startHours, startMinutes, endHours, endMinutes, days);
        this.appearance = appearance;
    }

    public int getAppearance() {
        return appearance;
    }

    public String getAppearanceName(Context context) {
        String[] appearanceNames = context.getResources().getStringArray(ResourceIds.ArrayIds.appearances_for_display);
        return appearanceNames[getAppearance()];
    }

    @Override
    public String describe(Context context) {
        // Both forms include the appearance name and the weekday list; only the timed form adds
        // start and end times.
        if (isAllDay()) {
            return context.getString(ResourceIds.StringIds.time_period_monthly_by_appearance_format_all_day,
                    getAppearanceName(context), getDaysText(context));
        } else {
            return context.getString(ResourceIds.StringIds.time_period_monthly_by_appearance_format,
                    getAppearanceName(context), getDaysText(context), getStartText(), getEndText());
        }
    }

    /**
     * Return monthly appearance object
     */
    public JSONObject toMonthlyJson() throws JSONException {
        JSONObject jsonObject = this.toBaseJson();
        JSONObject monthlyObject = new JSONObject();
        monthlyObject.put("mode", 2);
        monthlyObject.put("time", this.getTimeRangeText());
        // Example: Monday and Wednesday with appearance 0 give "1,3:0" here, while toDetailJson4
        // gives "1,3:1" for the same period.
        String week = this.getDaysCsv() + ":" + this.getAppearance();
        monthlyObject.put("daysbyappearence", week);
        jsonObject.put("monthly", monthlyObject);
        return jsonObject;
    }

    /**
     * Return detail parameters of this period; the appearance is one-based here
     */
    public JSONObject toDetailJson4() throws JSONException {
        JSONObject jsonObject = this.toDetailJson();
        jsonObject.put("time", this.getTimeRangeText());
        String week = this.getDaysCsv() + ":" + (this.getAppearance() + 1);
        jsonObject.put("week", week);
        return jsonObject;
    }
}
