/*
 * Gives the base conference screen colorPrimary as its theme override.
 */
package unnamed;

import com.welsanor.inc.inteam.R;

public final class AppConferenceFragment extends BaseConferenceFragment {

    @Override
    public int getThemeOverride() {
        return R.color.colorPrimary;
    }
}
