package com.welsanor.inteam.settings.status.editor;

import com.welsanor.inc.inteam.R;
import com.welsanor.settings.status.editor.RootStatusEditorActivity;

import unnamed.StatusEditorFragmentFactory;
import unnamed.StepEditorFragment;

/**
 * Editor for a single status. It uses the same fragment factory and tab colors as StatusActivity,
 * so restyling one screen means updating both.
 */
public class StatusEditorActivity extends RootStatusEditorActivity{
    @Override
    protected StepEditorFragment createEditorFragment(boolean isRemindNoteEnabled) {
        return StatusEditorFragmentFactory.newInstance(isRemindNoteEnabled);
    }

    /**
     * Returns a color resource ID, the same dark primary color StatusActivity returns from
     * getThemeResId().
     */
    @Override
    protected int bindViews() {
        return R.color.colorPrimaryDark;
    }

    @Override
    protected int getTabBackgroundColor() {
        return R.color.colorPrimary;
    }

    @Override
    protected int getTabTextColor() {
        return 17170440;
    }

    @Override
    protected int getTabSelectedTextColor() {
        return android.R.color.white;
    }

    @Override
    protected int getTabIndicatorColor() {
        return android.R.color.white;
    }

    @Override
    protected int getFabBackgroundColor() {
        return R.color.colorPrimary;
    }
}
