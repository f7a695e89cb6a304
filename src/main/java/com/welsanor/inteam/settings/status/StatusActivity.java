package com.welsanor.inteam.settings.status;

import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.settings.status.editor.StatusEditorActivity;
import com.welsanor.settings.status.RootStatusActivity;
import com.welsanor.settings.status.editor.RootStatusEditorActivity;

import unnamed.BaseStepsAdapter;
import unnamed.StatusAdapterFactory;
import unnamed.StatusEditorFragmentFactory;
import unnamed.StepEditorFragment;

/**
 * Wires the shared status screen to this app's editor activity, steps adapter, editor fragment and
 * color resources. Each color getter returns a resource ID, not a resolved color value.
 */
public class StatusActivity extends RootStatusActivity {
    /**
     * Editor opened from this screen. TimeslotActivity reuses the same class for status entries.
     */
    @Override
    protected Class<? extends RootStatusEditorActivity> getEditorActivityClass() {
        return StatusEditorActivity.class;
    }

    @Override
    protected BaseStepsAdapter getStatusModel() {
        return StatusAdapterFactory.create();
    }

    @Override
    protected StepEditorFragment createStatusFragment(boolean isRemindNoteEnabled) {
        return StatusEditorFragmentFactory.newInstance(isRemindNoteEnabled);
    }

    @Override
    protected int getThemeResId() {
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

    /**
     * Selected text and the indicator both use platform white.
     */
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

    @Override
    protected int getFabRippleColor() {
        return R.color.semitransparent_white;
    }

    @Override
    protected int getFabIconColor() {
        return android.R.color.white;
    }
}
