package unnamed;

import java.util.List;

/**
 * The time slot list screen: the view shows every slot as a section header followed by its
 * periods; the presenter loads the slots and turns the user's clicks into the host's actions.
 */
public interface TimeslotContract {

    interface TimeslotView extends ActivityBinding<TimeslotPresenter> {
        /**
         * @param periods  one row per period, slot after slot
         * @param sections one header per slot, at the index of its first period in periods
         */
        void showTimeslots(List<TimeslotAdapter.TimeslotItem> periods, List<SectionedAdapter.Section> sections);

        void showToast(String message);

        void showSnackbar(String message);

        void showTimeZoneError(String message);

        void hideTimeZoneError();
    }

    interface TimeslotPresenter {
        /** Loads the slots (again when they are stale) and shows them. */
        void start();

        /** The header of a slot was clicked. */
        void onTimeslotClicked(TimeSlot timeSlot);

        /** The header's add button was pressed: a new period for the slot. */
        void onTimeslotLongClicked(TimeSlot timeSlot);

        /** The status shown under a slot was clicked; selected is the status id. */
        void onTimeZoneChanged(String selected);

        /** A period row was clicked; index is the period's index within its slot. */
        void onPeriodSelected(TimeSlot timeSlot, TimePeriod period, int index);
    }
}
