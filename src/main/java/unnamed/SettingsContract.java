package unnamed;

/**
 * Contract between the settings view and its presenter.
 */
public interface SettingsContract {

    /**
     * Each click callback matches one preference row wired up in BaseSettingsFragment.
     */
    interface Presenter extends unnamed.Presenter {

        void onTodayScheduleClicked();

        void onTimeslotClicked();

        void onStatusClicked();

        void onPickupGroupClicked();
    }

    /**
     * The view only opens screens and toggles rows; loading and choosing the screen classes belong
     * to the presenter.
     */
    interface View2 extends ActivityBinding<Presenter> {

        void openActivity(Class activityClass);

        void refreshSummary();

        void setScheduleItemsEnabled(boolean enabled);

        void setPickupGroupEnabled(boolean enabled);
    }
}
