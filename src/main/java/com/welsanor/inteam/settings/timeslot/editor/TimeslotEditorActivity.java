package com.welsanor.inteam.settings.timeslot.editor;

import com.welsanor.inc.inteam.R;
import com.welsanor.settings.timeslot.editor.RootTimeslotEditorActivity;

import unnamed.BasePeriodEditor;
import unnamed.TimePeriodFactory;

/**
 * Time slot editor. Its button is white with primary-colored filter and text, the reverse of the
 * list screen, and it uses a dark gray ripple instead of a white one.
 */
public class TimeslotEditorActivity extends RootTimeslotEditorActivity {
    @Override
    protected BasePeriodEditor buildPeriodDialog(boolean isRemindNoteEnabled) {
        return TimePeriodFactory.newInstance(isRemindNoteEnabled);
    }

    @Override
    protected int setUpViews() {
        return R.color.colorPrimaryDark;
    }

    @Override
    protected int getBackgroundTintRes() {
        return android.R.color.white;
    }

    @Override
    protected int getRippleColorRes() {
        return R.color.semitransparent_dark_gray;
    }

    @Override
    protected int getFilterColorRes() {
        return R.color.colorPrimary;
    }

    @Override
    protected int getTextColorRes() {
        return R.color.colorPrimary;
    }
}
