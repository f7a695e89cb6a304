package com.welsanor.inteam.settings.schedule;

import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.settings.status.StatusActivity;
import com.welsanor.inteam.settings.timeslot.TimeslotActivity;
import com.welsanor.settings.schedule.RootTodayScheduleActivity;
import com.welsanor.settings.status.RootStatusActivity;
import com.welsanor.settings.timeslot.RootTimeslotActivity;

import unnamed.BaseStepItemHolder;
import unnamed.BaseStepItemView;
import unnamed.ScheduleFactory;
import unnamed.StatusItemFactory;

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
    protected BaseStepItemView getScheduleModel() {
        // Delegates to ScheduleFactory; this class keeps no model of its own.
        return ScheduleFactory.create();
    }

    @Override
    protected int getThemeColorRes() {
        return R.color.colorPrimaryDark;
    }

    @Override
    protected int getPrimaryColorRes() {
        return R.color.colorPrimary;
    }

    // framework (android.R.color) resource ids
    @Override
    protected int getSecondaryTextColorRes() {
        // These three ids are the same ones CreateConversationActivity returns; keep both screens
        // in step.
        return 17170440;
    }

    @Override
    protected int getTextColorRes() {
        // Text and icon share one framework id; changing one alone makes them differ.
        return 17170443;
    }

    @Override
    protected int getIconColorRes() {
        return 17170443;
    }

    /**
     * @return timeslot model from {@link StatusItemFactory}
     *
     * @see StatusItemFactory
     */
    @Override
    protected BaseStepItemHolder getTimeslotModel() {
        // The timeslot model comes from StatusItemFactory.getStatusColor, not from a create
        // method.
        return StatusItemFactory.getStatusColor();
    }

    @Override
    protected Class<? extends RootTimeslotActivity> l() {
        // Both links point to this app's settings screens, TimeslotActivity and StatusActivity.
        return TimeslotActivity.class;
    }

    @Override
    protected Class<? extends RootStatusActivity> m() {
        return StatusActivity.class;
    }

}
