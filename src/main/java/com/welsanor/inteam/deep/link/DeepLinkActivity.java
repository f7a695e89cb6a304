/*
 * Tells the shared deep link base which splash and main activities this app uses, namely
 * SplashActivity and MainActivity from the activities package.
 */
package com.welsanor.inteam.deep.link;

import com.welsanor.deep.link.RootDeepLinkActivity;
import com.welsanor.inteam.activities.MainActivity;
import com.welsanor.inteam.activities.SplashActivity;

import org.linphone.RootMainActivity;
import org.linphone.RootSplashActivity;

public class DeepLinkActivity extends RootDeepLinkActivity {

    @Override
    protected Class<? extends RootSplashActivity> getSplashActivityClass() {
        return SplashActivity.class;
    }

    @Override
    protected Class<? extends RootMainActivity> getMainActivityClass() {
        return MainActivity.class;
    }
}
