/*
 * Step editor that uses colorPrimary for icons and dialogs. newInstance stores the create-or-edit
 * flag in the fragment arguments under a fully qualified key, and Android keeps those arguments
 * across fragment recreation.
 */
package unnamed;

import android.os.Bundle;

import com.welsanor.inc.inteam.R;

public class AppStepEditorFragment extends StepEditorFragment {
    public static AppStepEditorFragment newInstance(boolean createOrEdit) {
        AppStepEditorFragment fragment =
                new AppStepEditorFragment();
        Bundle args = new Bundle();
        args.putBoolean("com.welsanor.settings.number.status.steps.FrsipStepEditorFragment.ADD_OR_EDIT", createOrEdit);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getIconColor() {
        return R.color.colorPrimary;
    }

    @Override
    protected int getDialogColor() {
        return R.color.colorPrimary;
    }
}
