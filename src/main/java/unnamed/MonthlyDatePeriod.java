/*
 * A monthly period stored as two day numbers, weekOfMonth and dayOfWeek, used as the first and
 * last day, each paired with a time of day from TimePeriod. describe turns both into ordinals
 * through formatOrdinal. Both JSON methods write the two numbers as "first-last" through
 * getWeekAndDay. YearlyPeriod builds on the same fields.
 */
package unnamed;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes a monthly time period by date.
 */
public class MonthlyDatePeriod extends TimePeriod {
    /**
     * Both day fields are set only by the constructors; there are no setters.
     */
    private int weekOfMonth;
    private int dayOfWeek;

    public MonthlyDatePeriod() {
        super();
    }

    public MonthlyDatePeriod(String name, String description, long startTime, long endTime,
                             int weekOfMonth, int dayOfWeek) {
        super(name, description, startTime, endTime);
        this.weekOfMonth = weekOfMonth;
        this.dayOfWeek = dayOfWeek;
    }

    public MonthlyDatePeriod(String name, String description, int startHours, int startMinutes,
                             int endHours, int endMinutes, int weekOfMonth, int dayOfWeek) {
        super(name, description, startHours, startMinutes, endHours, endMinutes);
        this.weekOfMonth = weekOfMonth;
        this.dayOfWeek = dayOfWeek;
    }

    public int getWeekOfMonth() {
        return weekOfMonth;
    }

    public String getWeekOrdinal(Context context) {
        return formatOrdinal(context, getWeekOfMonth());
    }

    public int getDayOfWeek() {
        return dayOfWeek;
    }

    public String getDayOrdinal(Context context) {
        return formatOrdinal(context, getDayOfWeek());
    }

    /** The editor's name for the first day of the period: the value kept as weekOfMonth. */
    public int getStartDay() {
        return getWeekOfMonth();
    }

    /** The editor's name for the last day of the period: the value kept as dayOfWeek. */
    public int getEndDay() {
        return getDayOfWeek();
    }

    public static String formatOrdinal(Context context, int day) {
        String ordinalText;
        // Example: 22 puts '2' at position 1 and picks the second indicator, 12 falls in the 11 to
        // 13 range and takes the default, and 3 relies on padTwoDigits placing its digit at
        // position 1 so it picks the third indicator.
        String dayText = AppUtils.padTwoDigits(day);
        // 11, 12 and 13 take the default indicator
        char lastDigit = day % 100 >= 11 && day % 100 <= 13 ? '0' : dayText.charAt(1);
        switch (lastDigit) {
            case '1':
                ordinalText = context.getString(ResourceIds.StringIds.first_ordinal_indicator, "" + day);
                break;
            case '2':
                ordinalText = context.getString(ResourceIds.StringIds.second_ordinal_indicator, "" + day);
                break;
            case '3':
                ordinalText = context.getString(ResourceIds.StringIds.third_ordinal_indicator, "" + day);
                break;
            default:
                ordinalText = context.getString(ResourceIds.StringIds.original_ordinal_indicator, "" + day);
                break;
        }
        return ordinalText;
    }

    @Override
    public String describe(Context context) {
        // Argument order is start ordinal, start time, end ordinal, end time.
        return context.getString(ResourceIds.StringIds.time_period_monthly_by_date_format,
                getWeekOrdinal(context), getStartText(), getDayOrdinal(context), getEndText());
    }

    /**
     * Return monthly date object
     */
    public JSONObject toMonthlyJson() throws JSONException {
        JSONObject jsonObject = toBaseJson();
        JSONObject monthlyObject = new JSONObject();
        monthlyObject.put("mode", 1);
        monthlyObject.put("day", this.getWeekAndDay());
        monthlyObject.put("time", this.getTimeRangeText());
        jsonObject.put("monthly", monthlyObject);
        return jsonObject;
    }

    /**
     * Return detail parameters of this period
     */
    public JSONObject toDetailJson5() throws JSONException {
        // The detail form writes day and time flat beside the detail name and description, without
        // the mode value.
        JSONObject jsonObject = toDetailJson();
        jsonObject.put("day", this.getWeekAndDay());
        jsonObject.put("time", this.getTimeRangeText());
        return jsonObject;
    }

    /**
     * Get week of month and day of week string values
     */
    String getWeekAndDay() {
        // Example: weekOfMonth 3 and dayOfWeek 17 give "3-17"; YearlyPeriod reuses this for its
        // day field.
        return this.getWeekOfMonth() + "-" + this.getDayOfWeek();
    }
}
