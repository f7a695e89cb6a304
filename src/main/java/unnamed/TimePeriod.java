/*
 * Common base for the period types, holding a name, a description and a start and end time kept as
 * milliseconds from midnight. Hours and minutes are derived by whole-hour truncation and used for
 * HH:MM range text and the all-day check. The base also starts the two JSON shapes that subclasses
 * extend: name and description from toBaseJson, detail_name and detail_desc from toDetailJson.
 */
package unnamed;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract superclass for different types of time period rules.
 */
public abstract class TimePeriod {
    private String name;
    private String description;
    private long startTime;
    private long endTime;

    public TimePeriod() {
        // Only description gets a default; name stays null, and JSONObject.put drops a key whose
        // value is null, so toBaseJson then has no name key.
        this.description = "";
    }

    public TimePeriod(String name, String description, long startTime, long endTime) {
        this.name = name;
        this.description = description;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public TimePeriod(String name, String description, int startHours, int startMinutes,
                      int endHours, int endMinutes) {
        this.name = name;
        this.description = description;
        this.startTime = AppUtils.hoursMinutesToMillis(startHours, startMinutes);
        this.endTime = AppUtils.hoursMinutesToMillis(endHours, endMinutes);
    }

    public String getName() {
        return name;
    }

    public Spanned getNameHtml() {
        return Html.fromHtml(name);
    }

    public String getDescription() {
        return description;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public abstract String describe(Context context);

    public String getStartText() {
        return AppUtils.formatMillisAsTime(getStartTime());
    }

    public String getEndText() {
        return AppUtils.formatMillisAsTime(getEndTime());
    }

    public boolean isAllDay() {
        // Example: 23:59 is 86,340,000 ms, or 1439 minutes; toMinutes truncates, so any end within
        // that minute counts, while an end of 24:00 does not.
        return getStartTime() == 0 && TimeUnit.MILLISECONDS.toMinutes(getEndTime()) == 24 * 60 - 1;
    }

    public int getStartHour() {
        return (int) TimeUnit.MILLISECONDS.toHours(getStartTime());
    }

    public int getStartMinute() {
        // Example: 9:30 is 34,200,000 ms; removing 9 whole hours leaves 1,800,000 ms, or 30
        // minutes.
        return (int) TimeUnit.MILLISECONDS.toMinutes(getStartTime()
                - TimeUnit.HOURS.toMillis(getStartHour()));
    }

    public int getEndHour() {
        return (int) TimeUnit.MILLISECONDS.toHours(getEndTime());
    }

    public int getEndMinute() {
        return (int) TimeUnit.MILLISECONDS.toMinutes(getEndTime()
                - TimeUnit.HOURS.toMillis(getEndHour()));
    }

    protected JSONObject toBaseJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("name", getName());
        jsonObject.put("description", getDescription());
        return jsonObject;
    }

    protected JSONObject toDetailJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("detail_name", getName());
        jsonObject.put("detail_desc", getDescription());
        return jsonObject;
    }

    /**
     * @return time range in format HH:MM-HH:MM
     */
    protected String getTimeRangeText() {
        // Example: 9:05 to 17:30 gives "09:05-17:30".
        String timeRange = AppUtils.padTwoDigits(getStartHour()) + ":" + AppUtils.padTwoDigits(getStartMinute())
                + "-" + AppUtils.padTwoDigits(getEndHour()) + ":" + AppUtils.padTwoDigits(getEndMinute());
        return timeRange;
    }
}
