package com.welsanor.settings.timeslot.priority;

import android.os.Bundle;

import unnamed.AppResources;
import unnamed.TimeSlotFragment;
import unnamed.TimeSlotFragmentImpl;
import unnamed.AppUtils;

/**
 * Concrete priority screen. It takes its theme values from AppUtils, uses the default fragment
 * and sets a primary dark status bar.
 */
public class TimeSlotPriorityActivity extends FrsipTimeSlotPriorityActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after the base onCreate, so the toolbar and fragment are already set up.
        AppUtils.setStatusBarColor(this, AppResources.ColorRes.colorPrimaryDark);
    }

    @Override
    protected boolean isDarkTheme() {
        return AppUtils.isUseHttpInNumberingPlan(this);
    }

    @Override
    protected int getThemeColor() {
        return (int) AppUtils.getServerTimezone(this);
    }

    @Override
    protected TimeSlotFragment createFragment() {
        return TimeSlotFragmentImpl.newInstance();
    }
}
