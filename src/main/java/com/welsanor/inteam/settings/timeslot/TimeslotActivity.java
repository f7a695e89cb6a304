/*
 * Adapts the shared timeslot settings screen to this app. It names the app's section adapter
 * factory, the period editor fragment, and the colors for status bar, background, ripple and icon.
 * It also names two editor activities: the timeslot editor and the status editor from the status
 * package, so this screen can launch either.
 */
package com.welsanor.inteam.settings.timeslot;

import com.welsanor.inc.inteam.R;
import com.welsanor.inteam.settings.status.editor.StatusEditorActivity;
import com.welsanor.inteam.settings.timeslot.editor.TimeslotEditorActivity;
import com.welsanor.settings.status.editor.RootStatusEditorActivity;
import com.welsanor.settings.timeslot.RootTimeslotActivity;
import com.welsanor.settings.timeslot.editor.RootTimeslotEditorActivity;

import unnamed.BasePeriodEditor;
import unnamed.SectionAdapterFactory;
import unnamed.AppTimePeriodEditorFragment;
import unnamed.AppSectionAdapterFactory;

public class TimeslotActivity extends RootTimeslotActivity {
    @Override
    public SectionAdapterFactory createTimeslotsFragment() {
        return AppSectionAdapterFactory.create();
    }

    @Override
    public Class<? extends RootTimeslotEditorActivity> getRootEditorActivityClass() {
        return TimeslotEditorActivity.class;
    }

    @Override
    public Class<? extends RootStatusEditorActivity> getRootStatusEditorActivityClass() {
        // The status editor is reused here, so edits started from the timeslot screen use the same
        // StatusEditorActivity as the status screen.
        return StatusEditorActivity.class;
    }

    @Override
    public BasePeriodEditor createEditorFragment(boolean isRemindNoteEnabled) {
        // The remind-note flag passes straight through to the fragment factory.
        return AppTimePeriodEditorFragment.newInstance(isRemindNoteEnabled);
    }

    @Override
    public int getStatusBarColorRes() {
        return R.color.colorPrimaryDark;
    }

    @Override
    public int getBackgroundColorRes() {
        return R.color.colorPrimary;
    }

    @Override
    public int getRippleColorRes() {
        return R.color.semitransparent_white;
    }

    @Override
    public int getIconColorRes() {
        return android.R.color.white;
    }
}
