/*
 * Adapts the generic status list screen. The SIP flag and account id come from AppUtils, and the
 * editor class, list fragment and edit dialog are each forwarded to an abstract method that a
 * concrete screen implements. It tints the status bar once the parent's onCreate has run.
 */
package com.welsanor.settings.status;

import android.os.Bundle;

import com.welsanor.settings.number.status.FrsipStatusActivity;
import com.welsanor.settings.number.status.editor.FrsipStatusEditorActivity;
import com.welsanor.settings.status.editor.RootStatusEditorActivity;

import unnamed.AppUtils;
import unnamed.BaseFragment2;
import unnamed.BaseStepEditorFragment;
import unnamed.BaseStepsAdapter;
import unnamed.StepEditorFragment;

public abstract class RootStatusActivity extends FrsipStatusActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A theme id of 0 falls back to black. getThemeResId is called twice and should return the
        // same value both times.
        AppUtils.setStatusBarColor(this, getThemeResId() == 0 ? android.R.color.black : getThemeResId());
    }

    public abstract int getThemeResId();

    @Override
    protected boolean isSipEnabled() {
        // SIP counts as enabled exactly when AppUtils reports HTTP use in the numbering plan.
        return AppUtils.isUseHttpInNumberingPlan(this);
    }

    @Override
    protected int getAccountId() {
        // The server time zone value, narrowed to int by the cast, serves as the account id.
        return (int) AppUtils.getServerTimezone(this);
    }

    @Override
    protected Class<? extends FrsipStatusEditorActivity> getEditorClass() {
        return getEditorActivityClass();
    }

    public abstract Class<? extends RootStatusEditorActivity> getEditorActivityClass();

    @Override
    protected BaseFragment2 createListFragment() {
        // The BaseStepsAdapter from getStatusModel is handed to the parent as its list fragment.
        return getStatusModel();
    }

    public abstract BaseStepsAdapter getStatusModel();

    @Override
    protected BaseStepEditorFragment createEditDialog(boolean newStep) {
        // newStep is passed through unchanged, where it arrives as isNewStatus.
        return createStatusFragment(newStep);
    }

    public abstract StepEditorFragment createStatusFragment(boolean isNewStatus);
}
