/*
 * Edits one phonebook contact. The form is filled from SelectedContact.selectedContact when
 * ContactDatabase.lastSyncToken is "edit", and starts empty (optionally with a pre-filled phone
 * number) when it is "new". Saving and deleting run in background AsyncTasks. Each save first
 * copies the form into the fragment's string fields, then either sends an AES-encrypted XML
 * request over a raw socket or, when AppUtils.isServerFourPointZero holds, queues an ImApiRequest
 * whose callback finishes the work later. Success is copied into the local ContactDatabase row and
 * into shared flags on CallState and RootMainActivity that say whether changes are saved and
 * whether the contact list must reload. The result codes 0 (ok), 1 (failed), 2 (invalid or not
 * run) and 3 (queued) connect the worker methods to the tasks' onPostExecute.
 */
package unnamed;

import android.support.v4.content.ContextCompat;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.welsanor.messaging.common.Messaging;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.RootMainActivity;
import org.linphone.setup.RootLoginActivity;

import unnamed.AppResources.AlertLayoutIds;
import unnamed.AppResources.AlertViewIds;
import unnamed.ImApiRequest.ImApiRequestErrorHandler;
import unnamed.ImApiRequest.ImApiRequestType;
import unnamed.ImApiRequest.ImApiResponseLogger;

/**
 * Subclasses only have to supply getThemeColor. The string fields below are written by
 * validateInput or addContactDirect and read again by the request builders, finish methods and
 * callbacks, so a save must copy the form into them before any request is built.
 */
public abstract class ContactEditorFragment extends BaseFragment2 {
    public static String greeting = "Hello";
    /**
     * Outcome of the last delete request. deleteContactDirect sets it on the worker thread and
     * DeleteContactCallback sets it on the UI thread; it is read once and then reset to false so a
     * later attempt starts clean.
     */
    private boolean deleteSucceeded;
    /**
     * Holds the outgoing XML and, on the socket path, later the decrypted reply. The add and
     * update tasks cut the contact id out of its first <id>...</id> pair in onPostExecute, so it
     * must still hold the reply when they run.
     */
    String requestXml;
    private RelativeLayout menuLayout;
    private TextView deleteButton;
    /**
     * Snapshot of the form taken by validateInput or addContactDirect. Every request, local
     * ContactDatabase row and callback uses these strings rather than the live EditText values.
     */
    String phoneNumber;
    String mobileNumber;
    String otherNumber;
    String smsNumber;
    String fax;
    String email;
    String location;
    String nameTitle;
    String jobTitle;
    String company;
    String department;
    String firstName;
    String lastName;
    String firstNamePronunciation;
    String lastNamePronunciation;
    String otherName;
    /**
     * Stays true until any watched field changes focus; onCreateView resets it whenever the view
     * is rebuilt.
     */
    boolean pristine = true;
    /**
     * Collects the no-name and no-number messages in addContactDirect. AddContactTask shows it
     * after the error header when the result code is 2.
     */
    String validationError;
    private EditText countryCodeField;
    private boolean deleteRequested;
    /**
     * Set by validateInput and confirmDeleteContact. finishUpdateContact builds its
     * ContactDatabase from this field, so one of those methods must have run first;
     * UpdateContactTask.onPreExecute ensures this.
     */
    Context context;
    private Typeface boldTypeface;
    private Typeface typeface;
    View rootView;
    /**
     * Disabled at creation and enabled again by the first focus change on a watched field, so a
     * save cannot start from the button before the form has been touched.
     */
    TextView saveButton;

    @Override
    public void onResume() {
        // Whenever the editor returns to the foreground inside RootMainActivity, the host's
        // contacts tab is selected again; other hosts are left alone.
        super.onResume();
        if (getActivity() instanceof RootMainActivity) {
            ((RootMainActivity) getActivity()).selectContactsTab();
        }
    }

    public void returnToContacts() {
            // Leaves the editor by asking the navigator for the contacts list, without touching
            // CallState.saved or the host's flags.
            getNavigator().showContacts();

    }
    /**
     * Detaches the change-tracking focus listeners before a save. Otherwise focus moving while
     * dialogs appear or the save button is disabled could set CallState.saved back to false after
     * the save has set it to true.
     */
    void clearFocusListeners(){
        ((EditText)rootView.findViewById(R.id.lastNameField)).setOnFocusChangeListener(null);
        ((EditText)rootView.findViewById(R.id.otherNameField)).setOnFocusChangeListener(null);
        ((EditText)rootView.findViewById(R.id.phoneNumberField)).setOnFocusChangeListener(null);
        ((EditText)rootView.findViewById(R.id.mobileNumberField)).setOnFocusChangeListener(null);

        ((EditText)rootView.findViewById(R.id.otherNumberField)).setOnFocusChangeListener(null);
        ((EditText)rootView.findViewById(R.id.smsNumberField)).setOnFocusChangeListener(null);
        ((EditText)rootView.findViewById(R.id.faxField)).setOnFocusChangeListener(null);
        ((EditText)rootView.findViewById(R.id.emailField)).setOnFocusChangeListener(null);
        ((EditText)rootView.findViewById(R.id.locationField)).setOnFocusChangeListener(null);
        ((EditText)rootView.findViewById(R.id.nameTitleField)).setOnFocusChangeListener(null);
        ((EditText)rootView.findViewById(R.id.companyField)).setOnFocusChangeListener(null);
        ((EditText)rootView.findViewById(R.id.departmentField)).setOnFocusChangeListener(null);

        ((EditText)rootView.findViewById(R.id.jobTitleField)).setOnFocusChangeListener(null);

        ((EditText)rootView.findViewById(R.id.firstNamePronunciationField)).setOnFocusChangeListener(null);
        ((EditText)rootView.findViewById(R.id.lastNamePronunciationField)).setOnFocusChangeListener(null);
    }
    /**
     * Builds the form each time the view is created: fonts, optional pronunciation rows, delete
     * button, field values for edit or new mode, focus listeners that mark the form dirty, cancel
     * and save handlers, and the theme colour.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both typefaces are loaded from the app assets on each view creation and reused for the
        // labels and the heading below.
        boldTypeface = Typeface.createFromAsset(getContext().getAssets(), "arial_narrow_bold.ttf");
        typeface = Typeface.createFromAsset(getContext().getAssets(), "arial.ttf");

        // Clears the host's unsaved-change and back-from-editor flags so a fresh editor starts
        // undecided; the cancel, save and delete paths set them to true again.
        if (getActivity() instanceof RootMainActivity) {
            ((RootMainActivity) getActivity()).unsavedChangesConfirmed = false;
            ((RootMainActivity) getActivity()).backPressedFromEditor = false;
        }

        // Inflate the layout for this fragment
        try {
            // An inflation failure, including an Error such as running out of memory, returns a
            // null view instead of crashing, and the rest of the setup is skipped.
            rootView = inflater.inflate(R.layout.activity_fr_sipcontact_editor, container, false);
        } catch (Exception e) {
            return null;
        } catch (Error e) {
            return null;
        }
        // The pronunciation rows are shown only when the app version is 3.1.2 or newer. The same
        // version check decides whether the socket requests carry firstName_p and lastName_p
        // elements.
        if (AppUtils.isVersionNewerOrEqual(RootLoginActivity.appVersion,
                "3.1.2")) {
            rootView.findViewById(R.id.firstNamePronunciationView).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.lastNamePronunciationView).setVisibility(View.VISIBLE);
            ((TextView) rootView.findViewById(R.id.firstNamePronunciatonLabel)).setTypeface(boldTypeface);
            ((TextView) rootView.findViewById(R.id.lastNamePronunciatonLabel)).setTypeface(boldTypeface);
        } else {
            rootView.findViewById(R.id.firstNamePronunciationView).setVisibility(View.GONE);
            rootView.findViewById(R.id.lastNamePronunciationView).setVisibility(View.GONE);
        }
        ((TextView) rootView.findViewById(R.id.firstNameLabel)).setTypeface(boldTypeface);
        ((TextView) rootView.findViewById(R.id.lastNameLabel)).setTypeface(boldTypeface);
        ((TextView) rootView.findViewById(R.id.nameTitleLabel)).setTypeface(boldTypeface);
        ((TextView) rootView.findViewById(R.id.otherNameLabel)).setTypeface(boldTypeface);
        ((TextView) rootView.findViewById(R.id.phoneNumberLabel)).setTypeface(boldTypeface);
        ((TextView) rootView.findViewById(R.id.mobileNumberLabel)).setTypeface(boldTypeface);
        ((TextView) rootView.findViewById(R.id.otherNumberLabel)).setTypeface(boldTypeface);
        ((TextView) rootView.findViewById(R.id.smsNumberLabel)).setTypeface(boldTypeface);
        ((TextView) rootView.findViewById(R.id.faxLabel)).setTypeface(boldTypeface);
        ((TextView) rootView.findViewById(R.id.emailLabel)).setTypeface(boldTypeface);
        ((TextView) rootView.findViewById(R.id.companyLabel)).setTypeface(boldTypeface);
        ((TextView) rootView.findViewById(R.id.departmentLabel)).setTypeface(boldTypeface);
        ((TextView) rootView.findViewById(R.id.locationLabel)).setTypeface(boldTypeface);
        ((TextView) rootView.findViewById(R.id.jobTitleLabel)).setTypeface(boldTypeface);

        // The delete control is a TextView used as a button.
        deleteButton = (TextView) rootView
                .findViewById(R.id.deleteContact);
        // A contact being created has nothing to delete yet, so the delete button is hidden when
        // the token is "new" in any letter case. In every other mode it opens the delete
        // confirmation.
        if (!ContactDatabase.lastSyncToken.equalsIgnoreCase("new")) {
            deleteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    confirmDeleteContact();
                }
            });
        } else {
            deleteButton.setVisibility(View.GONE);
        }

        TextView heading = (TextView) rootView
                .findViewById(R.id.windowHeading);
        heading.setTypeface(typeface);
        // Kept in a field because addContactDirect and validateInput read it to build the
        // "+(code)number" SMS value.
        countryCodeField = (EditText) rootView
                .findViewById(R.id.edtSmsCountryCode);
        // Reset on each view creation so a rebuilt editor starts pristine again.
        pristine = true;
        saveButton = (TextView) rootView.findViewById(R.id.saveContactButton);
        saveButton.setEnabled(false);
        //disabled until user changes a field.
        if ("edit".equals(ContactDatabase.lastSyncToken)) {
            // In edit mode each field is filled from the selected contact. Most values go through
            // Html.fromHtml, so stored HTML entities appear as plain characters.
            heading
                    .setText(Html.fromHtml("<b>"
                            + getString(R.string.title_edit_contact) + "</b>"));
            ((EditText) rootView.findViewById(R.id.firstNameField))
                    .setText(SelectedContact.selectedContact.getFirstName());
            ((EditText) rootView.findViewById(R.id.lastNameField))
                    .setText(SelectedContact.selectedContact.getLastName());
            ((EditText) rootView.findViewById(R.id.firstNamePronunciationField))
                    .setText(Html
                            .fromHtml(SelectedContact.selectedContact.firstNamePronunciation));
            ((EditText) rootView.findViewById(R.id.lastNamePronunciationField))
                    .setText(Html
                            .fromHtml(SelectedContact.selectedContact.lastNamePronunciation));
            ((EditText) rootView.findViewById(R.id.otherNameField))
                    .setText(Html.fromHtml(SelectedContact.selectedContact.otherName));
            ((EditText) rootView.findViewById(R.id.phoneNumberField))
                    .setText(Html.fromHtml(SelectedContact.selectedContact.phoneNumber));
            ((EditText) rootView.findViewById(R.id.mobileNumberField))
                    .setText(Html
                            .fromHtml(SelectedContact.selectedContact.mobileNumber));
            ((EditText) rootView.findViewById(R.id.otherNumberField))
                    .setText(Html.fromHtml(SelectedContact.selectedContact.otherNumber));
            // The stored SMS number is split in two. For "+(44)12345" the country-code box gets
            // "44" and the SMS field gets "12345". A number that lacks any of '+', '(' or ')'
            // stays whole in the SMS field, and the code box is left empty.
            countryCodeField
                    .setText(extractCountryCode(SelectedContact.selectedContact.smsNumber));
            ((EditText) rootView.findViewById(R.id.smsNumberField))
                    .setText(removeCountryCode(SelectedContact.selectedContact.smsNumber));
            ((EditText) rootView.findViewById(R.id.faxField))
                    .setText(Html.fromHtml(SelectedContact.selectedContact.fax));
            ((EditText) rootView.findViewById(R.id.emailField))
                    .setText(Html.fromHtml(SelectedContact.selectedContact.email));
            ((EditText) rootView.findViewById(R.id.locationField))
                    .setText(Html.fromHtml(SelectedContact.selectedContact.location));
            ((EditText) rootView.findViewById(R.id.nameTitleField))
                    .setText(Html.fromHtml(SelectedContact.selectedContact.nameTitle));
            ((EditText) rootView.findViewById(R.id.companyField))
                    .setText(Html.fromHtml(SelectedContact.selectedContact.company));
            ((EditText) rootView.findViewById(R.id.departmentField))
                    .setText(Html.fromHtml(SelectedContact.selectedContact.department));
            ((EditText) rootView.findViewById(R.id.jobTitleField))
                    .setText(Html.fromHtml(SelectedContact.selectedContact.jobTitle));

        } else if ("new".equals(ContactDatabase.lastSyncToken)) {
            // New mode reuses the edit heading and leaves the fields empty.
            heading
                    .setText(Html.fromHtml("<b>"
                            + getString(R.string.title_edit_contact) + "</b>"));
            // A pending number in ContactDatabase.lastSyncStamp pre-fills the phone field once.
            // Clearing it afterwards stops the next new contact from inheriting the same number.
            if (ContactDatabase.lastSyncStamp.length() > 0) {
                ((EditText) rootView.findViewById(R.id.phoneNumberField))
                        .setText(ContactDatabase.lastSyncStamp);
                ContactDatabase.lastSyncStamp = "";
            }
        }

        // hide keyboard at first (just to make sure)
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        ((EditText) rootView.findViewById(R.id.firstNameField))
                .setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    // Any focus change, whether gained or lost, counts as an edit: it marks the
                    // form dirty, tells other screens the contact is unsaved and unlocks the save
                    // button. Each listener below repeats this for one field.
                    @Override
                    public void onFocusChange(View arg0, boolean hasFocus) {
                        pristine = false;
                        CallState.saved = false;
                        saveButton.setEnabled(true);

                    }

                });
        ((EditText) rootView.findViewById(R.id.lastNameField))
                .setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View arg0, boolean hasFocus) {
                        pristine = false;
                        CallState.saved = false;
                        saveButton.setEnabled(true);

                    }

                });
        ((EditText) rootView.findViewById(R.id.firstNamePronunciationField))
                .setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View arg0, boolean hasFocus) {
                        pristine = false;
                        CallState.saved = false;
                        saveButton.setEnabled(true);

                    }

                });
        ((EditText) rootView.findViewById(R.id.lastNamePronunciationField))
                .setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View arg0, boolean hasFocus) {
                        pristine = false;
                        CallState.saved = false;
                        saveButton.setEnabled(true);

                    }

                });
        ((EditText) rootView.findViewById(R.id.otherNameField))
                .setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View arg0, boolean hasFocus) {
                        pristine = false;
                        CallState.saved = false;
                        saveButton.setEnabled(true);

                    }

                });
        ((EditText) rootView.findViewById(R.id.phoneNumberField))
                .setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View arg0, boolean hasFocus) {
                        pristine = false;
                        CallState.saved = false;
                        saveButton.setEnabled(true);

                    }

                });
        ((EditText) rootView.findViewById(R.id.mobileNumberField))
                .setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View arg0, boolean hasFocus) {
                        pristine = false;
                        CallState.saved = false;
                        saveButton.setEnabled(true);

                    }

                });
        ((EditText) rootView.findViewById(R.id.otherNumberField))
                .setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View arg0, boolean hasFocus) {
                        pristine = false;
                        CallState.saved = false;
                        saveButton.setEnabled(true);

                    }

                });
        ((EditText) rootView.findViewById(R.id.smsNumberField))
                .setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View arg0, boolean hasFocus) {
                        pristine = false;
                        CallState.saved = false;
                        saveButton.setEnabled(true);

                    }

                });
        // The country-code box is tracked like the other fields, so typing only a code also
        // enables saving.
        countryCodeField
                .setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View arg0, boolean hasFocus) {
                        pristine = false;
                        CallState.saved = false;
                        saveButton.setEnabled(true);

                    }

                });
        ((EditText) rootView.findViewById(R.id.faxField))
                .setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View arg0, boolean hasFocus) {
                        pristine = false;
                        CallState.saved = false;
                        saveButton.setEnabled(true);

                    }

                });
        ((EditText) rootView.findViewById(R.id.emailField))
                .setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View arg0, boolean hasFocus) {
                        pristine = false;
                        CallState.saved = false;
                        saveButton.setEnabled(true);

                    }

                });
        ((EditText) rootView.findViewById(R.id.locationField))
                .setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View arg0, boolean hasFocus) {
                        pristine = false;
                        CallState.saved = false;
                        saveButton.setEnabled(true);

                    }

                });
        ((EditText) rootView.findViewById(R.id.nameTitleField))
                .setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View arg0, boolean hasFocus) {
                        pristine = false;
                        CallState.saved = false;
                        saveButton.setEnabled(true);

                    }

                });
        ((EditText) rootView.findViewById(R.id.companyField))
                .setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View arg0, boolean hasFocus) {
                        pristine = false;
                        CallState.saved = false;
                        saveButton.setEnabled(true);

                    }

                });
        ((EditText) rootView.findViewById(R.id.departmentField))
                .setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View arg0, boolean hasFocus) {
                        pristine = false;
                        CallState.saved = false;
                        saveButton.setEnabled(true);

                    }

                });
        ((EditText) rootView.findViewById(R.id.jobTitleField))
                .setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View arg0, boolean hasFocus) {
                        pristine = false;
                        CallState.saved = false;
                        saveButton.setEnabled(true);

                    }

                });
        ((TextView) rootView.findViewById(R.id.editorCancelButton))
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Cancelling discards the edits. CallState.saved and the host's
                        // unsavedChangesConfirmed are set to true and currentFragment is cleared
                        // before going back, so no unsaved-change state is left behind.
                        CallState.saved = true;
                        if (getActivity() instanceof RootMainActivity) {
                            ((RootMainActivity) getActivity()).unsavedChangesConfirmed = true;
                            ((RootMainActivity) getActivity()).currentFragment = null;
                            getNavigator().goBack();
                        }
                        else{
                            // A host other than RootMainActivity has no navigator state to update
                            // and is simply finished.
                            getActivity().finish();
                        }
                    }

                });
        saveButton
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Chooses add or update from ContactDatabase.lastSyncToken; the variant
                        // that takes a listener is startSaveTask.
                        saveContact();
                    }

                });
        // -----Set theme
        menuLayout = (RelativeLayout) rootView.findViewById(R.id.rlMenu);
        // getThemeColor returns a colour resource id from the subclass. A value of 0 means none
        // and falls back to black.
        int themeColor = getThemeColor() == 0 ? android.R.color.black : getThemeColor();
        menuLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), themeColor));
        return rootView;
    }

    /**
     * Shows a non-cancellable message with one OK button. Only the delete-success message, matched
     * by exact text against the same string resource, triggers more work on OK: the list is marked
     * changed and saved, then the contacts list is shown or a foreign host is finished. Every
     * other message just closes.
     */
    public void showResultDialog(final String message) {
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        dialog.setCancelable(false);
        dialog.setMessage(message);
        dialog
                .setButton(
                        getString(R.string.confirm_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                arg0.dismiss();

                                // The activity may be gone by the time OK is pressed; in that case
                                // nothing runs beyond dismissing.
                                if(getActivity() != null) {
                                        if (message.equals(getString(R.string.message_delete_contact_success))) {
                                            CallState.listChanged = true;
                                            CallState.saved = true;
                                            if (getActivity() instanceof RootMainActivity) {
                                                ((RootMainActivity) getActivity()).contactsChanged = true;
                                                ((RootMainActivity) getActivity()).backPressedFromEditor = true;
                                                ((RootMainActivity) getActivity()).unsavedChangesConfirmed = true;

                                                getNavigator().showContacts();
                                            } else {
                                                getActivity().finish();
                                                return;
                                            }
                                        }

                                }
                            }
                        });

        dialog.show();
    }

    /**
     * Returns the text between the first '(' and the first ')', decoded from HTML, but only when
     * the input also contains '+'. For example, "+(1)555" yields "1"; input without all three
     * characters yields an empty string.
     */
    private String extractCountryCode(String input) {
        if (input.contains("+") && input.contains("(") && input.contains(")")) {
            int start = input.indexOf("(");
            int end = input.indexOf(")");
            return ""
                    + Html.fromHtml(input.substring(start + 1, end));
        } else {
            return "";
        }
    }

    /**
     * Counterpart of extractCountryCode. Under the same three-character test it returns everything
     * after the first ')', so "+(1)555" becomes "555". Otherwise it returns the input unchanged
     * and without HTML decoding.
     */
    private String removeCountryCode(String input) {

        if (input.contains("+") && input.contains("(") && input.contains(")")) {
            int end = input.indexOf(")");
            return ""
                    + Html.fromHtml(input.substring(end + 1));
        } else {
            return input;
        }
    }

    /**
     * Runs on the AsyncTask worker thread. It copies the form, validates it, and then either
     * delegates to addContactViaMessaging or performs a blocking socket round trip. Returns 2 when
     * validation fails, 3 when the request is queued through messaging, 0 when the reply contains
     * <result>ok</result>, and 1 on any other reply or exception. CallState.saved is set to match
     * on the socket path.
     */
    public int addContactDirect(final ActivityTarget listener, final Bundle bundle,
                                final boolean closeOnDone) {
        EditText firstNameField = (EditText) rootView
                .findViewById(R.id.firstNameField);
        EditText lastNameField = (EditText) rootView
                .findViewById(R.id.lastNameField);
        EditText firstNamePronunciationField = (EditText) rootView
                .findViewById(R.id.firstNamePronunciationField);
        EditText lastNamePronunciationField = (EditText) rootView
                .findViewById(R.id.lastNamePronunciationField);
        EditText otherNameField = (EditText) rootView
                .findViewById(R.id.otherNameField);
        EditText phoneNumberField = (EditText) rootView
                .findViewById(R.id.phoneNumberField);
        EditText mobileNumberField = (EditText) rootView
                .findViewById(R.id.mobileNumberField);
        EditText otherNumberField = (EditText) rootView
                .findViewById(R.id.otherNumberField);
        EditText smsNumberField = (EditText) rootView
                .findViewById(R.id.smsNumberField);
        EditText faxField = (EditText) rootView.findViewById(R.id.faxField);
        EditText nameTitleField = (EditText) rootView
                .findViewById(R.id.nameTitleField);
        EditText departmentField = (EditText) rootView
                .findViewById(R.id.departmentField);
        EditText jobTitleField = (EditText) rootView
                .findViewById(R.id.jobTitleField);
        EditText companyField = (EditText) rootView
                .findViewById(R.id.companyField);
        EditText emailField = (EditText) rootView
                .findViewById(R.id.emailField);
        EditText locationField = (EditText) rootView
                .findViewById(R.id.locationField);
        // Each value is passed through AbstractLoginFragment.decryptValue before it is stored in
        // the snapshot.
        firstName = AbstractLoginFragment.decryptValue(firstNameField.getText()
                .toString());
        lastName = AbstractLoginFragment.decryptValue(lastNameField.getText()
                .toString());
        firstNamePronunciation = AbstractLoginFragment
                .decryptValue(firstNamePronunciationField.getText().toString());
        lastNamePronunciation = AbstractLoginFragment
                .decryptValue(lastNamePronunciationField.getText().toString());
        otherName = AbstractLoginFragment.decryptValue(otherNameField.getText()
                .toString());
        phoneNumber = AbstractLoginFragment
                .decryptValue(phoneNumberField.getText().toString());
        mobileNumber = AbstractLoginFragment
                .decryptValue(mobileNumberField.getText().toString());
        otherNumber = AbstractLoginFragment
                .decryptValue(otherNumberField.getText().toString());
        // The SMS number is built as "+(code)number" only when a country code was typed; code "44"
        // with number "12345" gives "+(44)12345". With an empty code box the SMS value is empty
        // even if the SMS field has text.
        smsNumber = (countryCodeField.getText().toString().isEmpty() ? ""
                : AbstractLoginFragment.decryptValue("+("
                + countryCodeField.getText().toString()
                + ")" + smsNumberField.getText().toString()));
        fax = faxField.getText().toString();
        email = AbstractLoginFragment.decryptValue(emailField.getText().toString());
        location = AbstractLoginFragment.decryptValue(locationField.getText()
                .toString());
        nameTitle = AbstractLoginFragment.decryptValue(nameTitleField.getText()
                .toString());
        jobTitle = AbstractLoginFragment.decryptValue(jobTitleField.getText()
                .toString());
        company = AbstractLoginFragment.decryptValue(companyField.getText()
                .toString());
        department = AbstractLoginFragment.decryptValue(departmentField.getText()
                .toString());
        // Reset on each call so messages from an earlier attempt do not pile up. A contact needs
        // at least one of the three names and at least one of the three numbers.
        validationError = "";
        if (firstName.length() < 1 && lastName.length() < 1
                && otherName.length() < 1) {
            validationError = getString(R.string.message_contact_no_name);
        }
        // The third check uses the EditText's own text length, so the raw other-number text is
        // what counts.
        if (phoneNumber.length() < 1 && mobileNumber.length() < 1
                && otherNumberField.length() < 1) {
            validationError += getString(R.string.message_contact_no_number);
        }

        // Any message makes the length exceed 1, so a non-empty error returns 2 before anything is
        // sent.
        if (validationError.length() > 1) {
            return 2;
        }
        // When isServerFourPointZero holds, the snapshot already filled above is handed to the
        // messaging path, which returns 3 at once.
        if (AppUtils.isServerFourPointZero(getActivity())) {
            return addContactViaMessaging(listener, bundle, closeOnDone);
        }
        Socket cbSocket = null;
        DataOutputStream outToServer = null;
        DataInputStream input = null;
        try {
            // Plain XML request built from the stored profile credentials and the snapshot. The id
            // is 0 for an add, and the pronunciation part, itself passed through decryptValue, is
            // added only for app version 3.1.2 or newer.
            requestXml = "<request><auth><user>"
                    + ProfileStore.getUsername(getActivity())
                    + "</user><password>"
                    + ProfileStore.getPassword(getActivity())
                    + "</password></auth><action><name>addContact</name><data><id>0"
                    + "</id><firstName>"
                    + firstName
                    + "</firstName>"
                    + AbstractLoginFragment
                    .decryptValue((AppUtils.isVersionNewerOrEqual(
                            RootLoginActivity.appVersion, "3.1.2") ? "<firstName_p>"
                            + firstNamePronunciation + "</firstName_p><lastName_p>"
                            + lastNamePronunciation + "</lastName_p>" : ""))
                    + "<lastName>"
                    + lastName
                    + "</lastName><otherName>"
                    + otherName
                    + "</otherName><department>" + department
                    + "</department><company>" + company + "</company><nameTitle>"
                    + nameTitle + "</nameTitle><jobTitle>" + jobTitle
                    + "</jobTitle><phoneNumber>"
                    + phoneNumber
                    + "</phoneNumber><mobileNumber>"
                    + mobileNumber
                    + "</mobileNumber><smsNumber>" + smsNumber
                    + "</smsNumber><otherNumber>" + otherNumber
                    + "</otherNumber><fax>" + fax + "</fax>" + "<email>" + email
                    + "</email><location>" + location
                    + "</location><recordType>User</recordType></data></action></request>";
            // encrypt. get the xml as a byte array and encrypt
            final String key = "AES_KEY_PLACEHOLDER";
            // The key's UTF-8 bytes are copied into a fixed 16-byte array, giving a 128-bit AES
            // key; longer keys are truncated, and shorter ones leave the remaining bytes zero.
            byte[] keyb = key.getBytes("UTF-8");
            byte[] bytes = new byte[16];

            System.arraycopy(keyb, 0, bytes, 0, Math.min(keyb.length, 16));
            // The request is encrypted as UTF-8 bytes, so non-ASCII names survive the round trip
            // into the cipher.
            byte[] dataToEncrypt = requestXml.getBytes("UTF-8");
            byte[] encrypted = null;
            SecretKeySpec aeskey = new SecretKeySpec(bytes, "AES");
            // The same Cipher object is re-initialised further down to decrypt the reply with the
            // same key bytes.
            Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // Initialisation vector here is all zero bytes IV
            byte[] iv = new byte[16];
            aesCipher.init(Cipher.ENCRYPT_MODE, aeskey, new IvParameterSpec(
                    iv));
            // PKCS5 padding grows the data to the next multiple of 16 bytes and always adds at
            // least one byte. For example, a 300-byte request becomes 304 bytes and a 304-byte
            // request becomes 320.
            encrypted = aesCipher.doFinal(dataToEncrypt);

            // we need Hex, not base64 now
            String encodedString = HexCodec.encode(encrypted);

            // Hex doubles the size, so 304 encrypted bytes become 608 characters inside the
            // <request><encrypt> wrapper. writeBytes sends the low byte of each character, which
            // is enough for hex digits and ASCII tags.
            String encryptedRequest = "<request><encrypt>" + encodedString
                    + "</encrypt></request>";
            String host = ProfileStore.getAddress(getActivity());
            String port = "13134";
            // The host comes from the stored profile and is trimmed; the port is a fixed constant
            // parsed from text.
            cbSocket = new Socket(host.trim(), Integer.parseInt(port
                    .trim()));
            outToServer = new DataOutputStream(cbSocket
                    .getOutputStream());
            // Request and reply share one socket; the reply is read from the same connection after
            // the write.
            input = new DataInputStream(cbSocket.getInputStream());
            outToServer.writeBytes(encryptedRequest);
            // The reply is read as a single line, and its first 10 and last 11 characters, the
            // outer wrapper element, are removed. A missing line or a shorter line throws and ends
            // in the catch-all as result 1.
            String temp = input.readLine().substring(10);
            String result = temp.substring(0, temp.length() - 11);
            // An encrypted reply sits between <encrypt> (9 characters) and </encrypt> (10
            // characters); the two substring calls remove these tags before hex decoding.
            if (result.contains("<encrypt>")) {
                result = result.substring(9);
                result = result.substring(0, result.length() - 10);

                // The reply is decrypted with a fresh 16-byte IV of zeros, the same IV used to
                // encrypt the request.
                byte[] responseIv = new byte[16];
                // we need to hex decode here
                byte[] dataToDecrypt = null;
                dataToDecrypt = HexCodec.decode(result);
                // AES | CBC | PKCS5
                byte[] decrypted = null;
                aesCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(bytes, "AES"), new IvParameterSpec(
                        responseIv));
                decrypted = aesCipher.doFinal(dataToDecrypt);
                // requestXml now holds the server reply. A reply without <encrypt> leaves the
                // outgoing request in requestXml.
                requestXml = new String(decrypted);

            }
            // The first 21 characters are dropped before the result check; AddContactTask later
            // reads the contact id from what remains.
            requestXml = requestXml.substring(21);
            SharedPreferences settings = PreferenceManager
                    .getDefaultSharedPreferences(getActivity());
            Context context = getContext();
            SharedPreferences.Editor syncDatePrefs = settings.edit();
            // Success is decided only by the presence of <result>ok</result>; anything else counts
            // as failure.
            if (requestXml.contains("<result>ok</result>")) {
                CallState.saved = true;
                return 0;
            } else {
                CallState.saved = false;
                return 1;
            }
        } catch (UnknownHostException e) {
            // Host resolution failures and every other exception, including parse and cipher
            // errors, map to result 1 with CallState.saved set to false.
            CallState.saved = false;
            return 1;
        } catch (Exception e) {
            CallState.saved = false;
            return 1;
        } finally {
            // Errors while closing are swallowed, so they never replace the value already returned
            // from the try block.
            try {
                cbSocket.close();
                input.close();
                outToServer.close();
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Builds the PhonebookCreate body from the field snapshot, which addContactDirect must already
     * have filled, and adds it to the messaging server's request queue. It returns 3 at once.
     * AddContactCallback finishes the add on success, and the error handler shows the failure
     * dialog. The pronunciation keys are sent on this path whatever the app version.
     */
    public int addContactViaMessaging(final ActivityTarget listener, Bundle bundle, boolean closeOnDone) {
        HashMap<String, String> params = new HashMap<>();
        params.put("firstname", firstName);
        params.put("lastname", lastName);

        params.put("firstname_p", firstNamePronunciation);
        params.put("lastname_p", lastNamePronunciation);

        params.put("othername", otherName);
        params.put("phone_number", phoneNumber);
        params.put("mobile_number", mobileNumber);
        params.put("other_number", otherNumber);
        params.put("sms_number", smsNumber);
        params.put("fax", fax);
        params.put("email", email);
        params.put("location", location);
        params.put("nametitle", nameTitle);
        params.put("jobTitle", jobTitle);
        params.put("company", company);
        params.put("department", department);
        final ImApiRequestType t = ImApiRequestType.PhonebookCreate;
        AddContactCallback callback =
                new AddContactCallback(t, listener, bundle, closeOnDone);
        ImApiRequest req = new ImApiRequest(Messaging.getInstance()
                .getServerConfig(), t,
                params, null, callback, new ImApiRequestErrorHandler(getActivity(), t) {
            @Override
            public void onError(VolleyError err) {
                // The base handler runs first. If the fragment was detached while the request was
                // in flight, the failure is dropped silently. Otherwise runOnUiThread builds the
                // dialog on the UI thread, whichever thread delivers the error.
                super.onError(err);
                NetworkResponse detail = err.networkResponse;
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CallState.saved = false;
                        showResultDialog(getString(R.string.message_add_contact_not_success));
                    }
                });
            }
        });
        Messaging.getInstance()
                .getServerConfig()
                .addRequest(req);
        return 3;
    }

    /**
     * Runs on the UI thread from UpdateContactTask.onPreExecute. It sets context, copies every
     * field into the snapshot, and applies the same name and number rules as addContactDirect. On
     * failure it shows the error header and messages in a dialog and returns false; otherwise it
     * returns true.
     */
    public boolean validateInput() {
        context = getActivity();
        EditText firstNameField = (EditText) rootView
                .findViewById(R.id.firstNameField);
        EditText lastNameField = (EditText) rootView
                .findViewById(R.id.lastNameField);
        EditText otherNameField = (EditText) rootView
                .findViewById(R.id.otherNameField);
        EditText phoneNumberField = (EditText) rootView
                .findViewById(R.id.phoneNumberField);
        EditText mobileNumberField = (EditText) rootView
                .findViewById(R.id.mobileNumberField);
        EditText otherNumberField = (EditText) rootView
                .findViewById(R.id.otherNumberField);
        EditText smsNumberField = (EditText) rootView
                .findViewById(R.id.smsNumberField);
        EditText faxField = (EditText) rootView.findViewById(R.id.faxField);
        EditText nameTitleField = (EditText) rootView
                .findViewById(R.id.nameTitleField);
        EditText departmentField = (EditText) rootView
                .findViewById(R.id.departmentField);
        EditText jobTitleField = (EditText) rootView
                .findViewById(R.id.jobTitleField);
        EditText companyField = (EditText) rootView
                .findViewById(R.id.companyField);
        EditText emailField = (EditText) rootView.findViewById(R.id.emailField);
        EditText locationField = (EditText) rootView
                .findViewById(R.id.locationField);
        EditText firstNamePronunciationField = (EditText) rootView
                .findViewById(R.id.firstNamePronunciationField);
        EditText lastNamePronunciationField = (EditText) rootView
                .findViewById(R.id.lastNamePronunciationField);
        firstName = AbstractLoginFragment.decryptValue(firstNameField.getText().toString());
        lastName = AbstractLoginFragment.decryptValue(lastNameField.getText().toString());
        firstNamePronunciation = AbstractLoginFragment
                .decryptValue(firstNamePronunciationField.getText().toString());
        lastNamePronunciation = AbstractLoginFragment
                .decryptValue(lastNamePronunciationField.getText().toString());
        otherName = AbstractLoginFragment.decryptValue(otherNameField.getText().toString());
        phoneNumber = AbstractLoginFragment.decryptValue(phoneNumberField.getText()
                .toString());
        mobileNumber = AbstractLoginFragment.decryptValue(mobileNumberField.getText()
                .toString());
        otherNumber = AbstractLoginFragment.decryptValue(otherNumberField.getText()
                .toString());
        // Same "+(code)number" rule as in addContactDirect: an empty country-code box leaves the
        // SMS value empty.
        smsNumber = (countryCodeField.getText().toString().isEmpty() ? ""
                : AbstractLoginFragment.decryptValue("+("
                + countryCodeField.getText().toString() + ")"
                + smsNumberField.getText().toString()));
        fax = AbstractLoginFragment.decryptValue(faxField.getText().toString());
        email = AbstractLoginFragment.decryptValue(emailField.getText().toString());
        location = AbstractLoginFragment.decryptValue(locationField.getText()
                .toString());
        nameTitle = AbstractLoginFragment.decryptValue(nameTitleField.getText()
                .toString());
        jobTitle = AbstractLoginFragment.decryptValue(jobTitleField.getText()
                .toString());
        company = AbstractLoginFragment.decryptValue(companyField.getText()
                .toString());
        department = AbstractLoginFragment.decryptValue(departmentField.getText()
                .toString());
        String msg = "";
        if (firstName.length() < 1 && lastName.length() < 1
                && otherName.length() < 1) {
            msg = getString(R.string.message_contact_no_name);
        }
        if (phoneNumber.length() < 1 && mobileNumber.length() < 1
                && otherNumberField.length() < 1) {
            msg += getString(R.string.message_contact_no_number);
        }
        // Both messages can be joined. A form with no name and no number shows the header, then
        // the name message, then the number message in one dialog.
        if (msg.length() > 1) {
            msg = getString(R.string.message_contact_error_header) + msg;
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .create();
            dialog.setCancelable(false);
            dialog.setMessage(msg);
            dialog
                    .setButton(
                            getString(R.string.confirm_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0,
                                                    int arg1) {
                                    arg0.dismiss();
                                }
                            });

            dialog.show();
            return false;
        }
        return true;
    }

    /**
     * Sends a setContact request for SelectedContact.selectedContact's id using the snapshot taken
     * by validateInput, so it must run only after validateInput has succeeded. Returns 3 when the
     * request is delegated to messaging, 0 when the reply contains <result>ok</result>, and 1
     * otherwise; it never returns 2.
     */
    public int updateContactDirect(final ActivityTarget listener, final Bundle bundle,
                                   final boolean closeOnDone) {
        if (AppUtils.isServerFourPointZero(getActivity())) {
            return updateContactViaMessaging(listener, bundle, closeOnDone);
        }
        Socket cbSocket = null;
        DataOutputStream outToServer = null;
        DataInputStream input = null;
        try {
            // Same XML shape as the add request, but it carries the existing contact id and adds
            // the pronunciation elements without passing them through decryptValue.
            requestXml = "<request><auth><user>"
                    + ProfileStore.getUsername(getActivity())
                    + "</user><password>"
                    + ProfileStore.getPassword(getActivity())
                    + "</password></auth><action><name>setContact</name><data><id>"
                    + SelectedContact.selectedContact.contactId
                    + "</id><firstName>"
                    + firstName
                    + "</firstName>"
                    + (AppUtils.isVersionNewerOrEqual(RootLoginActivity.appVersion,
                    "3.1.2") ? "<firstName_p>" + firstNamePronunciation
                    + "</firstName_p><lastName_p>" + lastNamePronunciation
                    + "</lastName_p>" : "") + "<lastName>"
                    + lastName
                    + "</lastName><otherName>"
                    + otherName
                    + "</otherName>" + "<department>" + department
                    + "</department><company>" + company + "</company><nameTitle>"
                    + nameTitle + "</nameTitle><jobTitle>" + jobTitle
                    + "</jobTitle><phoneNumber>"
                    + phoneNumber
                    + "</phoneNumber><mobileNumber>"
                    + mobileNumber
                    + "</mobileNumber><smsNumber>" + smsNumber
                    + "</smsNumber><otherNumber>" + otherNumber
                    + "</otherNumber><fax>" + fax + "</fax><email>"
                    + email + "</email>" + "<location>" + location
                    + "</location><recordType>User</recordType>"
                    + "</data></action></request>";
            // encrypt. get the xml as a byte array and encrypt
            final String key = "AES_KEY_PLACEHOLDER";
            // Key handling, encryption, hex encoding and transport repeat addContactDirect step by
            // step.
            byte[] keyb = key.getBytes("UTF-8");
            byte[] bytes = new byte[16];

            System.arraycopy(keyb, 0, bytes, 0, Math.min(keyb.length, 16));
            byte[] dataToEncrypt = requestXml.getBytes("UTF-8");
            byte[] encrypted = null;
            SecretKeySpec aeskey = new SecretKeySpec(bytes, "AES");
            Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // Initialisation vector here is all zero bytes IV
            byte[] iv = new byte[16];
            aesCipher.init(Cipher.ENCRYPT_MODE, aeskey, new IvParameterSpec(
                    iv));
            encrypted = aesCipher.doFinal(dataToEncrypt);

            // we need Hex, not base64 now
            String encodedString = HexCodec.encode(encrypted);

            String encryptedRequest = "<request><encrypt>" + encodedString
                    + "</encrypt></request>";
            String host = ProfileStore.getAddress(getActivity());
            String port = "13134";
            cbSocket = new Socket(host.trim(), Integer.parseInt(port
                    .trim()));
            outToServer = new DataOutputStream(cbSocket
                    .getOutputStream());
            input = new DataInputStream(cbSocket.getInputStream());
            outToServer.writeBytes(encryptedRequest);
            String temp = input.readLine().substring(10);
            String result = temp.substring(0, temp.length() - 11);
            // Here the socket and streams are closed as soon as the reply line is read. The
            // finally block closes them again and ignores any error.
            cbSocket.close();
            input.close();
            outToServer.close();
            if (result.contains("<encrypt>")) {
                result = result.substring(9);
                result = result.substring(0, result.length() - 10);

                byte[] responseIv = new byte[16];
                // we need to hex decode here
                byte[] dataToDecrypt = null;
                dataToDecrypt = HexCodec.decode(result);
                // AES | CBC | PKCS5
                byte[] decrypted = null;
                aesCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(bytes, "AES"), new IvParameterSpec(
                        responseIv));
                decrypted = aesCipher.doFinal(dataToDecrypt);
                requestXml = new String(decrypted);
                // Unlike the add path, requestXml is not trimmed here, so UpdateContactTask
                // searches the full reply for <id>.
                Logger2.log("The response is" + requestXml);

            }
            // The ok marker is searched in the decrypted reply, or in the outgoing request when
            // the reply was not encrypted.
            if (requestXml.contains("<result>ok</result>")) {
                CallState.saved = true;
                return 0;
            } else {
                CallState.saved = false;
                return 1;
            }
        } catch (UnknownHostException e) {
            CallState.saved = false;
            return 1;
        } catch (Exception e) {
            CallState.saved = false;
            return 1;
        } finally {
            try {
                cbSocket.close();
                input.close();
                outToServer.close();
            } catch (Throwable e) {
            }
        }
    }
    /**
     * Sends a PhonebookUpdate with the contact id in a separate parameter map and the edited
     * fields as the body, and returns 3 at once. UpdateContactCallback completes the update on
     * success; the error handler marks the contact unsaved and shows the failure dialog.
     */
    private int updateContactViaMessaging(final ActivityTarget listener, Bundle bundle, boolean closeOnDone) {
        HashMap<String, String> idParam = new HashMap<>();
        idParam.put("id", SelectedContact.selectedContact.contactId);

        HashMap<String, String> params = new HashMap<>();
        params.put("firstname", firstName);
        params.put("lastname", lastName);

        params.put("firstname_p", firstNamePronunciation);
        params.put("lastname_p", lastNamePronunciation);

        params.put("othername", otherName);
        params.put("phone_number", phoneNumber);
        params.put("mobile_number", mobileNumber);
        params.put("other_number", otherNumber);
        params.put("sms_number", smsNumber);
        params.put("fax", fax);
        params.put("email", email);
        params.put("location", location);
        params.put("nametitle", nameTitle);
        params.put("jobTitle", jobTitle);
        params.put("company", company);
        params.put("department", department);

        final ImApiRequestType t = ImApiRequestType.PhonebookUpdate;
        UpdateContactCallback callback =
                new UpdateContactCallback(t, listener, bundle, closeOnDone);
        ImApiRequest req = new ImApiRequest(Messaging
                .getInstance()
                .getServerConfig(), t,
                params, idParam, callback, new ImApiRequestErrorHandler(getActivity(), t) {
            @Override
            public void onError(VolleyError err) {
                super.onError(err);
                NetworkResponse detail = err.networkResponse;
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CallState.saved = false;
                        showResultDialog(getString(R.string.message_update_contact_not_success));
                    }
                });
            }
        });
        Messaging.getInstance()
                .getServerConfig()
                .addRequest(req);
        return 3;
    }

    /**
     * Copies a confirmed add into the local database under the server-assigned id, makes it the
     * selected contact, and raises the flags that tell the host and the contacts list to reload.
     * Without a listener it shows a success dialog and switches to the contacts list. With a
     * listener, navigation waits until the user presses OK in showAlertWithCallback.
     */
    private void finishAddContact(final String id,
                                  final ActivityTarget listener,
                                  final Bundle bundle,
                                  final boolean closeOnDone) {
        ContactDatabase newContact = new ContactDatabase(getActivity());
        newContact.contactId = id;
        newContact.setFirstName(firstName);
        newContact.setLastName(lastName);
        newContact.firstNamePronunciation = firstNamePronunciation;
        newContact.lastNamePronunciation = lastNamePronunciation;
        newContact.otherName = otherName;
        newContact.department = department;
        newContact.company = company;
        newContact.nameTitle = nameTitle;
        newContact.jobTitle = jobTitle;
        newContact.phoneNumber = phoneNumber;
        newContact.mobileNumber = mobileNumber;
        newContact.smsNumber = smsNumber;
        newContact.otherNumber = otherNumber;
        newContact.fax = fax;
        newContact.email = email;
        newContact.location = location;
        // The local row is owned by the logged-in username and typed "User", matching the
        // recordType sent in the socket request.
        newContact.recordOwner = ProfileStore
                .getUsername(getActivity());
        newContact.recordType = "User";
        newContact.insert();
        CallState.selectedContact = newContact;
        if (getActivity() instanceof RootMainActivity) {
            ((RootMainActivity) getActivity()).backPressedFromEditor = true;
            ((RootMainActivity) getActivity()).unsavedChangesConfirmed = true;
        }
        CallState.saved = true;
        CallState.listChanged = true;
        // A registered contacts listener refreshes at once; listChanged stays set for any code
        // that checks it later.
        if(CallState.contactsListener != null) {
            CallState.contactsListener.refresh();
        }
        if (listener == null) {
            showResultDialog(getString(R.string.message_add_contact_success));
            getNavigator().showContacts();

        } else {
            showAlertWithCallback(getString(R.string.message_add_contact_success),
                    listener, bundle, closeOnDone);
        }
    }


    /**
     * Writes the edited snapshot over the local row and reports the local update's result in a
     * dialog. The id from the reply replaces the selected contact's id only when it is non-empty;
     * UpdateContactCallback passes "" so the existing id is kept. Both branches then leave the
     * editor, to the contacts list in RootMainActivity or by finishing any other host.
     */
    private void finishUpdateContact(final String id,
                                     final ActivityTarget listener,
                                     final Bundle bundle,
                                     final boolean closeOnDone) {
        // Uses the context field set by validateInput, so this method must not run before
        // validateInput.
        ContactDatabase updatedContact = new ContactDatabase(context);
        updatedContact.contactId = SelectedContact.selectedContact.contactId;
        if(id != null && !id.equals("")) {
            updatedContact.contactId = id;
        }
        updatedContact.setFirstName(firstName);
        updatedContact.setLastName(lastName);
        updatedContact.otherName = otherName;
        updatedContact.department = department;
        updatedContact.company = company;
        updatedContact.nameTitle = nameTitle;
        updatedContact.jobTitle = jobTitle;
        updatedContact.phoneNumber = phoneNumber;
        updatedContact.mobileNumber = mobileNumber;
        updatedContact.smsNumber = smsNumber;
        updatedContact.otherNumber = otherNumber;
        updatedContact.fax = fax;
        updatedContact.email = email;
        updatedContact.location = location;
        updatedContact.recordOwner = ProfileStore
                .getUsername(getActivity());
        updatedContact.recordType = "User";
        updatedContact.firstNamePronunciation = firstNamePronunciation;
        updatedContact.lastNamePronunciation = lastNamePronunciation;
        CallState.selectedContact = updatedContact;
        // The dialog reflects the local database update; the server has already accepted the
        // change by this point.
        if (updatedContact.update())
            showResultDialog(getString(R.string.message_update_contact_success));
        else
            showResultDialog(getString(R.string.message_update_contact_not_success));
        // Clearing the token makes saveContact start nothing until edit or new mode is entered
        // again.
        ContactDatabase.lastSyncToken = "";
        if (getActivity() instanceof RootMainActivity) {
            ((RootMainActivity) getActivity()).unsavedChangesConfirmed = true;
            ((RootMainActivity) getActivity()).backPressedFromEditor = true;
        }
        CallState.saved = true;
        CallState.listChanged = true;
        if(CallState.contactsListener != null) {
            CallState.contactsListener.refresh();
        }
        // Only the path without a listener sets the host's contactsChanged flag. Both paths end on
        // the contacts list or by finishing the host.
        if (listener == null) {
            CallState.listChanged = true;
            CallState.selectedContact = updatedContact;
            if (getActivity() instanceof RootMainActivity) {
                ((RootMainActivity) getActivity()).contactsChanged = true;
                getNavigator().showContacts();
            } else {
                getActivity().finish();
                return;
            }
        } else {
            CallState.saved = true;
            if (getActivity() instanceof RootMainActivity) {
                ((RootMainActivity) getActivity()).unsavedChangesConfirmed = true;
                ((RootMainActivity) getActivity()).backPressedFromEditor = true;

                getNavigator().showContacts();
            } else {
                getActivity().finish();
                return;
            }
        }


    }
    /**
     * Starts the add or update task according to ContactDatabase.lastSyncToken. Any other token,
     * including the empty one left by finishUpdateContact, starts nothing. On API 11 and above the
     * tasks run on the thread pool, so a save does not wait behind other AsyncTasks on the serial
     * executor.
     */
    public void saveContact() {
        if ("new".equals(ContactDatabase.lastSyncToken)) {
            if (Build.VERSION.SDK_INT >= 11)
                new AddContactTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                new AddContactTask().execute();
        } else if ("edit".equals(ContactDatabase.lastSyncToken)) {
            if (Build.VERSION.SDK_INT >= 11)
                new UpdateContactTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                new UpdateContactTask().execute();
        }
    }

    /**
     * Shows the message in a custom alert layout and waits for OK before navigating. In
     * RootMainActivity, OK marks the change saved and confirmed and, when a listener is given,
     * opens the fragment described by listener, bundle and closeOnDone. Any other host is
     * finished.
     */
    public void showAlertWithCallback(String message, final ActivityTarget listener,
                                      final Bundle bundle, final boolean closeOnDone) {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .create();
        dialog.setCancelable(false);
        View toastView = getActivity().getLayoutInflater()
                .inflate(AlertLayoutIds.alert_dialog_layout, null);
        dialog.setView(toastView);
        dialog
                .setButton(getString(R.string.confirm_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                arg0.dismiss();
                                CallState.saved = true;
                                if (getActivity() instanceof RootMainActivity) {
                                    ((RootMainActivity) getActivity()).backPressedFromEditor = true;
                                    ((RootMainActivity) getActivity()).unsavedChangesConfirmed = true;
                                    if(listener != null) {
                                        ((RootMainActivity) getActivity()).showFragmentWithOptions(listener, bundle, closeOnDone);
                                    }
                                } else {
                                    getActivity().finish();
                                }

                            }
                        });
        dialog.show();
        // The message TextView is looked up in the inflated view and filled after show(); the
        // dialog was given that view, so the text appears in it.
        TextView tv = (TextView) toastView
                .findViewById(AlertViewIds.tvAlertDialogMessage);
        tv.setText(message);

    }

    /**
     * Only records for which CallState.selectedContact.isOwnRecord() holds may be deleted. These
     * get a yes/no confirmation whose yes starts DeleteContactTask; other records get a notice
     * with only an OK button.
     */
    public void confirmDeleteContact() {
        context = getActivity();
        deleteRequested = false;
        if (CallState.selectedContact.isOwnRecord()) {
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .create();
            dialog.setCancelable(false);
            dialog.setMessage(getString(R.string.message_delete_contact));
            dialog.setButton(getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            arg0.dismiss();
                            // The dialog is dismissed before the task starts, so the confirmation
                            // is gone while the request runs.
                            if (Build.VERSION.SDK_INT >= 11)
                                new DeleteContactTask()
                                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            else
                                new DeleteContactTask().execute();
                        }
                    });
            dialog.setButton2(getString(R.string.no),
                    new DialogInterface.OnClickListener() {
                        private boolean cancelled;

                        public void onClick(DialogInterface arg0, int arg1) {
                            arg0.dismiss();
                            cancelled = false;
                            return;
                        }
                    });
            dialog.show();

        } else {
            deleteRequested = false;
            // The notice only informs; nothing is sent and the contact stays selected.
            AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .create();
            dialog.setCancelable(false);
            dialog.setMessage(getString(R.string.message_cannot_delete_contact));
            dialog
                    .setButton(getString(R.string.confirm_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0,
                                                    int arg1) {
                                    arg0.dismiss();
                                    deleteRequested = false;
                                }
                            });

            dialog.show();
        }
    }
    /**
     * Runs after both the server delete and the local delete have succeeded. It drops the
     * selection, flags the list as changed and shows the success message; the OK handler in
     * showResultDialog then performs the navigation.
     */
    private void onContactDeleted() {
        CallState.selectedContact = null;
        CallState.listChanged = true;
        if (getActivity() instanceof RootMainActivity) {
            ((RootMainActivity) getActivity()).contactsChanged = true;
        }
        showResultDialog(getString(R.string.message_delete_contact_success));
    }
    /**
     * Queues a PhonebookDelete with the id as its only parameter and no body.
     * DeleteContactCallback handles the reply, and the error handler shows the failure dialog on
     * the UI thread.
     */
    private void sendDeleteRequest() {

        HashMap<String, String> param = new HashMap<>();
        param.put("id", CallState.selectedContact.contactId);
        final ImApiRequestType t = ImApiRequestType.PhonebookDelete;
        DeleteContactCallback callback = new DeleteContactCallback(t);

        ImApiRequest req = new ImApiRequest(Messaging.getInstance().getServerConfig(), t,
                null, param, callback, new ImApiRequestErrorHandler(getActivity(), t) {
            @Override
            public void onError(VolleyError err) {
                super.onError(err);
                NetworkResponse detail = err.networkResponse;
                // The fragment may have been detached while the request was in flight; with no
                // activity the error is not shown.
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showResultDialog(getString(R.string.message_delete_contact_not_success));
                        deleteSucceeded = false;
                    }
                });
            }
        });

        Messaging.getInstance().getServerConfig().addRequest(req);
    }
    /**
     * Called from DeleteContactTask on the worker thread. For messaging servers it only queues the
     * request and returns. Otherwise it sends an encrypted removeContact request over the socket
     * and records the outcome in deleteSucceeded, which DeleteContactTask.onPostExecute reads. It
     * does not touch the local database itself.
     */
    public void deleteContactDirect() {
        if (AppUtils.isServerFourPointZero(getActivity())) {
            sendDeleteRequest();
            return;
        }
        Socket cbSocket = null;
        DataOutputStream outToServer = null;
        DataInputStream input = null;
        try {
            // holds the plain request, later replaced by the decrypted response
            String message = "<request><auth><user>"
                    + ProfileStore.getUsername(getActivity())
                    + "</user><password>"
                    + ProfileStore.getPassword(getActivity())
                    + "</password></auth><action><name>"
                    + "removeContact"
                    + "</name><data><id>"
                    + AbstractLoginFragment.decryptValue(CallState.selectedContact.contactId)
                    + "</id></data></action></request>";
            // encrypt. get the xml as a byte array and encrypt
            final String key = "AES_KEY_PLACEHOLDER";
            // Same 16-byte key derivation as the add and update requests.
            byte[] keyb = key.getBytes("UTF-8");
            byte[] bytes = new byte[16];

            System.arraycopy(keyb, 0, bytes, 0, Math.min(keyb.length, 16));
            byte[] dataToEncrypt = message.getBytes("UTF-8");
            byte[] encrypted = null;
            SecretKeySpec aeskey = new SecretKeySpec(bytes, "AES");
            Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // Initialisation vector here is all zero bytes IV
            byte[] iv = new byte[16];
            aesCipher.init(Cipher.ENCRYPT_MODE, aeskey, new IvParameterSpec(
                    iv));
            encrypted = aesCipher.doFinal(dataToEncrypt);

            // we need Hex, not base64 now
            String encodedString = HexCodec.encode(encrypted);

            String encryptedRequest = "<request><encrypt>" + encodedString
                    + "</encrypt></request>";
            String host = ProfileStore.getAddress(getActivity());
            String port = "13134";
            cbSocket = new Socket(host.trim(), Integer.parseInt(port
                    .trim()));
            outToServer = new DataOutputStream(cbSocket
                    .getOutputStream());
            input = new DataInputStream(cbSocket.getInputStream());
            outToServer.writeBytes(encryptedRequest);
            // The reply is unwrapped exactly as in addContactDirect: 10 and 11 outer characters,
            // then 9 and 10 for the <encrypt> tags.
            String temp = input.readLine().substring(10);
            String result = temp.substring(0, temp.length() - 11);
            if (result.contains("<encrypt>")) {
                result = result.substring(9);
                result = result.substring(0, result.length() - 10);

                byte[] responseIv = new byte[16];
                // we need to hex decode here
                byte[] dataToDecrypt = null;
                dataToDecrypt = HexCodec.decode(result);
                // AES | CBC | PKCS5
                byte[] decrypted = null;
                aesCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(bytes, "AES"), new IvParameterSpec(
                        responseIv));
                decrypted = aesCipher.doFinal(dataToDecrypt);
                message = new String(decrypted);
                Logger2.log("The response is:" + message);

            }
            // Success needs <result>ok</result> in the decrypted reply, or in the request text
            // when the reply was not encrypted. Any exception leaves deleteSucceeded false.
            if (message.contains("<result>ok</result>")) {
                deleteSucceeded = true;
            } else {
                deleteSucceeded = false;
            }

        } catch (UnknownHostException e) {
            deleteSucceeded = false;
        } catch (Exception e) {
            deleteSucceeded = false;
        } finally {
            try {
                cbSocket.close();
                input.close();
                outToServer.close();
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Save entry point that takes a listener. CallState.editMode, not lastSyncToken, chooses
     * between add and update, and listener, bundle and closeOnDone travel through the task to the
     * finish methods.
     */
    public void startSaveTask(final ActivityTarget listener, final Bundle bundle, final boolean closeOnDone) {
        if (!CallState.editMode) {
            if (Build.VERSION.SDK_INT >= 11)
                new AddContactTask(listener, bundle, closeOnDone).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                new AddContactTask(listener, bundle, closeOnDone).execute();
        } else {
            if (Build.VERSION.SDK_INT >= 11)
                new UpdateContactTask(listener, bundle, closeOnDone).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                new UpdateContactTask(listener, bundle, closeOnDone).execute();
        }
    }

    /**
     * Colour resource id for the menu bar; 0 selects black.
     */
    protected abstract int getThemeColor();

    /**
     * Handles the messaging server's delete reply on the UI thread. When "success" is true, the
     * local record is deleted and onContactDeleted reports it. A false flag, or a reply without a
     * boolean "success", shows the failure dialog. deleteSucceeded is reset at the end in every
     * case.
     */
    class DeleteContactCallback extends ImApiResponseLogger {

        public DeleteContactCallback(ImApiRequestType type) {
            super(type);
        }

        @Override
        public void onResponse(final JSONObject response) {
            super.onResponse(response);
            // A detached fragment has no activity, so the reply is ignored.
            if (getActivity() == null) return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Logger2.log("Response: " + response.toString());
                    try {

                        if (response.getBoolean("success")) {
                            deleteSucceeded = true;
                            // The local delete runs only after the server confirmed; if the local
                            // delete returns false, no dialog follows.
                            if (deleteSucceeded
                                    && CallState.selectedContact.delete()) {
                                onContactDeleted();
                            }

                        } else {
                            showResultDialog(getString(R.string.message_delete_contact_not_success));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showResultDialog(getString(R.string.message_delete_contact_not_success));
                    }
                    deleteSucceeded = false;
                }
            });
        }
    }

    /**
     * Runs deleteContactDirect off the UI thread and reports the outcome in onPostExecute.
     */
    class DeleteContactTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Returning early when the fragment is detached skips the request; onPostExecute then
            // returns at its own check.
            if (getActivity() == null) return null;
            deleteContactDirect();
            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            if (getActivity() == null) return;

            // On the socket path the outcome is already known. Because of the short-circuit &&,
            // the local copy is deleted only after the server confirmed, and a failed local delete
            // also shows the failure dialog. On the messaging path only a progress toast appears,
            // because DeleteContactCallback reports later.
            if (!AppUtils.isServerFourPointZero(getActivity())) {
                if (deleteSucceeded
                        && CallState.selectedContact.delete()) {
                    onContactDeleted();
                } else {
                    showResultDialog(getString(R.string.message_delete_contact_not_success));
                }
                deleteSucceeded = false;
            } else {
                Toast.makeText(getActivity(), R.string.deleting_contacts_loading_message, Toast.LENGTH_SHORT).show();
            }
        }

    }
    /**
     * Validates and copies the form on the UI thread, sends the update in the background, and
     * interprets the result code afterwards. resultCode starts at 2, so an invalid form, which
     * skips the request, needs no extra state.
     */
    public class UpdateContactTask extends AsyncTask<Void, Void, Void> {
        boolean isValid;
        int resultCode = 2;

        ActivityTarget listener;
        Bundle bundle;
        boolean closeOnDone;

        UpdateContactTask() {
        }

        public UpdateContactTask(ActivityTarget listener, Bundle bundle, boolean closeOnDone) {
            this.listener = listener;
            this.bundle = bundle;
            this.closeOnDone = closeOnDone;
        }

        @Override
        protected void onPreExecute() {
            // validateInput must run here on the UI thread because it reads the views and may show
            // a dialog; its snapshot is what doInBackground sends.
            isValid = validateInput();
            clearFocusListeners();
            // Disabled while the request runs so a second tap cannot start a parallel update.
            saveButton.setEnabled(false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (isValid) {
                resultCode = updateContactDirect(listener, bundle, closeOnDone);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void params) {
            // The save button is enabled again for every outcome, including failure, so the user
            // can retry.
            saveButton.setEnabled(true);
            if (!isValid) {
                return;
            }
            // 2 stays only when the update did not run, which the invalid-form check above already
            // covers.
            if (resultCode == 2) {
                return;
            }
            if (resultCode == 0) {
                // The id is the text between the first <id> and </id> in requestXml; for example,
                // "...<id>42</id>..." gives "42". finishUpdateContact keeps the selected contact's
                // id when this text is empty.
                finishUpdateContact(requestXml.substring(requestXml.indexOf("<id>") + "<id>".length(), requestXml.indexOf("</id>")), listener, bundle, closeOnDone);
            } else if(resultCode == 3) {
                // 3 means the messaging request was only queued; UpdateContactCallback finishes
                // the update or reports failure later.
                Toast.makeText(getActivity(), R.string.updating_contacts_ellipsize, Toast.LENGTH_SHORT).show();
            } else {
                showResultDialog(getString(R.string.message_update_contact_not_success));
            }
        }

    }

    /**
     * Unlike UpdateContactTask, validation happens inside addContactDirect on the worker thread
     * and comes back as result code 2, which onPostExecute shows with the error header.
     */
    public class AddContactTask extends AsyncTask<Void, Void, Void> {
        /**
         * Starts at 0, so when doInBackground bails out because the activity is gone,
         * onPostExecute must bail out too, which its own activity check does.
         */
        int resultCode = 0;

        ActivityTarget listener;
        Bundle bundle;
        boolean closeOnDone;

        public AddContactTask() {
        }

        public AddContactTask(ActivityTarget listener, Bundle bundle, boolean closeOnDone) {
            this.listener = listener;
            this.bundle = bundle;
            this.closeOnDone = closeOnDone;
        }
        @Override
        protected void onPreExecute() {
            if (getActivity() == null) return;
            // Listeners are removed before the request so focus changes during the save cannot
            // mark the contact unsaved again.
            clearFocusListeners();
            saveButton.setEnabled(false);
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (getActivity() == null) return null;
            resultCode = addContactDirect(listener, bundle, closeOnDone);
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            if (getActivity() == null) return;
            saveButton.setEnabled(true);
            if (resultCode == 0) {
                // For an encrypted reply, requestXml holds the decrypted reply minus its first 21
                // characters; the text between its first <id> and </id> becomes the local
                // contact's id.
                finishAddContact(requestXml.substring(requestXml.indexOf("<id>") + "<id>".length(), requestXml.indexOf("</id>")), listener, bundle, closeOnDone);
            } else if (resultCode == 2) {
                showResultDialog(getString(R.string.message_contact_error_header) + validationError);
            } else if(resultCode == 3) {
                // 3 means the create request was only queued; AddContactCallback adds the local
                // row once the server answers.
                Toast.makeText(getActivity(), R.string.saving_contacts, Toast.LENGTH_SHORT).show();
            } else {
                showResultDialog(getString(R.string.message_add_contact_not_success));
            }

        }

    }

    /**
     * Carries listener, bundle and closeOnDone from updateContactViaMessaging to
     * finishUpdateContact once the server answers. A true "success" completes the update with an
     * empty id, so the selected contact's id is kept. A false or missing flag marks the contact
     * unsaved and shows the failure dialog.
     */
    class UpdateContactCallback extends ImApiResponseLogger {
        private ActivityTarget listener;
        private Bundle bundle;
        private boolean closeOnDone;

        public UpdateContactCallback(ImApiRequestType type,
                                     ActivityTarget listener,
                                     Bundle bundle,
                                     boolean closeOnDone) {
            super(type);
            this.listener = listener;
            this.bundle = bundle;
            this.closeOnDone = closeOnDone;
        }

        @Override
        public void onResponse(final JSONObject response) {
            super.onResponse(response);
            // Checked before posting because the fragment may have been detached while the request
            // was in flight.
            if (getActivity() == null) return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!response.getBoolean("success")) {
                            CallState.saved = false;
                            showResultDialog(getString(R.string.message_update_contact_not_success));
                        } else {
                            CallState.saved = true;
                            finishUpdateContact("", listener, bundle, closeOnDone);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        CallState.saved = false;
                        showResultDialog(getString(R.string.message_update_contact_not_success));
                    }
                }
            });
        }
    }

    /**
     * Carries listener, bundle and closeOnDone from addContactViaMessaging to finishAddContact. On
     * a true "success", the new id is read from response.record.id. A missing record or id raises
     * JSONException and is shown as a failed add, as is a false flag.
     */
    public class AddContactCallback extends ImApiResponseLogger {
        private ActivityTarget listener;
        private Bundle bundle;
        private boolean closeOnDone;

        public AddContactCallback(ImApiRequestType type,
                                  ActivityTarget listener,
                                  Bundle bundle,
                                  boolean closeOnDone) {
            super(type);
            this.listener = listener;
            this.bundle = bundle;
            this.closeOnDone = closeOnDone;
        }

        @Override
        public void onResponse(final JSONObject response) {
            super.onResponse(response);
            if (getActivity() == null) return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!response.getBoolean("success")) {
                            CallState.saved = false;
                            showResultDialog(getString(R.string.message_add_contact_not_success));
                        } else {
                            CallState.saved = true;
                            // The server-assigned id, not the 0 used in socket requests, becomes
                            // the local row's contactId.
                            JSONObject record = response.getJSONObject("record");
                            String id = record.getString("id");
                            finishAddContact(id, listener, bundle, closeOnDone);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        CallState.saved = false;
                        showResultDialog(getString(R.string.message_add_contact_not_success));
                    }
                }
            });
        }
    }
}
