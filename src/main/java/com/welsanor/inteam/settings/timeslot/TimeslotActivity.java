package com.welsanor.inteam.settings.timeslot;

import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.settings.status.editor.StatusEditorActivity;
import com.welsanor.inteam.settings.timeslot.editor.TimeslotEditorActivity;
import com.welsanor.settings.status.editor.RootStatusEditorActivity;
import com.welsanor.settings.timeslot.RootTimeslotActivity;
import com.welsanor.settings.timeslot.editor.RootTimeslotEditorActivity;

import unnamed.BasePeriodEditor;
import unnamed.SectionAdapterFactory;
import unnamed.TimePeriodFactory;
import unnamed.TimeslotAdapterFactory;

/**
 * Time slot list screen. Status entries open StatusEditorActivity, the same editor StatusActivity
 * uses, while time slots open TimeslotEditorActivity.
 */
public class TimeslotActivity extends RootTimeslotActivity {
    @Override
    protected SectionAdapterFactory openPriorityScreen() {
        return TimeslotAdapterFactory.create();
    }

    @Override
    protected Class<? extends RootTimeslotEditorActivity> getRootEditorActivityClass() {
        return TimeslotEditorActivity.class;
    }

    @Override
    protected Class<? extends RootStatusEditorActivity> getRootStatusEditorActivityClass() {
        return StatusEditorActivity.class;
    }

    /**
     * The flag is passed unchanged to the period editor factory.
     */
    @Override
    protected BasePeriodEditor createEditorFragment(boolean isRemindNoteEnabled) {
        return TimePeriodFactory.newInstance(isRemindNoteEnabled);
    }

    /**
     * Returns a color resource ID, the dark primary color also used by the status screens.
     */
    @Override
    protected int setupListFragment() {
        return R.color.colorPrimaryDark;
    }

    @Override
    protected int getBackgroundColorRes() {
        return R.color.colorPrimary;
    }

    /**
     * A semi-transparent white ripple, drawn over the primary-colored background above.
     */
    @Override
    protected int getRippleColorRes() {
        return R.color.semitransparent_white;
    }

    @Override
    protected int getIconColorRes() {
        return android.R.color.white;
    }
}
