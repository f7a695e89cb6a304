package com.welsanor.meet.me;

import android.os.Bundle;
import android.support.annotation.ColorRes;

import com.welsanor.meetMe.conference.FrsipConferenceActivity;

import unnamed.AppUtils;

/**
 * Hosts the main conference screen
 */

public abstract class RootConferenceActivity extends FrsipConferenceActivity {
    /**
     * Zero means no status bar color was given, and platform black is used instead.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setUpPresenter() is called twice, so it must return the same value on every call.
        int resolvedColor = setUpPresenter() == 0 ?
                android.R.color.black
                : setUpPresenter();
        AppUtils.setStatusBarColor(this, resolvedColor);
    }

    /**
     * @return the resource ID of the color to display the status bar with.
     */
    @ColorRes
    protected abstract int setUpPresenter();
}
