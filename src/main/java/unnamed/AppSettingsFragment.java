package unnamed;

import com.welsanor.inc.inteam.R;

public class AppSettingsFragment extends SettingsPreferenceFragment implements AppUiCallbacks {

    @Override
    protected int numberingPlanLayoutRes() {
        return R.string.about_inteam;
    }
}
