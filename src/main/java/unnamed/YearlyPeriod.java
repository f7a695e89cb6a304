/*
 * A yearly period that adds two month numbers to MonthlyDatePeriod's two day numbers. The start is
 * month with weekOfMonth as its day, and the end is dayOfMonth as its month with dayOfWeek as its
 * day. Each side becomes locale-formatted text through formatYearlyTime. The JSON writes the
 * months as "start-end" under month, beside the inherited day and time range.
 */
package unnamed;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes a yearly time period.
 */
public class YearlyPeriod extends MonthlyDatePeriod {
    /**
     * Start month; dayOfMonth holds the end month, as getEndDateTimeText and the JSON month field
     * use it.
     */
    private int month;
    private int dayOfMonth;

    public YearlyPeriod() {
        super();
    }

    public YearlyPeriod(String name, String description, long startTime, long endTime,
                        int weekOfMonth, int dayOfWeek, int month, int dayOfMonth) {
        super(name, description, startTime, endTime, weekOfMonth, dayOfWeek);
        this.month = month;
        this.dayOfMonth = dayOfMonth;
    }

    public YearlyPeriod(String name, String description, int startHours, int startMinutes,
                        int endHours, int endMinutes, int weekOfMonth, int dayOfWeek,
                        int month, int dayOfMonth) {
        super(name, description, startHours, startMinutes, endHours, endMinutes, weekOfMonth, dayOfWeek);
        this.month = month;
        this.dayOfMonth = dayOfMonth;
    }

    public int getMonth() {
        return month;
    }

    public String getStartDateTimeText() {
        return formatYearlyTime(this.getWeekOfMonth(), this.getMonth(), this.getStartTime());
    }

    public int getDayOfMonth() {
        return dayOfMonth;
    }

    public String getEndDateTimeText() {
        // Arguments are day, month, time: dayOfWeek is passed as the day and dayOfMonth as the
        // month.
        return formatYearlyTime(this.getDayOfWeek(), this.getDayOfMonth(), this.getEndTime());
    }

    /**
     * Builds "MM-dd HH:mm" text, parses it, and reformats it for display. The pattern has no year,
     * so only month, day and time are meaningful.
     */
    public static String formatYearlyTime(int day, int month, long time) {
        // Example: 9:30 gives myHours 9 and myMinutes 30, which become the HH:mm part of the text
        // to parse.
        long myHours = TimeUnit.MILLISECONDS.toHours(time);
        long myMinutes = TimeUnit.MILLISECONDS.toMinutes(
                time - TimeUnit.HOURS.toMillis(myHours));
        try {
            // SimpleDateFormat is lenient by default, so out-of-range month or day values roll
            // over to another date instead of reaching the catch.
            SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
            Date dayTime = dateFormat.parse(AppUtils.padTwoDigits(month) + "-" + AppUtils.padTwoDigits(day) + " "
                    + AppUtils.padTwoDigits((int) myHours) + ":" + AppUtils.padTwoDigits((int) myMinutes));
            // Output uses the default locale's month names and AM/PM markers.
            SimpleDateFormat targetDateFormat = new SimpleDateFormat("MMM d, h:mm a", Locale.getDefault());
            return targetDateFormat.format(dayTime.getTime());
        } catch (Exception ex) {
            // If parsing fails, only the HH:mm time is returned, without any date.
            return AppUtils.padTwoDigits((int) myHours) + ":" + AppUtils.padTwoDigits((int) myMinutes);
        }
    }

    @Override
    public String describe(Context context) {
        return context.getString(ResourceIds.StringIds.time_period_yearly_format,
                getStartDateTimeText(), getEndDateTimeText());
    }

    /**
     * Return yearly object
     */
    public JSONObject toYearlyJson() throws JSONException {
        JSONObject jsonObject = this.toBaseJson();
        JSONObject yearlyObject = new JSONObject();
        // Example: months 3 and 4 give "3-4"; the numbers are not padded.
        yearlyObject.put("month", this.getMonth() + "-" + this.getDayOfMonth());
        yearlyObject.put("day", this.getWeekAndDay());
        yearlyObject.put("time", this.getTimeRangeText());
        jsonObject.put("yearly", yearlyObject);
        return jsonObject;
    }

    /**
     * Return detail parameters of this period
     */
    public JSONObject toYearlyDetailJson() throws JSONException {
        // Starts from the monthly detail form, so day and time are already present; month is then
        // added as "start-end".
        JSONObject jsonObject = this.toDetailJson5();
        jsonObject.put("month", this.getMonth() + "-" + this.getDayOfMonth());
        return jsonObject;
    }
}
