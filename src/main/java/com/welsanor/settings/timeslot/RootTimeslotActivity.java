/*
 * Adapts the generic timeslot screen. The edit mode and target id come from AppUtils, and the
 * priority screen is fixed. The list fragment, both editor classes and the period editor dialog
 * are each forwarded to an abstract method that a concrete screen implements. It tints the status
 * bar after the parent's onCreate has already built the list.
 */
package com.welsanor.settings.timeslot;

import android.os.Bundle;

import com.welsanor.settings.number.status.editor.FrsipStatusEditorActivity;
import com.welsanor.settings.status.editor.RootStatusEditorActivity;
import com.welsanor.settings.timeslot.editor.FrsipTimeslotEditorActivity;
import com.welsanor.settings.timeslot.editor.RootTimeslotEditorActivity;
import com.welsanor.settings.timeslot.priority.FrsipTimeSlotPriorityActivity;
import com.welsanor.settings.timeslot.priority.TimeSlotPriorityActivity;

import unnamed.AppUtils;
import unnamed.BasePeriodEditor;
import unnamed.SectionAdapterFactory;
import unnamed.TimePeriodEditorFragment;
import unnamed.TimeslotsFragment;

public abstract class RootTimeslotActivity extends FrsipTimeslotActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A result of 0 falls back to black; getStatusBarColorRes is called twice and should
        // return the same value.
        AppUtils.setStatusBarColor(this, getStatusBarColorRes() == 0 ? android.R.color.black : getStatusBarColorRes());
    }

    public abstract int getStatusBarColorRes();


    @Override
    protected boolean isEditMode() {
        // Edit mode is on exactly when AppUtils reports HTTP use in the numbering plan.
        return AppUtils.isUseHttpInNumberingPlan(this);
    }

    @Override
    protected int getEditTargetId() {
        // The server time zone value, narrowed to int by the cast, is the id passed to the
        // schedule manager.
        return (int) AppUtils.getServerTimezone(this);
    }

    @Override
    protected Class<? extends FrsipTimeSlotPriorityActivity> getPriorityActivityClass() {
        // This screen does not leave the priority screen to a subclass; it always opens
        // TimeSlotPriorityActivity.
        return TimeSlotPriorityActivity.class;
    }

    @Override
    protected TimeslotsFragment createListFragment() {
        // The SectionAdapterFactory from createTimeslotsFragment is handed to the parent as its
        // list fragment.
        return createTimeslotsFragment();
    }

    public abstract SectionAdapterFactory createTimeslotsFragment();

    @Override
    protected Class<? extends FrsipTimeslotEditorActivity> getEditorActivityClass() {
        return getRootEditorActivityClass();
    }

    public abstract Class<? extends RootTimeslotEditorActivity> getRootEditorActivityClass();

    @Override
    protected Class<? extends FrsipStatusEditorActivity> getStatusEditorActivityClass() {
        return getRootStatusEditorActivityClass();
    }

    public abstract Class<? extends RootStatusEditorActivity> getRootStatusEditorActivityClass();

    @Override
    protected TimePeriodEditorFragment createPlanFragment(boolean isNew) {
        // isNew is true when the parent opens the dialog from onTimeslotEdit and false when it
        // opens it from onPeriodSelected.
        return createEditorFragment(isNew);
    }

    public abstract BasePeriodEditor createEditorFragment(boolean isNew);
}
