/*
 * Configures the login screen base with ProfilesActivity as the profile screen, fragment_login as
 * the layout and colorPrimary as the theme color.
 */
package unnamed;

import com.welsanor.frsiplibrary.activities.profile.FrsipProfileActivity;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.login.profile.ProfilesActivity;

public class AppLoginFragment extends AbstractLoginFragment {
    @Override
    protected Class<? extends FrsipProfileActivity> getProfileActivityClass() {
        return ProfilesActivity.class;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_login;
    }

    @Override
    protected int getThemeColor() {
        return R.color.colorPrimary;
    }
}
