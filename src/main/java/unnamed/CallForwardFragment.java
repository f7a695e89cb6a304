/*
 * Builds a form in code with a heading, a phone-number field and an apply button. Pressing the
 * button sends the trimmed number to ScheduleManager2 as a call-forward override and shows the
 * result in a dialog. The button stays disabled while the request is out, and either callback
 * enables it again. The callbacks do nothing once the fragment is no longer added.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The legacy settings screen that forwards the user's calls to another number
 * (ActivityTarget.NUMBERFORWARDINGVIEW). The number goes to the numbering plan as a call-forward
 * override, over the switchboard REST API or the legacy protocol, as ScheduleManager2 chooses from
 * the settings.
 */
public class CallForwardFragment extends BaseFragment2 {

    private EditText numberField;
    private Button forwardButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // 16 dp in pixels: at a density of 2.0 this is 32 px on each side.
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding, padding, padding);

        TextView heading = new TextView(context);
        heading.setText(AppResources3.StringRes.call_forward_title);
        root.addView(heading);

        numberField = new EditText(context);
        numberField.setInputType(InputType.TYPE_CLASS_PHONE);
        numberField.setHint(AppResources3.StringRes.call_forward_number);
        root.addView(numberField);

        forwardButton = new Button(context);
        forwardButton.setText(AppResources3.StringRes.call_forward_apply);
        root.addView(forwardButton);
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forwardCalls(numberField.getText().toString().trim());
            }
        });
        return root;
    }

    private void forwardCalls(String number) {
        // The caller trims the number, so a field of only spaces counts as empty and only gets a
        // message.
        if (number.isEmpty()) {
            showMessage(getString(AppResources3.StringRes.call_forward_no_number));
            return;
        }
        Context context = getActivity();
        if (context == null) {
            return;
        }
        // Stays disabled until a callback answers, so repeated taps do not send the same override
        // twice.
        forwardButton.setEnabled(false);
        // The settings choose between the REST and legacy routes and give the server timezone,
        // narrowed to int.
        ScheduleManager2 numberingPlan = ScheduleManager2.CREATOR.create(context,
                AppUtils.isUseHttpInNumberingPlan(context), (int) AppUtils.getServerTimezone(context));
        numberingPlan.getOverrideByNumber(number, new Callbacks.SaveCallback() {
            @Override
            public void onResult(boolean success, String message) {
                // The answer may come after the user has left the screen. getString and the dialog
                // need an attached fragment, so nothing is done then.
                if (!isAdded()) {
                    return;
                }
                forwardButton.setEnabled(true);
                showMessage(success ? getString(AppResources3.StringRes.call_forward_saved)
                        : getString(AppResources3.StringRes.call_forward_failed));
            }

            @Override
            public void onComplete() {
                // Also enables the button here, so its state does not depend on onResult having
                // run.
                if (isAdded()) {
                    forwardButton.setEnabled(true);
                }
            }
        });
    }

    private void showMessage(String message) {
        new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(AppResources3.StringRes.confirm_ok, null)
                .show();
    }
}
