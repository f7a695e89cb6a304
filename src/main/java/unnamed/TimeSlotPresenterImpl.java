/*
 * Loads time slots from a ScheduleManager and hands copies to the view, binding itself to the view
 * in the constructor. start loads on its first call and afterwards only when the loader reports
 * stale data.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class TimeSlotPresenterImpl implements TimeSlotContract.TimeSlotPresenter {
    private static final String TAG = "amk";
    private final TimeSlotContract.TimeSlotView view;
    private ScheduleManager loader;
    private Context context;
    private boolean firstLoad = true;

    public TimeSlotPresenterImpl(Context context, TimeSlotContract.TimeSlotView view, ScheduleManager loader) {
        this.context = context;
        this.view = view;
        this.view.bind(this);
        this.loader = loader;
    }

    @Override
    public void start() {
        if (firstLoad || loader.isStale()) {
            loader.loadLessonList(new Callbacks.TimeSlotListCallback() {

                @Override
                public void onTimeSlots(List<TimeSlot> list) {
                    // Work on copies so the loader's own items stay untouched
                    List<TimeSlot> local = new ArrayList<>();
                    for (TimeSlot timeSlot : list) {
                        local.add(TimeSlot.copyOf(timeSlot));
                    }
                    // The view may no longer be ready when the callback arrives, in which case
                    // results and messages are dropped.
                    if (view.isReady()) {
                        view.showTimeSlots(local);
                    }
                }

                @Override
                public void onResult(boolean denied, String str) {
                    if (view.isReady()) {
                        // Only a denied result produces a message; any other result is ignored.
                        if (!denied) {
                            return;
                        }

                        view.showMessage(context.getString(R.string.numbering_plan_no_permission_message));
                    }
                }


            });
            // Cleared as soon as the request is made, not when results arrive, so a later start
            // before any callback reloads only if the loader is stale.
            firstLoad = false;
        }
    }


    @Override
    public List<TimeSlot> getTimeSlots() {
        return view.getTimeSlots();
    }

}
