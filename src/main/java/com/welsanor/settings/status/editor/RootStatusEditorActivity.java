/*
 * Adapts the generic status editor screen. It takes its SIP flag and account id from AppUtils,
 * always uses a StepsFragment for the list, and leaves the edit dialog and status bar colour to a
 * concrete screen.
 */
package com.welsanor.settings.status.editor;

import android.os.Bundle;

import com.welsanor.settings.number.status.editor.FrsipStatusEditorActivity;

import unnamed.AppUtils;
import unnamed.BaseFragment2;
import unnamed.BaseStepEditorFragment;
import unnamed.StepEditorFragment;
import unnamed.StepsFragment;

public abstract class RootStatusEditorActivity extends FrsipStatusEditorActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A result of 0 from bindViews falls back to black; both calls should return the same
        // value.
        AppUtils.setStatusBarColor(this, bindViews() == 0 ? android.R.color.black : bindViews());
    }

    @Override
    public boolean isSipEnabled() {
        return AppUtils.isUseHttpInNumberingPlan(this);
    }

    public abstract int bindViews();

    @Override
    public int getAccountId() {
        // The server time zone value, narrowed to int by the cast, serves as the account id.
        return (int) AppUtils.getServerTimezone(this);
    }

    @Override
    public BaseStepEditorFragment createEditDialog(boolean isNewStatus) {
        return createEditorFragment(isNewStatus);
    }

    @Override
    public BaseFragment2 createListFragment(int accountId) {
        // The accountId argument is not used; the result is StepsFragment.newInstance() for any
        // id.
        return StepsFragment.newInstance();
    }

    public abstract StepEditorFragment createEditorFragment(boolean isEditing);
}
