/*
 * Looks up the presence of the callee whose id is in the pending edit text held by
 * LinphoneManager, then either places the call at once or asks the user whether to call anyway. A
 * result code of 0 calls and finishes. Any other code, or a failed lookup, leads to a dialog whose
 * two buttons both end the activity. A result that arrives while the activity is paused is stored
 * in pendingMessage and pendingText, and its dialog is shown by onResume.
 */
package com.welsanor.healthcare.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import unnamed.AppResources3;
import unnamed.LinphoneManager;
import unnamed.PresenceRequester;

/**
 * The purpose of this activity is to retrieve presence status for the callee before calling
 */

public class GetPresenceActivity extends AppCompatActivity {

    /**
     * Set true in onResume and false in onPause; showCallAnywayDialog reads it to choose between
     * showing the dialog now and deferring it.
     */
    private boolean isResumed = false; // to keep track of activity's life cycle
    /**
     * A non-null value means a dialog is still owed for the next resume. Only one is kept, so a
     * second result that arrives while paused replaces the first.
     */
    private String pendingMessage = null;
    private LinphoneManager.EditableText pendingText = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(AppResources3.layout.activity_get_presence);

        // Read once and captured by both callbacks: its text is the id whose presence is queried,
        // and the same object is later passed to placeCall.
        final LinphoneManager.EditableText editableText = LinphoneManager.getInstance().getPendingEditText();

        PresenceRequester.getPresenceForUser(this,
                editableText.getText().toString(),
                new PresenceRequester.PresenceStatusCallback() {
                    @Override
                    public void onPresence(int callResult, String presence) {
                        // 0 means the callee can be reached, so no dialog is shown and the
                        // activity closes right after the call starts.
                        if (callResult == 0) {
                            // if callee is available, initiate the call
                            LinphoneManager.getInstance().placeCall(editableText);
                            finish();
                        }
                        // otherwise, show the alert
                        else {
                            // Codes other than 0, 1 and 2 keep this message; only code 1 puts the
                            // presence string returned by the lookup into the text.
                            String errorMessage = getString(AppResources3.string.presence_unknown); // default message
                            if (callResult == 1) {
                                errorMessage = getString(AppResources3.string.presence_unavailable, presence);
                            } else if (callResult == 2) {
                                errorMessage = getString(AppResources3.string.presence_offline);
                            }

                            showCallAnywayDialog(GetPresenceActivity.this, errorMessage, editableText);
                        }
                    }

                    @Override
                    public void onError(String message) {
                        // A failed lookup offers the same call-anyway choice as an unreachable
                        // callee, so an error never stops the user from calling.
                        String errorMessage = getString(AppResources3.string.presence_failed);

                        showCallAnywayDialog(GetPresenceActivity.this, errorMessage, editableText);
                    }
                }
        );
    }

    @Override
    protected void onResume() {
        super.onResume();

        isResumed = true;
        // The field is cleared before the dialog is shown, so each deferred result produces
        // exactly one dialog.
        if (pendingMessage != null) {
            String message = pendingMessage;
            pendingMessage = null;
            showCallAnywayDialog(this, message, pendingText);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        isResumed = false;
    }

    /**
     * method that show alert to make call anyway to the callee
     */
    private void showCallAnywayDialog(Context context, String message, final LinphoneManager.EditableText text) {
        // A result arriving while paused is kept, and its dialog is shown when the activity resumes.
        if (!isResumed) {
            pendingMessage = message;
            pendingText = text;
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(AppResources3.string.call_anyway)
                .setMessage(message)
                .setPositiveButton(getString(AppResources3.string.call), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        LinphoneManager.getInstance().placeCall(text);
                        finish();
                    }
                })
                .setNegativeButton(getString(AppResources3.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        finish();
                    }
                });
        AlertDialog dialog = builder.create();
        // Together with setCanceledOnTouchOutside, this blocks dismissal by the back key or an
        // outside tap, so the user must press a button and the activity always finishes.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
}
