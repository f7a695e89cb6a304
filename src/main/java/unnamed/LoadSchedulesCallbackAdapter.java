/*
 * Adapts loadSchedules' remote ScheduleTimeline result to a SessionListCallback. It rewrites every
 * session's four times before handing the list on with a false third argument. Errors pass their
 * flag and message to onResult.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class LoadSchedulesCallbackAdapter implements ScheduleTimeline.ScheduleListener {
    final Callbacks.SessionListCallback $callback;

    @Override
    public void onTimelineLoaded(ArrayList<Session> schedulesList, int count) {
        Iterator iterator = schedulesList.iterator();

        // Reduce each time to its hour and minute of the day
        while(iterator.hasNext()) {
            Session schedule = (Session)iterator.next();
            long originalStart = schedule.getOriginalStart();
            // The new value is hoursMinutesToMillis of only the hour-of-day and minute read from
            // the time's calendar, so the date, seconds and milliseconds are not passed on. The
            // Session objects are changed in place, so the list the callback receives holds the
            // rewritten values.
            schedule.setOriginalStart(AppUtils.hoursMinutesToMillis(AppUtils.calendarFromMillis(originalStart).get(11), AppUtils.calendarFromMillis(originalStart).get(12)));
            long start = schedule.getStart();
            schedule.setStart(AppUtils.hoursMinutesToMillis(AppUtils.calendarFromMillis(start).get(11), AppUtils.calendarFromMillis(start).get(12)));
            long originalEnd = schedule.getOriginalEnd();
            schedule.setOriginalEnd(AppUtils.hoursMinutesToMillis(AppUtils.calendarFromMillis(originalEnd).get(11), AppUtils.calendarFromMillis(originalEnd).get(12)));
            long end = schedule.getEnd();
            schedule.setEnd(AppUtils.hoursMinutesToMillis(AppUtils.calendarFromMillis(end).get(11), AppUtils.calendarFromMillis(end).get(12)));
        }

        // An empty list skips the loop and is forwarded as is. The count is passed through exactly
        // as ScheduleTimeline supplied it. The false third argument is what separates this result
        // from the local path, which passes true.
        this.$callback.onSessions((List)schedulesList, count, false);
    }

    @Override
    public void onError(boolean success, String errorMsg) {
        this.$callback.onResult(success, errorMsg);
    }

    LoadSchedulesCallbackAdapter(Callbacks.SessionListCallback callback) {
        this.$callback = callback;
    }
}
