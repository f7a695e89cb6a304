/*
 * Adapts loadSchedules' local ScheduleApi result to a SessionListCallback. Sessions and count pass
 * through unchanged with a true third argument, and an error reaches onResult with a false flag.
 */
package unnamed;

import java.util.List;

public final class LoadSchedulesFallbackAdapter implements ScheduleApi.ScheduleListener {
    final Callbacks.SessionListCallback $callback;

    @Override
    public void onSchedule(List<Session> schedules, int count) {
        this.$callback.onSessions((List)schedules, count, true);
    }

    @Override
    public void onError(String errorMsg) {
        this.$callback.onResult(false, errorMsg);
    }

    LoadSchedulesFallbackAdapter(Callbacks.SessionListCallback callback) {
        this.$callback = callback;
    }
}
