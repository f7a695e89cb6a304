/*
 * Builds the step editor as an AlertDialog whose content is made in code: a type spinner above a
 * dial section and a voicemail section, with hang up showing neither. The presenter given to
 * setPresenter supplies the step, its index and whether it is new. showStep copies that step into
 * the widgets, and Save builds a fresh step from them in readStep. setPresenter has to be called
 * before the dialog is created, and buildContent has to run before showStep, which writes to the
 * widgets it creates. Delete appears only while editing, and the button colours are set once the
 * dialog is shown.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * The dialog that edits one step of a status: ring (for a time, on the desk phone and softphone,
 * the mobile and/or another number), voicemail (with a greeting) or hang up. Save hands the step
 * to the StepEditorPresenter; an existing step can also be deleted.
 */
public abstract class BaseStepEditorFragment extends DialogFragment {

    public static final String TAG = "StepEditorFragment";

    /** Argument set by the app's newInstance: true while adding a step, false while editing one. */
    protected static final String ARG_ADD_OR_EDIT =
            "com.welsanor.settings.number.status.steps.FrsipStepEditorFragment.ADD_OR_EDIT";

    /**
     * Spinner positions of the step types. The entries of step_editor_types are read in this
     * order, so the array must list dial, voicemail and hang up at 0, 1 and 2.
     */
    private static final int TYPE_DIAL = 0;
    private static final int TYPE_VOICEMAIL = 1;
    private static final int TYPE_HANGUP = 2;

    /**
     * Held only in memory, so a dialog that the system rebuilds starts without one.
     */
    private StepEditorPresenter presenter;

    private Spinner typeSpinner;
    private LinearLayout dialSection;
    private LinearLayout voicemailSection;
    private EditText ringTimeEdit;
    private CheckBox deskCheck;
    private CheckBox mobileCheck;
    private CheckBox screeningCheck;
    private CheckBox simultaneousCheck;
    private EditText otherNumberEdit;
    private Spinner greetingSpinner;

    public void setPresenter(StepEditorPresenter presenter) {
        this.presenter = presenter;
    }

    /** Colour resource of the dialog's buttons; 0 keeps the theme's. */
    protected abstract int getButtonColorRes();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        // Recreated without its presenter (after a restart), the dialog has nothing to edit.
        if (presenter == null) {
            // With no presenter the fragment stops acting as a dialog and removes itself; a bare
            // Dialog is still returned so the call yields one.
            setShowsDialog(false);
            dismissAllowingStateLoss();
            return new Dialog(context);
        }
        // The argument wins when present; without arguments, or without the key, the presenter's
        // isNewStep decides. For example, ARG_ADD_OR_EDIT false on a step the presenter reports as
        // new gives the edit title and a Delete button.
        boolean adding = getArguments() != null
                ? getArguments().getBoolean(ARG_ADD_OR_EDIT, presenter.isNewStep()) : presenter.isNewStep();

        // buildContent comes first, because showStep fills the spinners, checkboxes and texts it
        // creates.
        View content = buildContent(context);
        showStep(presenter.getStep());

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(adding ? ResourceIds.StringIds.step_editor_add_title : ResourceIds.StringIds.step_editor_edit_title)
                .setView(content)
                .setPositiveButton(ResourceIds.StringIds.step_editor_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The step is read from the widgets at click time, so it carries whatever
                        // the user changed.
                        presenter.save(readStep());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);
        // A step being added has nothing to delete, so the neutral button exists only while
        // editing.
        if (!adding) {
            builder.setNeutralButton(ResourceIds.StringIds.step_editor_delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    presenter.delete();
                }
            });
        }
        final AlertDialog dialog = builder.create();
        // getButton returns the buttons only once the dialog is shown, so the colours are applied
        // here.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                int colorRes = getButtonColorRes();
                if (colorRes == 0) {
                    return;
                }
                int color = ContextCompat.getColor(dialog.getContext(), colorRes);
                // While adding there is no neutral button, hence the null check.
                for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE,
                        DialogInterface.BUTTON_NEUTRAL}) {
                    Button button = dialog.getButton(which);
                    if (button != null) {
                        button.setTextColor(color);
                    }
                }
            }
        });
        return dialog;
    }

    private View buildContent(Context context) {
        // 16 dp in pixels: at density 2.0 this gives 32 px on the left, top and right, and none at
        // the bottom.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, 0);

        typeSpinner = new Spinner(context);
        typeSpinner.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item,
                context.getResources().getStringArray(ResourceIds.ArrayIds.step_editor_types)));
        root.addView(typeSpinner);

        dialSection = new LinearLayout(context);
        dialSection.setOrientation(LinearLayout.VERTICAL);
        TextView ringTimeLabel = new TextView(context);
        ringTimeLabel.setText(ResourceIds.StringIds.step_editor_ring_time);
        dialSection.addView(ringTimeLabel);
        ringTimeEdit = new EditText(context);
        ringTimeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        dialSection.addView(ringTimeEdit);
        deskCheck = checkBox(context, ResourceIds.StringIds.step_editor_desk_and_softphone, dialSection);
        mobileCheck = checkBox(context, ResourceIds.StringIds.step_editor_mobile, dialSection);
        simultaneousCheck = checkBox(context, ResourceIds.StringIds.step_editor_ring_simultaneously, dialSection);
        screeningCheck = checkBox(context, ResourceIds.StringIds.step_editor_call_screening, dialSection);
        otherNumberEdit = new EditText(context);
        otherNumberEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        otherNumberEdit.setHint(ResourceIds.StringIds.step_editor_other_number);
        dialSection.addView(otherNumberEdit);
        root.addView(dialSection);

        voicemailSection = new LinearLayout(context);
        voicemailSection.setOrientation(LinearLayout.VERTICAL);
        TextView greetingLabel = new TextView(context);
        greetingLabel.setText(ResourceIds.StringIds.step_editor_greeting);
        voicemailSection.addView(greetingLabel);
        greetingSpinner = new Spinner(context);
        // A greeting's value is its position in greetingLabels: showStep selects it by value, and
        // readStep stores the selected position.
        greetingSpinner.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item,
                VoicemailStep.greetingLabels));
        voicemailSection.addView(greetingSpinner);
        root.addView(voicemailSection);

        // Switching the type shows the matching section; for the step shown at first, showStep
        // also calls showSection directly.
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                showSection(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        return root;
    }

    private static CheckBox checkBox(Context context, int textRes, LinearLayout parent) {
        CheckBox box = new CheckBox(context);
        box.setText(textRes);
        parent.addView(box);
        return box;
    }

    /**
     * Hang up (2) matches neither check, so both sections are hidden.
     */
    private void showSection(int type) {
        dialSection.setVisibility(type == TYPE_DIAL ? View.VISIBLE : View.GONE);
        voicemailSection.setVisibility(type == TYPE_VOICEMAIL ? View.VISIBLE : View.GONE);
    }

    private void showStep(Step step) {
        // Dial is the fallback, so a null step or an unknown kind opens on an empty dial section.
        int type = TYPE_DIAL;
        if (step instanceof VoicemailStep) {
            type = TYPE_VOICEMAIL;
            int greeting = ((VoicemailStep) step).getGreeting();
            // An out-of-range greeting leaves the spinner on its first entry.
            if (greeting >= 0 && greeting < VoicemailStep.greetingLabels.length) {
                greetingSpinner.setSelection(greeting);
            }
        } else if (step instanceof HangupStep) {
            type = TYPE_HANGUP;
        } else if (step instanceof DialStep) {
            DialStep dial = (DialStep) step;
            // A ring time of 0 or less shows an empty field, which readStep turns back into 0.
            ringTimeEdit.setText(dial.getRingTime() > 0 ? String.valueOf(dial.getRingTime()) : "");
            deskCheck.setChecked(dial.getDeskAndSoftphone());
            mobileCheck.setChecked(dial.getMobile());
            simultaneousCheck.setChecked(dial.getRingSimultaneously());
            screeningCheck.setChecked(dial.getCallScreening());
            otherNumberEdit.setText(dial.getOtherNumber() != null ? dial.getOtherNumber() : "");
        }
        typeSpinner.setSelection(type);
        showSection(type);
    }

    private Step readStep() {
        // The index comes from the presenter, so a saved step keeps the position of the one being
        // edited or added.
        int index = presenter.getStepIndex();
        switch (typeSpinner.getSelectedItemPosition()) {
            case TYPE_VOICEMAIL:
                return new VoicemailStep(index, greetingSpinner.getSelectedItemPosition());
            case TYPE_HANGUP:
                return new HangupStep(index);
            default:
                // Empty or non-numeric text gives a ring time of 0; "30" gives 30.
                int ringTime = NumericStrings.isNumeric(ringTimeEdit.getText().toString())
                        ? Integer.parseInt(ringTimeEdit.getText().toString()) : 0;
                // The other number is trimmed, so a field of only spaces is stored as an empty
                // text.
                return new DialStep(index, ringTime, screeningCheck.isChecked(), mobileCheck.isChecked(),
                        deskCheck.isChecked(), false, otherNumberEdit.getText().toString().trim(),
                        simultaneousCheck.isChecked());
        }
    }
}
