/*
 * Adapts the generic today-schedule screen. Its overridable flag and plan id come from AppUtils,
 * and each factory the parent asks for is forwarded to an abstract method with a narrower return
 * type that a concrete screen implements. After the parent's onCreate has run, it tints the status
 * bar.
 */
package com.welsanor.settings.schedule;

import android.os.Bundle;

import com.welsanor.settings.number.status.FrsipStatusActivity;
import com.welsanor.settings.status.RootStatusActivity;
import com.welsanor.settings.timeslot.FrsipTimeslotActivity;
import com.welsanor.settings.timeslot.RootTimeslotActivity;
import com.welsanor.settings.today.schedule.FrsipTodayScheduleActivity;

import unnamed.AppUtils;
import unnamed.BaseStepItemHolder;
import unnamed.BaseStepItemView;
import unnamed.OverrideFragment;
import unnamed.StatusFragment2;

public abstract class RootTodayScheduleActivity extends FrsipTodayScheduleActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A result of 0 from deactivateOverride falls back to black. The method is called twice,
        // so it should return the same value each time.
        AppUtils.setStatusBarColor(this, deactivateOverride() == 0 ? android.R.color.black : deactivateOverride());
    }

    public abstract int deactivateOverride();

    @Override
    protected boolean isOverridable() {
        // Overriding is allowed exactly when AppUtils reports HTTP use in the numbering plan.
        return AppUtils.isUseHttpInNumberingPlan(this);
    }

    @Override
    protected int getPlanId() {
        // The server time zone value is narrowed to int by the cast and used as the plan id.
        return (int) AppUtils.getServerTimezone(this);
    }

    @Override
    protected Class<? extends FrsipTimeslotActivity> getTimeslotActivityClass() {
        // The RootTimeslotActivity subtype returned by showOverrideDialog satisfies the parent's
        // FrsipTimeslotActivity bound.
        return showOverrideDialog();
    }

    public abstract Class<? extends RootTimeslotActivity> showOverrideDialog();

    @Override
    protected Class<? extends FrsipStatusActivity> getStatusActivityClass() {
        return refreshTabs();
    }

    public abstract Class<? extends RootStatusActivity> refreshTabs();

    @Override
    protected StatusFragment2 createScheduleFragment() {
        // The BaseStepItemView from putExtras is handed to the parent as its schedule fragment.
        return putExtras();
    }

    public abstract BaseStepItemView putExtras();

    @Override
    protected OverrideFragment createOverrideDialog() {
        // The BaseStepItemHolder from ignoreCacrash becomes the parent's override dialog.
        return ignoreCacrash();
    }

    public abstract BaseStepItemHolder ignoreCacrash();
}
