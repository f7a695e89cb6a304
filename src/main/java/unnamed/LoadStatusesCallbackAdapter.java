/*
 * Adapts loadStatusesAndTimeSlots' local MyStatusLoader result to a ProgramAndSlotMapCallback,
 * passing both maps through unchanged; an error reaches onResult with a false flag. Unlike the
 * remote listener, it records no user id.
 */
package unnamed;

import java.util.Map;

public final class LoadStatusesCallbackAdapter implements MyStatusLoader.StatusLoadCallback {
    final Callbacks.ProgramAndSlotMapCallback $callback;

    @Override
    public void onLoaded(Map<String, Program> statusMap, Map<String, TimeSlot> timeSlotMap) {
        this.$callback.onProgramsAndSlots((Map)statusMap, (Map)timeSlotMap);
    }

    @Override
    public void onError(String errorMsg) {
        this.$callback.onResult(false, errorMsg);
    }

    LoadStatusesCallbackAdapter(Callbacks.ProgramAndSlotMapCallback callback) {
        this.$callback = callback;
    }
}
