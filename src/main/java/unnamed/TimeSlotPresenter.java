/*
 * Loads time slots through the ScheduleManager and turns them into a flat list of period items
 * plus section headers for the view. It also shows or hides a time zone message. Loading happens
 * on the first start or whenever the manager reports stale data. User actions go to the Listener
 * through a shared canClick flag that debounceClicks keeps false for 1000 ms after each handled
 * action.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TimeSlotPresenter implements TimeslotContract.TimeslotPresenter {
    private static final String TAG = "ama";
    private Context context;
    private final TimeslotContract.TimeslotView view;
    private ScheduleManager scheduleManager;
    private boolean firstLoad = true;
    private Listener listener;
    /**
     * Cleared by debounceClicks and set again by a delayed Handler task, so actions in the
     * meantime are ignored.
     */
    private boolean canClick = true;

    public TimeSlotPresenter(Context context, TimeslotContract.TimeslotView view,
                             ScheduleManager scheduleManager, Listener listener) {
        this.context = context;
        this.view = view;
        view.bind(this);
        this.scheduleManager = scheduleManager;
        this.listener = listener;
    }

    @Override
    public void start() {
        // The time zone check below still runs on every start, even when no reload happens.
        if (firstLoad || scheduleManager.isStale()) {
            scheduleManager.loadLessons(new Callbacks.TimeSlotMapCallback() {
                @Override
                public void onTimeSlotMap(Map<String, TimeSlot> timeSlots) {
                    List<TimeslotAdapter.TimeslotItem> d = new ArrayList<>();
                    List<SectionedAdapter.Section> sections = new ArrayList<>();
                    // prev holds the key of the previous slot, so its rule count can be added
                    // before the current header is placed.
                    String prev = "";
                    int count = 0;
                    for (Map.Entry<String, TimeSlot> entry : timeSlots.entrySet()) {
                        // For the first entry no previous slot is recorded, so the header starts
                        // at 0. Example: slots with 3 and 2 rules give sections at 0 and 3 and
                        // five period items.
                        if (prev.length() == 0) {
                            count = 0;
                        } else {
                            // The previous slot is looked up in the map by its getKey value, so
                            // that key must be its map key.
                            count += timeSlots.get(prev).getRules().size();
                        }
                        sections.add(new SectionedAdapter.Section(count, entry.getValue()));
                        for (
                                int j = 0; j < entry.getValue()
                                .getRules()
                                .size(); j++
                                ) {
                            TimePeriod lesson = (TimePeriod) entry.getValue()
                                    .getRules()
                                    .get(j);
                            d.add(new TimeslotAdapter.TimeslotItem(entry.getValue(), lesson, j));
                        }
                        prev = entry.getValue().getKey();
                    }
                    // The callback can arrive after the view is gone, so results are pushed only
                    // while the view is ready.
                    if (view.isReady()) {
                        view.showTimeslots(d, sections);
                    }
                }

                @Override
                public void onResult(boolean success, String message) {
                    if (success) {
                        if (view.isReady()) {
                            view.showToast(context.getString(R.string.numbering_plan_no_permission_message));
                        }
                    }
                }
            });

            firstLoad = false;
        }

        // The "z" pattern formats the source time as a time zone name, which is inserted into the
        // message.
        if (scheduleManager.isSourceBusy()) {
            String tz = new SimpleDateFormat(
                    "z",
                    Locale.getDefault()
            ).format(scheduleManager.getSourceTime());
            String msg = context.getString(R.string.server_time_zone_different, tz);
            view.showTimeZoneError(msg);
        } else {
            view.hideTimeZoneError();
        }
    }

    @Override
    public void onTimeslotClicked(TimeSlot timeSlot) {
        // Each handled action starts the debounce, and repeats within one second are dropped.
        if (listener != null && canClick) {
            listener.onTimeslotSelected(timeSlot.getKey());
            debounceClicks();
        }
    }

    @Override
    public void onTimeZoneChanged(String selected) {
        if (listener != null && canClick) {
            listener.onTimeZoneChanged(selected);
            debounceClicks();
        }
    }

    @Override
    public void onTimeslotLongClicked(TimeSlot timeSlot) {
        if (canClick) {
            // Owned slots only show a snackbar. The debounce starts in both cases, even when no
            // listener is set.
            if (!timeSlot.isOwned()) {
                if (listener != null) {
                    listener.onTimeslotEdit(timeSlot);
                }
            } else {
                showCannotEditMessage();
            }
            debounceClicks();
        }
    }

    @Override
    public void onPeriodSelected(TimeSlot timeSlot, TimePeriod period, int index) {
        if (listener != null && canClick) {
            listener.onPeriodSelected(timeSlot, period, index);
            debounceClicks();
        }
    }

    private void debounceClicks() {
        canClick = false;
        // A Handler built here posts to the looper of the calling thread and sets canClick back to
        // true after 1000 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                canClick = true;
            }
        }, 1000);
    }

    private void showCannotEditMessage() {
        view.showSnackbar(context.getString(R.string.global_time_slot_cannot_be_edited));
    }

    public interface Listener {
        void onTimeslotEdit(TimeSlot slot);

        void onPeriodSelected(TimeSlot timeSlot, TimePeriod period, int index);

        void onTimeslotSelected(String key);

        void onTimeZoneChanged(String display);
    }
}
