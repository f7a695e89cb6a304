/*
 * Models a time window that repeats every day, rendering it as text through string resources and
 * as two JSON shapes, one nested and one flat, in the same style as the other period types.
 */
package unnamed;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes a daily time period.
 */
public class DailyPeriod extends TimePeriod {

    public DailyPeriod() {
        super();
    }

    public DailyPeriod(String name, String description, long startTime, long endTime) {
        super(name, description, startTime, endTime);
    }

    public DailyPeriod(String name, String description, int startHours, int startMinutes,
                       int endHours, int endMinutes) {
        super(name, description, startHours, startMinutes, endHours, endMinutes);
    }

    @Override
    public String describe(Context context) {
        // The all-day form leaves out the times; isAllDay holds only for a start of 00:00 and an
        // end of 23:59.
        if (isAllDay()) {
            return context.getString(ResourceIds.StringIds.time_period_daily_format_all_day);
        } else {
            return context.getString(ResourceIds.StringIds.time_period_daily_format,
                    getStartText(), getEndText());
        }
    }

    /**
     * Return daily object
     */
    public JSONObject toDailyJson() throws JSONException {
        // Example: 08:00 to 17:30 yields name, description and a daily object with time
        // "08:00-17:30".
        JSONObject jsonObject = toBaseJson();
        JSONObject dailyObject = new JSONObject();
        dailyObject.put("time", getTimeRangeText());
        jsonObject.put("daily", dailyObject);
        return jsonObject;
    }

    /**
     * Return detail parameters of this period
     */
    public JSONObject toDetailJson2() throws JSONException {
        // Unlike toDailyJson, the time goes flat beside detail_name and detail_desc.
        JSONObject jsonObject = toDetailJson();
        jsonObject.put("time", this.getTimeRangeText());
        return jsonObject;
    }
}
