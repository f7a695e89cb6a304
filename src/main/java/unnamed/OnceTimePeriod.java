/*
 * A one-off period that adds a start date and an end date, kept as milliseconds, to the
 * time-of-day range from TimePeriod. The year, month and day getters read those values back
 * through a Calendar, with months made one-based. Both JSON methods rebuild full "yyyy-MM-dd
 * HH:mm:00" timestamps from those getters plus the inherited hours and minutes, under once or flat
 * in the detail form.
 */
package unnamed;

import android.content.Context;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes a once time period.
 */
public class OnceTimePeriod extends TimePeriod {
    /**
     * The dates carry only the day; the inherited start and end times carry the time of day, and
     * the text and JSON join the two.
     */
    private long startDate;
    private long endDate;

    public OnceTimePeriod() {
        super();
    }

    public OnceTimePeriod(String name, String description, long startTime, long endTime,
                          long startDate, long endDate) {
        super(name, description, startTime, endTime);
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public OnceTimePeriod(String name, String description, int startHours, int startMinutes,
                          int endHours, int endMinutes, int startYear, int startMonth, int startDay,
                          int endYear, int endMonth, int endDay) {
        super(name, description, startHours, startMinutes, endHours, endMinutes);
        // Dates are encoded with AppUtils.dateToMillis and decoded by the getters with
        // calendarFromMillis, so both helpers must agree on month numbering for values to
        // round-trip.
        this.startDate = AppUtils.dateToMillis(startYear, startMonth, startDay);
        this.endDate = AppUtils.dateToMillis(endYear, endMonth, endDay);
    }

    public long getStartDate() {
        return startDate;
    }

    public String getStartDateText() {
        return AppUtils.formatDate(getStartDate());
    }

    public String getEndDateText() {
        return AppUtils.formatDate(getEndDate());
    }

    public long getEndDate() {
        return endDate;
    }

    public int getStartYear() {
        return AppUtils.calendarFromMillis(getStartDate()).get(Calendar.YEAR);
    }

    public int getStartMonth() {
        // Calendar.MONTH counts from 0, so 1 is added to give 1 to 12.
        return AppUtils.calendarFromMillis(getStartDate()).get(Calendar.MONTH) + 1;
    }

    public int getStartDay() {
        return AppUtils.calendarFromMillis(getStartDate()).get(Calendar.DAY_OF_MONTH);
    }

    public int getEndYear() {
        return AppUtils.calendarFromMillis(getEndDate()).get(Calendar.YEAR);
    }

    public int getEndMonth() {
        return AppUtils.calendarFromMillis(getEndDate()).get(Calendar.MONTH) + 1;
    }

    public int getEndDay() {
        return AppUtils.calendarFromMillis(getEndDate()).get(Calendar.DAY_OF_MONTH);
    }

    @Override
    public String describe(Context context) {
        // Each side is the date text, the comma string, then the time text.
        String startText = getStartDateText() + context.getString(ResourceIds.StringIds.comma) + getStartText();
        String endText = getEndDateText() + context.getString(ResourceIds.StringIds.comma) + getEndText();
        return context.getString(ResourceIds.StringIds.time_period_once_format,
                startText, endText);
    }

    /**
     * Return once time object
     */
    public JSONObject toOnceJson() throws JSONException {
        JSONObject jsonObject = toBaseJson();
        JSONObject onceJsonObject = new JSONObject();
        // Example: start hour 9 and minute 5 give a time part of "09:05:00"; seconds are always
        // written as 00.
        String startTime = this.getStartYear() + "-" + AppUtils.padTwoDigits(this.getStartMonth()) + "-" + AppUtils.padTwoDigits(this.getStartDay());
        startTime += " " + AppUtils.padTwoDigits(this.getStartHour()) + ":" + AppUtils.padTwoDigits(this.getStartMinute()) + ":00";
        onceJsonObject.put("once_start", startTime);
        String endTime = this.getEndYear() + "-" + AppUtils.padTwoDigits(this.getEndMonth()) + "-" + AppUtils.padTwoDigits(this.getEndDay());
        endTime += " " + AppUtils.padTwoDigits(this.getEndHour()) + ":" + AppUtils.padTwoDigits(this.getEndMinute()) + ":00";
        onceJsonObject.put("once_end", endTime);
        jsonObject.put("once", onceJsonObject);
        return jsonObject;
    }

    /**
     * Return detail parameters of this period
     */
    public JSONObject toDetailJson6() throws JSONException {
        // Same timestamps as toOnceJson, but written flat beside detail_name and detail_desc
        // instead of under once.
        JSONObject jsonObject = toDetailJson();
        String startTime = this.getStartYear() + "-" + AppUtils.padTwoDigits(this.getStartMonth()) + "-" + AppUtils.padTwoDigits(this.getStartDay());
        startTime += " " + AppUtils.padTwoDigits(this.getStartHour()) + ":" + AppUtils.padTwoDigits(this.getStartMinute()) + ":00";
        jsonObject.put("once_start", startTime);

        String endTime = this.getEndYear() + "-" + AppUtils.padTwoDigits(this.getEndMonth()) + "-" + AppUtils.padTwoDigits(this.getEndDay());
        endTime += " " + AppUtils.padTwoDigits(this.getEndHour()) + ":" + AppUtils.padTwoDigits(this.getEndMinute()) + ":00";
        jsonObject.put("once_end", endTime);
        return jsonObject;
    }
}
