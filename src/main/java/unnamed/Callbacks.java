/*
 * Declares the listener interfaces that report the outcome of asynchronous operations back to
 * their callers. Each one has onResult(success, message). The ones extending Callback add a method
 * that hands over data such as program or time-slot maps, session pages or session lists. The rest
 * pair onResult with onComplete, or, for ToggleCallback, with onToggled carrying the new enabled
 * state.
 */
package unnamed;

import java.util.List;
import java.util.Map;

public interface Callbacks    {

    /**
     * Common parent of the data-carrying callbacks, so code that only reports success or failure
     * can take any of them as a Callback.
     */
    interface Callback {
        void onResult(boolean success, String message);
    }
	
	interface ProgramMapCallback extends Callback {
        void onPrograms(Map<String, Program> programMap);
    }

    interface TimeSlotMapCallback extends Callback {
        void onTimeSlotMap(Map<String, TimeSlot> timeSlotMap);
    }
	
	interface TimeSlotListCallback extends Callback {
        void onTimeSlots(List<TimeSlot> timeSlots);
    }

    interface SessionPageCallback extends Callback {
        void onSessionPage(List<Session> sessions, int pageDays);
    }
	
	interface ProgramAndSlotMapCallback extends Callback {
        void onProgramsAndSlots(Map<String, Program> programMap, Map<String, TimeSlot> timeSlotMap);
    }
	
	interface SessionListCallback extends Callback {
        void onSessions(List<Session> sessions, int pageDays, boolean isToday);
    }

    /**
     * This interface and the ones after it do not extend Callback, so they cannot be passed where
     * a Callback is expected even though onResult has the same signature.
     */
    interface CancelCallback {
        void onResult(boolean success, String message);
        void onComplete();
    }

    interface UpdateCallback {
        void onResult(boolean success, String message);
        void onComplete();
    }

    interface SyncCallback {
        void onResult(boolean success, String message);
        void onComplete();
    }

    interface ToggleCallback {
        void onResult(boolean success, String message);
        void onToggled(boolean enabled);
    }

    interface LoadCallback {
        void onResult(boolean success, String message);
        void onComplete();
    }

    interface RefreshCallback {
        void onResult(boolean success, String message);
        void onComplete();
    }

    interface DeleteCallback {
        void onResult(boolean success, String message);
        void onComplete();
    }

    interface SaveCallback {
        void onResult(boolean success, String message);
        void onComplete();
    }
}
