/*
 * Gives the shared splash base its layout, the dark primary status bar color and LoginActivity as
 * the screen to go to next.
 */
package com.welsanor.inteam.activities;

import android.os.Bundle;

import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.login.LoginActivity;

import org.linphone.RootSplashActivity;
import org.linphone.setup.RootLoginActivity;

public class SplashActivity extends RootSplashActivity {



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Adds no behavior of its own; start-up is left entirely to the base.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected Class<? extends RootLoginActivity> getNextActivityClass() {
        return LoginActivity.class;
    }

    @Override
    protected int getStatusBarColor() {
        return R.color.colorPrimaryDark;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_splash;
    }
}
