/*
 * Settings screen that uses preference_widget_about as its numbering plan layout.
 */
package unnamed;

import com.welsanor.inc.inteam.R;

public class AppSettingsFragment extends SettingsPreferenceFragment implements AppUiCallbacks {

    @Override
    protected int numberingPlanLayoutRes() {
        return R.layout.preference_widget_about;
    }
}
