/*
 * Shows a settings screen built from a preference resource that a subclass names, and turns clicks
 * on four optional rows (today's schedule, time slot, status, pickup group) into calls on the
 * bound presenter. onCreate asks the subclass hooks for the rows, keeps them and attaches a click
 * listener to each one found. The presenter later enables or disables those same rows and asks the
 * fragment to open activities by class. The presenter field is shared by every listener, so bind
 * or setPresenter has to run before the first row click, or the listener dereferences null.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.preference.Preference;

public abstract class BaseSettingsFragment extends BasePreferenceFragment implements SettingsContract.View2 {
    /**
     * Set through bind, which SettingsPresenter calls from its constructor; read only inside the
     * click listeners.
     */
    private SettingsContract.Presenter presenter;
    /**
     * Each row field holds whatever the matching find hook returned in onCreate, possibly null;
     * every later use checks for null first.
     */
    private Preference todayPreference;
    private Preference timeslotPreference;
    private Preference statusPreference;
    private Preference pickupGroupPreference;

    @Override
    public Activity getHostActivity() {
        return super.getHostActivity();
    }

    @Override
    public void bind(Object present) {
        // The cast assumes the binder passes a SettingsContract.Presenter; any other type fails
        // here with ClassCastException.
        setPresenter((SettingsContract.Presenter) present);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(getPreferencesResId());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Rows are looked up after super.onCreate; a hook that returns null leaves that row
        // without a listener and makes later enable calls skip it.
        super.onCreate(savedInstanceState);
        todayPreference = findTodayPreference();
        timeslotPreference = findTimeslotPreference();
        statusPreference = findStatusPreference();
        pickupGroupPreference = findPickupGroupPreference();
        if (todayPreference != null) {
            todayPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    presenter.onTodayScheduleClicked();
                    // Returning true reports the click as handled, the same for all four rows.
                    return true;
                }
            });
        }

        if (timeslotPreference != null) {
            timeslotPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    presenter.onTimeslotClicked();
                    return true;
                }
            });
        }

        if (statusPreference != null) {
            statusPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    presenter.onStatusClicked();
                    return true;
                }
            });
        }

        if (pickupGroupPreference != null) {
            pickupGroupPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    presenter.onPickupGroupClicked();
                    return true;
                }
            });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void openActivity(Class activityClass) {
        // Builds an explicit intent from the host activity and the class the presenter chose, so
        // the presenter never touches intents itself.
        Intent intent = new Intent(getHostActivity(), activityClass);
        startActivity(intent);
    }

    @Override
    public void refreshSummary() {

    }

    @Override
    public void setScheduleItemsEnabled(boolean enabled) {
        // Covers the three schedule rows only; the pickup group row is switched separately through
        // setPickupGroupEnabled.
        if (todayPreference != null) {
            todayPreference.setEnabled(enabled);
        }
        if (timeslotPreference != null) {
            timeslotPreference.setEnabled(enabled);
        }
        if (statusPreference != null) {
            statusPreference.setEnabled(enabled);
        }
    }

    @Override
    public void setPickupGroupEnabled(boolean enabled) {
        if (pickupGroupPreference != null) {
            pickupGroupPreference.setEnabled(enabled);
        }
    }

    public void setPresenter(SettingsContract.Presenter presenter) {
        this.presenter = presenter;
    }

    /**
     * Layout resource passed to addPreferencesFromResource in onCreatePreferences.
     */
    protected abstract int getPreferencesResId();

    /**
     * Each find hook may return null; the base class then skips that row for listeners and
     * enabling.
     */
    protected abstract Preference findTodayPreference();

    protected abstract Preference findTimeslotPreference();

    protected abstract Preference findStatusPreference();

    protected abstract Preference findPickupGroupPreference();
}
