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
import unnamed.InteamLoginFragment;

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
    protected Class<? extends RootShareToActivity> i() {
        // Returns the class, not an instance, so it must be a subclass of RootShareToActivity.
        return ShareToActivity.class;
    }

    /**
     * Returns the main activity class.
     *
     * @see MainActivity
     */
    @Override
    protected Class<? extends RootMainActivity> k() {
        return MainActivity.class;
    }

    /**
     * create login fragment with a new object
     *
     * @see InteamLoginFragment
     */
    @Override
    protected AbstractLoginFragment l() {
        // Builds a new fragment on every call, so no fragment instance is shared between calls.
        return new InteamLoginFragment();
    }

    /**
     * Returns the profiles activity class.
     *
     * @see ProfilesActivity
     */
    @Override
    protected Class<? extends FrsipProfileActivity> m() {
        return ProfilesActivity.class;
    }

    /**
     * @return always false
     */
    @Override
    protected boolean a() {
        // Constant result; nothing in this class can make it true.
        return false;
    }

    /**
     * The dark shade here and the lighter primary below match the colors used by the other screens
     * of this app.
     */
    @Override
    protected int g() {
        return R.color.colorPrimaryDark;
    }

    @Override
    protected int h() {
        return R.color.colorPrimary;
    }
}
