package com.welsanor.inteam.login;

import com.welsanor.chat.activities.RootShareToActivity;
import com.welsanor.frsiplibrary.activities.profile.FrsipProfileActivity;
import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.activities.MainActivity;
import com.welsanor.inteam.login.profile.ProfilesActivity;
import com.welsanor.inteam.share.to.ShareToActivity;

import org.linphone.RootMainActivity;
import org.linphone.setup.RootLoginActivity;

import unnamed.AbstractLoginFragment;
import unnamed.AppLoginFragment;

/**
 * Login screen that plugs the app's own screens and login fragment into the root login activity.
 */

public class LoginActivity extends RootLoginActivity {

    /**
     * Returns the ShareTo activity class.
     *
     * @see ShareToActivity
     */
    @Override
    public Class<? extends RootShareToActivity> getShareToActivity() {
        // Returns the class, not an instance, so it must be a subclass of RootShareToActivity.
        return ShareToActivity.class;
    }

    /**
     * Returns the main activity class.
     *
     * @see MainActivity
     */
    @Override
    public Class<? extends RootMainActivity> getMainActivityClass() {
        return MainActivity.class;
    }

    /**
     * create login fragment with a new object
     *
     * @see AppLoginFragment
     */
    @Override
    public AbstractLoginFragment createLoginFragment() {
        // Builds a new fragment on every call, so no fragment instance is shared between calls.
        return new AppLoginFragment();
    }

    /**
     * Returns the profiles activity class.
     *
     * @see ProfilesActivity
     */
    @Override
    public Class<? extends FrsipProfileActivity> getProfileActivityClass() {
        return ProfilesActivity.class;
    }

    /**
     * @return always false
     */
    @Override
    public boolean shouldAutoLogin() {
        // Constant result; nothing in this class can make it true.
        return false;
    }

    /**
     * The dark shade here and the lighter primary below match the colors used by the other screens
     * of this app.
     */
    @Override
    public int getThemeResId() {
        return R.color.colorPrimaryDark;
    }

    @Override
    public int getButtonColor() {
        return R.color.colorPrimary;
    }
}
