/*
 * Supplies the shared status editor with this app's editor fragment and with color resources for
 * the theme, tabs and dialog buttons. Its values match StatusActivity's, so the editor looks like
 * the list that opened it.
 */
package com.welsanor.inteam.settings.status.editor;

import com.welsanor.inc.inteam.R;
import com.welsanor.settings.status.editor.RootStatusEditorActivity;

import unnamed.AppStepEditorFragment;
import unnamed.StepEditorFragment;

public class StatusEditorActivity extends RootStatusEditorActivity{
    @Override
    public StepEditorFragment createEditorFragment(boolean isRemindNoteEnabled) {
        return AppStepEditorFragment.newInstance(isRemindNoteEnabled);
    }

    @Override
    public int bindViews() {
        // Despite its name, this hook returns a color resource, the same dark primary color
        // StatusActivity gives as its theme color.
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
    public int getDialogButtonColor() {
        return R.color.colorPrimary;
    }
}
