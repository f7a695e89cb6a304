package com.welsanor.inteam.settings.schedule;

import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.settings.status.StatusActivity;
import com.welsanor.inteam.settings.timeslot.TimeslotActivity;
import com.welsanor.settings.schedule.RootTodayScheduleActivity;
import com.welsanor.settings.status.RootStatusActivity;
import com.welsanor.settings.timeslot.RootTimeslotActivity;

import unnamed.BaseStepItemHolder;
import unnamed.BaseStepItemView;
import unnamed.AppStepItemView;
import unnamed.AppStepItemHolder;

/**
 * today's schedule activity class
 */

public class TodayScheduleActivity extends RootTodayScheduleActivity {

    /**
     * @return schedule model from {@link ScheduleFactory}
     *
     * @see ScheduleFactory
     */
    @Override
    public BaseStepItemView putExtras() {
        // Delegates to AppStepItemView; this class keeps no model of its own.
        return AppStepItemView.create();
    }

    @Override
    public int deactivateOverride() {
        return R.color.colorPrimaryDark;
    }

    @Override
    public int getTabBackgroundColor() {
        return R.color.colorPrimary;
    }

    // framework (android.R.color) resource ids
    @Override
    public int getTabTextColor() {
        // These three ids are the same ones CreateConversationActivity returns; keep both screens
        // in step.
        return 17170440;
    }

    @Override
    public int getTabTextSelectedColor() {
        // Text and icon share one framework id; changing one alone makes them differ.
        return 17170443;
    }

    @Override
    public int getTabIndicatorColor() {
        return 17170443;
    }

    /**
     * @return timeslot model from {@link StatusItemFactory}
     *
     * @see StatusItemFactory
     */
    @Override
    public BaseStepItemHolder ignoreCacrash() {
        // The timeslot model comes from AppStepItemHolder.getStatusColor, not from a create
        // method.
        return AppStepItemHolder.getStatusColor();
    }

    @Override
    public Class<? extends RootTimeslotActivity> showOverrideDialog() {
        // Both links point to this app's settings screens, TimeslotActivity and StatusActivity.
        return TimeslotActivity.class;
    }

    @Override
    public Class<? extends RootStatusActivity> refreshTabs() {
        return StatusActivity.class;
    }

}
