/*
 * Gives the shared timeslot editor its period dialog fragment and its color resources. It uses a
 * white background tint with a dark gray ripple, where TimeslotActivity pairs a primary background
 * with a white ripple.
 */
package com.welsanor.inteam.settings.timeslot.editor;

import com.welsanor.inc.inteam.R;
import com.welsanor.settings.timeslot.editor.RootTimeslotEditorActivity;

import unnamed.BasePeriodEditor;
import unnamed.AppTimePeriodEditorFragment;

public class TimeslotEditorActivity extends RootTimeslotEditorActivity {
    @Override
    public BasePeriodEditor buildPeriodDialog(boolean isRemindNoteEnabled) {
        // This is the same fragment type TimeslotActivity builds in createEditorFragment, so both
        // screens edit periods with one class.
        return AppTimePeriodEditorFragment.newInstance(isRemindNoteEnabled);
    }

    @Override
    public int getStatusBarColorRes() {
        return R.color.colorPrimaryDark;
    }

    @Override
    public int getBackgroundTintRes() {
        return android.R.color.white;
    }

    @Override
    public int getRippleColorRes() {
        return R.color.semitransparent_dark_gray;
    }

    @Override
    public int getFilterColorRes() {
        return R.color.colorPrimary;
    }

    @Override
    public int getDialogButtonColor() {
        return R.color.colorPrimary;
    }
}
