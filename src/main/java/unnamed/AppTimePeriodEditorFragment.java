/*
 * Time period editor with colorPrimary for appearance and buttons. newInstance puts the
 * create-or-edit flag into a new arguments bundle under its fully qualified key, and sets that
 * bundle on the fragment before returning it.
 */
package unnamed;

import android.os.Bundle;

import com.welsanor.inc.inteam.R;

public class AppTimePeriodEditorFragment extends BasePeriodEditor {

    public static AppTimePeriodEditorFragment newInstance(boolean createOrEdit) {
        AppTimePeriodEditorFragment fragment =
                new AppTimePeriodEditorFragment();
        Bundle args = new Bundle();
        args.putBoolean("com.welsanor.settings.timelot.timeperiod.FrsipTimePeriodEditorFragment.ADD_OR_EDIT", createOrEdit);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getAppearanceColor() {
        return R.color.colorPrimary;
    }

    @Override
    protected int getButtonColor() {
        return R.color.colorPrimary;
    }

}
