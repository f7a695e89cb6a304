/*
 * Pairs a view that displays time-slot lists and messages with a presenter; both sides can return
 * the current time-slot list.
 */
package unnamed;

import java.util.List;

public interface TimeSlotContract {

    interface TimeSlotView extends ActivityBinding<TimeSlotPresenter> {
        void showTimeSlots(List<TimeSlot> list);

        void showMessage(String message);

        List<TimeSlot> getTimeSlots();
    }

    interface TimeSlotPresenter extends Presenter {
        List<TimeSlot> getTimeSlots();
    }
}
