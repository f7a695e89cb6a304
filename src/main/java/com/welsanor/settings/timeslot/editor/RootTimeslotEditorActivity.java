package com.welsanor.settings.timeslot.editor;

import android.os.Bundle;

import unnamed.TimePeriodEditorFragment;
import unnamed.BasePeriodEditor;
import unnamed.AppUtils;

/**
 * Takes its theme values from AppUtils and leaves building the period dialog to subclasses.
 */
public abstract class RootTimeslotEditorActivity extends FrsipTimeslotEditorActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A status bar resource of 0 from the subclass falls back to black.
        AppUtils.setStatusBarColor(this, getStatusBarColorRes() == 0 ? android.R.color.black : getStatusBarColorRes());
    }

    @Override
    protected boolean isDarkTheme() {
        return AppUtils.isUseHttpInNumberingPlan(this);
    }

    @Override
    protected int getThemeColor() {
        // The AppUtils value is narrowed to int to fit the theme colour parameter.
        return (int) AppUtils.getServerTimezone(this);
    }

    @Override
    protected TimePeriodEditorFragment createPeriodDialog(boolean addPeriod) {
        return buildPeriodDialog(addPeriod);
    }

    public abstract int getStatusBarColorRes();

    public abstract BasePeriodEditor buildPeriodDialog(boolean addPeriod);
}
