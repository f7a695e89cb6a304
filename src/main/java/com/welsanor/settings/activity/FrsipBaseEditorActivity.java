/*
 * Counts the form fields that currently differ from their expected values and offers a
 * Save/Discard/Cancel dialog for subclasses to show when the user leaves an editor. Subclasses
 * hand this activity to their validators as the validity listener. They then call
 * getUnsavedChanges to decide whether to prompt, and pass showSaveDialog a callback that runs only
 * when Save is chosen.
 */
package com.welsanor.settings.activity;

import android.content.DialogInterface;

import com.welsanor.frsiplibrary.activities.FrsipBaseActivity;

import android.support.v4.content.ContextCompat;
import unnamed.Dialogs;
import unnamed.EditTextValidator;
import unnamed.ResourceIds;

/**
 * Base for editors that track unsaved edits. Validators registered with this activity as their
 * listener report when their field starts or stops differing from its expected value.
 */
public abstract class FrsipBaseEditorActivity extends FrsipBaseActivity implements EditTextValidator.ValidityListener {

    /**
     * Net count of differing fields, adjusted by onValidityChanged. It starts at zero, so a fresh
     * editor reports no unsaved changes.
     */
    private int changedFields = 0;

    @Override
    public void onValidityChanged(boolean changed) {
        // Each validator reports only when its field flips, so this counts the fields that differ.
        changedFields += changed ? 1 : -1;
    }

    /**
     * For example, two fields edited and then one reverted leaves the count at 1, which still
     * counts as unsaved.
     */
    protected boolean getUnsavedChanges() {
        return changedFields > 0;
    }

    /**
     * Color resource id used for all three dialog buttons. A value of 0 selects the platform
     * black.
     */
    public abstract int getDialogButtonColor();

    /**
     * Save dismisses the dialog and runs the callback. Discard dismisses it and leaves through
     * onBackPressed without saving. Cancel only dismisses it, keeping the editor open with its
     * edits.
     */
    protected void showSaveDialog(final OnSaveConfirmedListener onSaveConfirmedListener) {
        final Dialogs alertDialog = new Dialogs.DialogBuilder(this)
                .setMessage(ResourceIds.StringIds.do_you_want_to_save_changes)
                .setPositiveButton(ResourceIds.StringIds.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        onSaveConfirmedListener.onSaveConfirmed();
                    }
                })
                .setNegativeButton(ResourceIds.StringIds.discard, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        onBackPressed();
                    }
                })
                .setNeutralButton(ResourceIds.StringIds.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create();

        // The listener is registered before show() so it fires when the dialog appears, and all
        // three buttons get the same resolved color.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // For example, getDialogButtonColor returning 0 resolves to android.R.color.black;
                // any other value is used as the color resource itself.
                int color = getDialogButtonColor() == 0 ? android.R.color.black : getDialogButtonColor();
                alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(FrsipBaseEditorActivity.this, color));
                alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(FrsipBaseEditorActivity.this, color));
                alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(ContextCompat.getColor(FrsipBaseEditorActivity.this, color));
            }
        });

        alertDialog.show();
    }

    public interface OnSaveConfirmedListener {
        void onSaveConfirmed();
    }
}
