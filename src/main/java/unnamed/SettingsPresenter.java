/*
 * Drives the settings view. The constructor binds the presenter to the view, and start runs a
 * first refresh. refresh loads sessions from the ScheduleManager, keeps the list and selected
 * index for subclasses, and reports the outcome through showLoadResult and then refreshSummary.
 * Row clicks become openActivity calls with classes chosen by subclass hooks, except the pickup
 * group, which always opens PickupGroupSelectionActivity.
 */
package unnamed;

import android.content.Context;

import com.welsanor.settings.number.status.FrsipStatusActivity;
import com.welsanor.settings.pickupgroup.PickupGroupSelectionActivity;
import com.welsanor.settings.timeslot.FrsipTimeslotActivity;
import com.welsanor.settings.today.schedule.FrsipTodayScheduleActivity;

import java.util.ArrayList;
import java.util.List;

public abstract class SettingsPresenter implements SettingsContract.Presenter {
    private static final String TAG = "ajy";
    protected Context context;
    private final SettingsContract.View2 view;
    private ScheduleManager repository;
    private List<Session> items = new ArrayList<>();
    /**
     * Keeps its initial value until the first page of sessions arrives.
     */
    private int selectedIndex = 99;

    public SettingsPresenter(Context context, SettingsContract.View2 view, ScheduleManager repository) {
        this.context = context;
        this.view = view;
        // Binding in the constructor sets the view's presenter before any row click can reach it.
        this.view.bind(this);
        this.repository = repository;
    }

    /**
     * The screen's start is a first refresh.
     */
    @Override
    public void start() {
        refresh();
    }

    @Override
    public void refresh() {
        repository.refreshSchedule(new Callbacks.SessionPageCallback() {
            @Override
            public void onSessionPage(List<Session> sessions, int selectedIndex) {
                // The list reference is replaced with the one from the callback on each page.
                items = sessions;
                SettingsPresenter.this.selectedIndex = selectedIndex;
                // The schedule, time slot and status rows open once the numbering plan loaded.
                view.setScheduleItemsEnabled(true);
                // The page path passes true as the first flag, false as the second and an empty
                // message.
                showLoadResult(true, false, "");
                view.refreshSummary();
            }

            @Override
            public void onResult(boolean success, String message) {
                // The result path passes false first and forwards the callback's success and
                // message; it does not enable the schedule rows.
                showLoadResult(false, success, message);
                view.refreshSummary();
            }
        });
    }

    protected abstract void showLoadResult(boolean success, boolean hasData, String message);

    @Override
    public void onTodayScheduleClicked() {
        view.openActivity(getTodayScheduleClass());
    }

    protected abstract Class<? extends FrsipTodayScheduleActivity> getTodayScheduleClass();

    @Override
    public void onTimeslotClicked() {
        view.openActivity(getTimeslotClass());
    }

    protected abstract Class<? extends FrsipTimeslotActivity> getTimeslotClass();

    @Override
    public void onStatusClicked() {
        view.openActivity(getStatusClass());
    }

    protected abstract Class<? extends FrsipStatusActivity> getStatusClass();

    @Override
    public void onPickupGroupClicked() {
        view.openActivity(PickupGroupSelectionActivity.class);
    }

    /**
     * Returns the stored list itself, so subclasses see the latest page.
     */
    protected List<Session> getItems() {
        return items;
    }

    protected int getSelectedIndex() {
        return selectedIndex;
    }
}
