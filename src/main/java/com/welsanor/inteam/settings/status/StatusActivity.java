/*
 * Adapts the shared status settings screen to this app by answering each of the root activity's
 * hooks with an app-specific choice. These choices are the editor activity to open, the steps
 * adapter that backs the list, and the editor fragment to build. It also supplies the color
 * resources for the status bar, tabs and floating button.
 */
package com.welsanor.inteam.settings.status;

import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.settings.status.editor.StatusEditorActivity;
import com.welsanor.settings.status.RootStatusActivity;
import com.welsanor.settings.status.editor.RootStatusEditorActivity;

import unnamed.BaseStepsAdapter;
import unnamed.AppStepsAdapter;
import unnamed.AppStepEditorFragment;
import unnamed.StepEditorFragment;

public class StatusActivity extends RootStatusActivity {
    @Override
    public Class<? extends RootStatusEditorActivity> getEditorActivityClass() {
        // StatusEditorActivity builds the same AppStepEditorFragment type as createStatusFragment,
        // so the list and the editor edit steps with one fragment class.
        return StatusEditorActivity.class;
    }

    @Override
    public BaseStepsAdapter getStatusModel() {
        return AppStepsAdapter.create();
    }

    @Override
    public StepEditorFragment createStatusFragment(boolean isRemindNoteEnabled) {
        // The remind-note flag is handed on unchanged, so the fragment shows or hides that option
        // exactly as the caller asked.
        return AppStepEditorFragment.newInstance(isRemindNoteEnabled);
    }

    @Override
    public int getThemeResId() {
        return R.color.colorPrimaryDark;
    }

    @Override
    public int getTabBackgroundColor() {
        return R.color.colorPrimary;
    }

    @Override
    public int getTabTextColor() {
        return 17170440;
    }

    @Override
    public int getTabSelectedTextColor() {
        return android.R.color.white;
    }

    @Override
    public int getTabIndicatorColor() {
        return android.R.color.white;
    }

    @Override
    public int getFabBackgroundColor() {
        return R.color.colorPrimary;
    }

    @Override
    public int getFabRippleColor() {
        return R.color.semitransparent_white;
    }

    @Override
    public int getFabIconColor() {
        return android.R.color.white;
    }
}
