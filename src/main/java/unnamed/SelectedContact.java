/*
 * Shows the contact held in CallState.current as a detail screen: a name header, company,
 * department and job-title labels, a list of label/value rows with dial, email and send-message
 * actions, and an edit control. onCreateView inflates and styles the layout through abstract
 * resource hooks that subclasses supply, where a 0 return selects a platform default, and then
 * calls populateDetails to build the rows and their adapter. onResume publishes the fragment in
 * the static instance and, on servers that pass the 4.0 check while feature four is off, calls
 * refreshContact. refreshContact fetches the phonebook record, writes it into the local contacts
 * table and rebuilds the list. The static instance is cleared again in onDetach.
 */
package unnamed;

import android.support.v4.content.ContextCompat;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import unnamed.ImApiRequest.ImApiRequestErrorHandler;
import unnamed.ImApiRequest.ImApiRequestType;
import unnamed.ImApiRequest.ImApiResponseLogger;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welsanor.chat.activities.RootConversationActivity;
import com.welsanor.chat.activities.RootRemoteContactEditorActivity;
import com.welsanor.messaging.common.Messaging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.RootMainActivity;

public abstract class SelectedContact extends BaseFragment2 implements View.OnClickListener {
    /**
     * Set when inflating the detail layout throws any Exception or Error; nothing in this class
     * resets it to false.
     */
    public static boolean inflateFailed;
    /**
     * Refers to the resumed fragment from onResume until onDetach.
     */
    public static SelectedContact instance;
    /**
     * The contact passed on to the editor, set each time the edit control is tapped.
     */
    public static ContactDatabase selectedContact;
    ListView detailList;
    /**
     * The list rows, each holding a label as key and the shown text as value; populateDetails
     * rebuilds this list on every call.
     */
    List<StringPair> detailItems;
    Context context;
    View rootView;
    String contactName;
    /**
     * The contact on display, read from CallState.current in onCreateView and replaced after a
     * successful refresh.
     */
    ContactDatabase contact;
    private ImageView pictureView;
    private ImageView backButton;
    private RelativeLayout menuLayout;
    private LinearLayout nameLayout;
    private Typeface regularFont;
    private Typeface boldFont;
    private Typeface narrowBoldFont;
    private Typeface semiboldFont;
    private ProgressBar loadingIndicator;
    private FrameLayout editContainer;
    /**
     * The placeholder image for the avatar: the value of getAvatarRes, or a built-in default when
     * that returns 0.
     */
    private int defaultAvatarRes;

    @Override
    public void onDetach() {
        super.onDetach();
        instance = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        instance = this;
        // Inside the main activity the contacts tab is selected and the back arrow is hidden,
        // because that arrow finishes the hosting activity.
        if (getActivity() instanceof RootMainActivity) {
            ((RootMainActivity) getActivity()).selectContactsTab();
            backButton.setVisibility(View.GONE);
        }

        // The id comes from CallState.current, not from the contact field, so the refresh loads
        // whichever contact is current at resume.
        if (AppUtils.isServerFourPointZero(getActivity()) &&
            CallState.current != null && !AppModule.isFeatureFour()) {
            refreshContact(CallState.current.contactId);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A subclass returns 0 to accept the default, so a getAvatarRes of 0 gives unknown_small.
        defaultAvatarRes = getAvatarRes() == 0 ? AppResources.DrawableRes.unknown_small : getAvatarRes();

        // Both Exception and Error are caught, so a failed inflation is recorded in inflateFailed
        // instead of being thrown from here.
        try {
            rootView = inflater.inflate(AppResources.LayoutRes.activity_fr_sipcontact_detail, container, false);
        } catch (Exception e) {
            inflateFailed = true;
        } catch (Error e) {
            inflateFailed = true;
        }

        // Four typefaces are loaded from the app's assets on every view creation: regular for the
        // header labels, bold for row values, narrow bold for row labels and semibold for the
        // name.
        regularFont = Typeface.createFromAsset(getContext().getAssets(), "myriad_pro_regular.otf");
        boldFont = Typeface.createFromAsset(getContext().getAssets(), "arialbd.ttf");
        narrowBoldFont = Typeface.createFromAsset(getContext().getAssets(), "arial_narrow_bold.ttf");
        semiboldFont = Typeface.createFromAsset(getContext().getAssets(), "myriad_pro_semibold.otf");
        contact = CallState.current;

        pictureView = (ImageView) rootView.findViewById(AppResources.IdRes.contactPicture);
        backButton = (ImageView) rootView.findViewById(AppResources.IdRes.ibBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        nameLayout = (LinearLayout) rootView.findViewById(AppResources.IdRes.llContactName);

        // A getNameBackgroundRes of 0 leaves the name area transparent.
        int resId = getNameBackgroundRes() == 0 ? android.R.color.transparent : getNameBackgroundRes();
        nameLayout.setBackground(ContextCompat.getDrawable(getActivity(), resId));

        // Without a current contact the navigator is closed and the bare view is returned, so the
        // list, the edit control and the menu are never set up.
        if (contact == null) {
            getNavigator().close();
            return rootView;
        }

        // The contact's toString supplies the display name, which is also passed to CallMaker as
        // the name for calls.
        contactName = contact.toString();

        Logger2.log("name is " + contactName);
        ((TextView) rootView.findViewById(AppResources.IdRes.ContactNameLabel)).setSelected(true);
        ((TextView) rootView.findViewById(AppResources.IdRes.ContactNameLabel)).setTypeface(semiboldFont);
        ((TextView) rootView.findViewById(AppResources.IdRes.ContactNameLabel)).setText(contactName);
        // The view's context, used later by the adapter to inflate rows and by the edit-refusal
        // dialog.
        context = rootView.getContext();

        detailList = (ListView) rootView.findViewById(AppResources.IdRes.frSIPContactDetails);

        // populateDetails reads rootView, contact, context and detailList, so it has to run after
        // all four are assigned.
        populateDetails();

        loadingIndicator = (ProgressBar) rootView.findViewById(AppResources.IdRes.pbEditLoading);
        editContainer = (FrameLayout) rootView.findViewById(AppResources.IdRes.editContact);
        editContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // selectedContact and lastSyncToken are set before the permission check, so they
                // change even when editing is refused.
                selectedContact = contact;
                ContactDatabase.lastSyncToken = "edit";
                // Only the user's own record of type "User" may be edited
                if (!contact.recordOwner.equals(ProfileStore.getUsername(getActivity()))
                    || (!contact.recordType.equalsIgnoreCase("User"))) {
                    // The dialog cannot be cancelled, so only its OK button closes it.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    AlertDialog mDialog = builder.create();
                    mDialog.setCancelable(false);
                    mDialog.setMessage(getString(AppResources.StringRes.message_cannot_edit_contact));
                    mDialog.setButton(getString(AppResources.StringRes.confirm_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    mDialog.show();
                } else {
                    // editMode true and isNewContact false tell the editor that it is changing an
                    // existing record, not creating one.
                    CallState.editMode = true;
                    CallState.isNewContact = false;
                    ContactDatabase.lastSyncToken = "edit";
                    // Inside the main activity the edit fragment is shown in place; from any other
                    // host a separate editor activity is started.
                    if (getActivity() instanceof RootMainActivity) {
                        RootMainActivity activity = (RootMainActivity) getActivity();
                        activity.showFragmentWithOptions(ActivityTarget.FRSIPCONTACTEDIT, null, false);
                    } else {
                        startActivity(new Intent(getActivity(), RootRemoteContactEditorActivity.class));
                    }
                }

            }
        });

        menuLayout = (RelativeLayout) rootView.findViewById(AppResources.IdRes.rlMenu);

        // A getMenuBackgroundColorRes of 0 gives a black menu background.
        resId = getMenuBackgroundColorRes() == 0 ? android.R.color.black : getMenuBackgroundColorRes();
        menuLayout.setBackground(ContextCompat.getDrawable(getActivity(), resId));

        // The avatar is loaded by imUser only when that value is non-empty; otherwise the picture
        // view keeps whatever image the layout set.
        boolean avatarExists = contact != null && contact.imUser != null && !contact.imUser.isEmpty();

        if (avatarExists) {
            AvatarUtils.showAvatarWithSize(getActivity(), pictureView, contact.imUser, defaultAvatarRes, false);
        }

        // The name defaults to primary_text_light, and the job-title, department and company
        // labels all share one detail color that defaults to tab_indicator_text.
        resId = getNameColorRes() == 0 ? android.R.color.primary_text_light : getNameColorRes();
        int detailColor = getDetailColorRes() == 0 ? android.R.color.tab_indicator_text : getDetailColorRes();
        ((TextView) rootView.findViewById(AppResources.IdRes.ContactNameLabel)).setTextColor(ContextCompat.getColor(getActivity(), resId));
        ((TextView) rootView.findViewById(AppResources.IdRes.ContactJobTitle)).setTextColor(ContextCompat.getColor(getActivity(), detailColor));
        ((TextView) rootView.findViewById(AppResources.IdRes.ContactDepartment)).setTextColor(ContextCompat.getColor(getActivity(), detailColor));
        ((TextView) rootView.findViewById(AppResources.IdRes.ContactCompany)).setTextColor(ContextCompat.getColor(getActivity(), detailColor));

        return rootView;
    }

    /**
     * Rows are added in a fixed order: the pronunciations, other name, title, the phone, mobile,
     * other and SMS numbers, fax, email, location, then a directory block and the send-message
     * row. A field counts as present when it is non-null and not blank after trimming, so a value
     * of "  " is skipped.
     */
    private void populateDetails() {
        detailItems = new ArrayList<StringPair>();
        if (contact.firstNamePronunciation != null && !contact.firstNamePronunciation.trim().equalsIgnoreCase("")
            && contact.firstNamePronunciation != null && contact.firstNamePronunciation.length() >= 1) {
            detailItems.add(new StringPair(getString(AppResources.StringRes.contact_view_first_name_pronunciation), contact.firstNamePronunciation));
        }

        if (contact.lastNamePronunciation != null && !contact.lastNamePronunciation.trim().equalsIgnoreCase("")
            && contact.lastNamePronunciation != null && contact.lastNamePronunciation.length() >= 1) {
            detailItems.add(new StringPair(getString(AppResources.StringRes.contact_view_last_name_pronunciation), contact.lastNamePronunciation));
        }

        if (contact.otherName != null && !contact.otherName.trim().equalsIgnoreCase("")
            && contact.otherName != null && contact.otherName.length() >= 1) {
            detailItems.add(new StringPair(getString(AppResources.StringRes.contact_view_other_name), contact.otherName));
        }

        if (contact.nameTitle != null && !contact.nameTitle.trim().equalsIgnoreCase("")
            && contact.nameTitle != null && contact.nameTitle.length() >= 1) {
            detailItems.add(new StringPair(getString(AppResources.StringRes.contact_view_name_title), contact.nameTitle));
        }
        // Company, department and job title become header labels, not list rows; a blank value
        // hides its label with GONE, so it leaves no empty gap.
        if (contact.company != null && !contact.company.trim().equalsIgnoreCase("")
            && contact.company != null && contact.company.length() >= 1) {
            ((TextView) rootView.findViewById(AppResources.IdRes.ContactCompany)).setText(contact.company);
            ((TextView) rootView.findViewById(AppResources.IdRes.ContactCompany)).setTypeface(regularFont);
            ((TextView) rootView.findViewById(AppResources.IdRes.ContactCompany)).setVisibility(View.VISIBLE);
        } else {
            ((TextView) rootView.findViewById(AppResources.IdRes.ContactCompany)).setVisibility(View.GONE);
        }
        if (contact.department != null && !contact.department.trim().equalsIgnoreCase("")
            && contact.department != null && contact.department.length() >= 1) {
            ((TextView) rootView.findViewById(AppResources.IdRes.ContactDepartment)).setText(contact.department);
            ((TextView) rootView.findViewById(AppResources.IdRes.ContactDepartment)).setTypeface(regularFont);
            ((TextView) rootView.findViewById(AppResources.IdRes.ContactDepartment)).setVisibility(View.VISIBLE);
        } else {
            ((TextView) rootView.findViewById(AppResources.IdRes.ContactDepartment)).setVisibility(View.GONE);
        }
        if (contact.jobTitle != null && !contact.jobTitle.trim().equalsIgnoreCase("")
            && contact.jobTitle != null && contact.jobTitle.length() >= 1) {
            ((TextView) rootView.findViewById(AppResources.IdRes.ContactJobTitle)).setText(contact.jobTitle);
            ((TextView) rootView.findViewById(AppResources.IdRes.ContactJobTitle)).setTypeface(regularFont);
            ((TextView) rootView.findViewById(AppResources.IdRes.ContactJobTitle)).setVisibility(View.VISIBLE);
        } else {
            ((TextView) rootView.findViewById(AppResources.IdRes.ContactJobTitle)).setVisibility(View.GONE);
        }
        if (contact.phoneNumber != null && !contact.phoneNumber.trim().equalsIgnoreCase("")
            && contact.phoneNumber != null && contact.phoneNumber.length() >= 1) {
            detailItems.add(new StringPair(getString(AppResources.StringRes.contact_view_phone_number), contact.phoneNumber));
        }

        if (contact.mobileNumber != null && !contact.mobileNumber.trim().equalsIgnoreCase("")
            && contact.mobileNumber != null && contact.mobileNumber.length() >= 1) {
            detailItems.add(new StringPair(getString(AppResources.StringRes.contact_view_mobile_number), contact.mobileNumber));
        }

        if (contact.otherNumber != null && !contact.otherNumber.trim().equalsIgnoreCase("")
            && contact.otherNumber != null && contact.otherNumber.length() >= 1) {
            detailItems.add(new StringPair(getString(AppResources.StringRes.contact_view_other_number), contact.otherNumber));
        }

        if (contact.smsNumber != null && !contact.smsNumber.trim().equalsIgnoreCase("")
            && contact.smsNumber != null && contact.smsNumber.length() >= 1) {
            detailItems.add(new StringPair(getString(AppResources.StringRes.contact_view_sms_number), contact.smsNumber));
        }

        if (contact.fax != null && !contact.fax.trim().equalsIgnoreCase("")
            && contact.fax != null && contact.fax.length() >= 1) {
            detailItems.add(new StringPair(getString(AppResources.StringRes.contact_view_fax), contact.fax));
        }

        if (contact.email != null && !contact.email.trim().equalsIgnoreCase("")
            && contact.email != null && contact.email.length() >= 1) {
            detailItems.add(new StringPair(getString(AppResources.StringRes.contact_view_email), contact.email));
        }

        if (contact.location != null && !contact.location.trim().equalsIgnoreCase("")
            && contact.location != null && contact.location.length() >= 1) {
            detailItems.add(new StringPair(getString(AppResources.StringRes.contact_view_location), contact.location));
        }

        // The directory block is added whenever employeeType is non-empty, and each missing part
        // is shown as an empty string rather than skipped. For example, a student with no
        // studyYear still gets a study-year row with an empty value.
        if (contact.employeeType != null && !contact.employeeType.isEmpty()) {
            String ssoId = (contact.imUser != null && !contact.imUser.isEmpty())
                ? contact.imUser : "";
            String fullName = (contact.getFullName() != null && !contact.getFullName().isEmpty())
                ? contact.getFullName() : "";
            String facultyEmp = (contact.faculty != null && !contact.faculty.isEmpty())
                ? contact.faculty : "";
            String department = (contact.uchatDepartment != null && !contact.uchatDepartment.isEmpty())
                ? contact.uchatDepartment : "";
            // Student and employee faculty both come from the same faculty field.
            String facultyStu = facultyEmp;
            String studyProgram = (contact.studyProgramme != null && !contact.studyProgramme.isEmpty())
                ? contact.studyProgramme : "";
            String studyYear = (contact.studyYear != null && !contact.studyYear.isEmpty())
                ? contact.studyYear : "";
            String studyLevel = (contact.studyLevel != null && !contact.studyLevel.isEmpty())
                ? contact.studyLevel : "";

            detailItems.add(new StringPair(getString(AppResources.StringRes.uchat_full_name), fullName));
            // A student type gives faculty, department, programme, year and level; any other type
            // gives SSO id, faculty and department.
            if (contact.employeeType.equals(ContactDatabase.studentType)) {
                detailItems.add(new StringPair(getString(AppResources.StringRes.uchat_faculty_student), facultyStu));
                detailItems.add(new StringPair(getString(AppResources.StringRes.uchat_department), department));
                detailItems.add(new StringPair(getString(AppResources.StringRes.uchat_study_program), studyProgram));
                detailItems.add(new StringPair(getString(AppResources.StringRes.uchat_study_year), studyYear));
                detailItems.add(new StringPair(getString(AppResources.StringRes.uchat_study_level), studyLevel));
            } else {
                detailItems.add(new StringPair(getString(AppResources.StringRes.uchat_ssoid), ssoId));
                detailItems.add(new StringPair(getString(AppResources.StringRes.uchat_faculty_employee), facultyEmp));
                detailItems.add(new StringPair(getString(AppResources.StringRes.uchat_department), department));
            }

        }

        // The row uses the literal key "Send Message", which getView matches to show a button in
        // place of text. The row needs a non-blank imUser and messaging to be enabled.
        if (contact.imUser != null && !contact.imUser.trim().equalsIgnoreCase("")
            && contact.imUser != null && contact.imUser.length() >= 1
            && AppUtils.isMessagingEnabled(getActivity())) {
            detailItems.add(new StringPair("Send Message", context.getString(
                AppResources.StringRes.send_message)));
        }

        // A placeholder row with an empty label keeps the list from being empty.
        if (detailItems.isEmpty()) {
            detailItems.add(new StringPair("", getString(AppResources.StringRes.no_details_available)));
        }

        // A new adapter over the new list is set on every call, so a refresh replaces all old rows
        // at once.
        ArrayAdapter<StringPair> adapter = new ArrayAdapter<StringPair>(getActivity(), AppResources.LayoutRes.contact_detail_list_item, AppResources.IdRes.details, detailItems) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // This list item is recycled - make sure to reset any item as necessary
                if (convertView == null) {
                    // A new row is inflated without a parent only when the list has no view to
                    // recycle.
                    convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(AppResources.LayoutRes.contact_detail_list_item, null);
                }

                StringPair item = getItem(position);
                final String[] pair = new String[]{item.key, item.value};

                // Rows are told apart by comparing their label with localized strings. Number rows
                // show a dial icon that starts a call to the row's value.
                if (pair[0].equals(getString(AppResources.StringRes.contact_view_phone_number))
                    || pair[0].equals(getString(AppResources.StringRes.contact_view_work_number))
                    || pair[0].equals(getString(AppResources.StringRes.contact_view_mobile_number))
                    || pair[0].equals(getString(AppResources.StringRes.contact_view_other_number))
                    || pair[0].equals(getString(AppResources.StringRes.contact_view_sms_number))) {
                    final ImageView dial = ((ImageView) convertView.findViewById(AppResources.IdRes.dial));
                    dial.setVisibility(View.VISIBLE);

                    dial.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // CallMaker receives the number, the server address from ProfileStore
                            // and the contact name. The listener reports accounts only when
                            // feature four is on, and only then offers audio and video call
                            // choices; otherwise it offers an empty array. Option 1 means a video
                            // call, and targets are passed on unchanged.
                            new CallMaker(getActivity(), pair[1], ProfileStore.getAddress(getActivity()),
                                contactName, new CallMaker.CallMakerListener() {

                                @Override
                                public boolean hasAccounts() {
                                    return AppModule.isFeatureFour();
                                }

                                @Override
                                public String formatAddress(String target, int callType) {
                                    return target;
                                }

                                @Override
                                public void onCallFailed(CallMaker.CallFailureReason reason) {

                                }

                                @Override
                                public boolean isVideoCall(int option) {
                                    return option == 1;
                                }


                                @Override
                                public boolean hasLocalAccount() {
                                    return AppModule.isFeatureFour();
                                }

                                @Override
                                public String[] getCallTypes(CallMaker callMaker) {
                                    String[] ret = new String[]{};
                                    if (AppModule.isFeatureFour()) {
                                        ret = new String[]{getString(AppResources.StringRes.audio_call),
                                            getString(AppResources.StringRes.video_call)};

                                    }
                                    return ret;
                                }
                            },
                                getActivity(), dial).prepareCall();
                        }
                    });
                    dial.setImageResource(AppResources.DrawableRes.call_answer);
                } else if (pair[0].equals(getString(AppResources.StringRes.contact_view_email))) {
                    final ImageView dial = ((ImageView) convertView.findViewById(AppResources.IdRes.dial));
                    dial.setVisibility(View.VISIBLE);
                    dial.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // An empty address opens nothing; any other value opens a mailto: link
                            // through ACTION_VIEW.
                            if (pair[1].length() > 0) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + pair[1]));
                                startActivity(intent);
                            }
                        }
                    });
                    dial.setImageResource(AppResources.DrawableRes.email);
                } else {
                    ((ImageView) convertView.findViewById(AppResources.IdRes.dial)).setImageDrawable(null);
                    convertView.setOnClickListener(null);
                    convertView.findViewById(AppResources.IdRes.dial).setOnClickListener(null);
                    convertView.findViewById(AppResources.IdRes.dial).setVisibility(View.INVISIBLE);
                }

                // Every row's click goes to this fragment's onClick, which does nothing.
                convertView.setOnClickListener(SelectedContact.this);

                // Now that convertView is configured appropriately, set fields

                if (pair != null && pair.length > 0) {
                    TextView tvDetailType = ((TextView) convertView.findViewById(AppResources.IdRes.detailType));
                    TextView tvDetailText = ((TextView) convertView.findViewById(AppResources.IdRes.details));
                    FrameLayout llMessage = ((FrameLayout) convertView.findViewById(AppResources.IdRes.textSendMessage));
                    Button bSendMessage = ((Button) convertView.findViewById(AppResources.IdRes.bSendMessage));

                    // The send-message row hides its label and value and shows a button that opens
                    // the subclass's conversation activity, passing the contact's imUser as
                    // "other_id".
                    if (pair[0].equals("Send Message")) {
                        tvDetailType.setVisibility(View.GONE);
                        tvDetailText.setVisibility(View.GONE);
                        llMessage.setVisibility(View.VISIBLE);
                        bSendMessage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (getActivity() != null) {
                                    Intent i = new Intent(getActivity(), getConversationActivityClass());
                                    i.putExtra("other_id", contact.imUser);

                                    startActivity(i);
                                }
                            }
                        });
                    } else {
                        tvDetailType.setVisibility(View.VISIBLE);
                        tvDetailText.setVisibility(View.VISIBLE);
                        // Hiding the message area on every other row undoes a recycled
                        // send-message row.
                        llMessage.setVisibility(View.GONE);
                        llMessage.setOnClickListener(null);

                        tvDetailType.setText(pair[0]);
                        tvDetailType.setTypeface(narrowBoldFont);
                        tvDetailText.setTypeface(boldFont);
                        // SMS values are shown as stored; every other value, including email and
                        // names, goes through formatPhoneNumber and is rendered as HTML.
                        if (pair[0].equals(getString(AppResources.StringRes.contact_view_sms_number)))
                            tvDetailText.setText(pair[1]);
                        else
                            tvDetailText.setText(Html.fromHtml(AppUtils.formatPhoneNumber(pair[1])));
                    }


                } else {
                    ((TextView) convertView.findViewById(AppResources.IdRes.details)).setText(item.value);
                }

                return convertView;
            }
        };
        detailList.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Swaps the progress bar and the edit control; it does nothing until onCreateView has found
     * both views.
     */
    private void setLoading(boolean loading) {
        if (loadingIndicator != null && editContainer != null) {
            loadingIndicator.setVisibility(loading ? View.VISIBLE : View.GONE);
            editContainer.setVisibility(loading ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Fetches the phonebook record with this id. Response keys other than "id" that
     * ContactFeedParser accepts are renamed and written into the contacts row with the same id,
     * with a JSON null stored as SQL null. The loading state is cleared after success, after a
     * JSON error and after a network error alike.
     */
    private void refreshContact(final String id) {
        setLoading(true);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("id", id);

        ImApiRequestType requestType = ImApiRequestType.PhonebookRecordGet;
        final ImApiRequest request = new ImApiRequest(
            Messaging.getInstance().getServerConfig(),
            requestType,
            null,
            params,
            new ImApiResponseLogger(requestType) {
                @Override
                public void onResponse(JSONObject object) {
                    super.onResponse(object);
                    try {
                        Iterator keys = object.keys();
                        ContentValues contentValues = new ContentValues();
                        while (keys.hasNext()) {
                            String key = (String) keys.next();
                            if (!key.equals("id") && ContactFeedParser.isContactField(key)) {
                                contentValues.put(ContactFeedParser.normalizeFieldName(key), object.isNull(key) ? null : object.getString(key));
                            }
                        }

                        boolean success = false;
                        SQLiteDatabase db = CallState.current.getWritableDatabase();
                        db.beginTransaction();
                        // update returns the number of rows changed, so success is false when no
                        // local row has this id, and the screen is then left as it was.
                        success = db.update("contacts", contentValues, "id = ?", new String[]{id}) > 0;
                        db.setTransactionSuccessful();
                        db.endTransaction();

                        if (success) {
                            Logger2.log("successfully updated contact id = " + id);
                            // The screen is rebuilt only while the fragment is still attached to
                            // an activity.
                            if (getActivity() != null) {
                                CallState.current = CallState.current.findById(id);
                                contact = CallState.current;
                                populateDetails();
                            }
                        }
                        setLoading(false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        setLoading(false);
                    }
                }
            },
            new ImApiRequestErrorHandler(getActivity(), requestType) {
                @Override
                public void onErrorResponse(VolleyError error) {
                    super.onErrorResponse(error);

                    NetworkResponse detail = error.networkResponse;
                    setLoading(false);
                }
            }
        );

        // The request is queued on the server configuration; the response and error handlers above
        // run when it completes.
        Messaging.getInstance().getServerConfig().addRequest(request);
    }

    /**
     * Resource hooks for subclasses; for each int hook, a return of 0 selects the default used in
     * onCreateView.
     */
    protected abstract int getMenuBackgroundColorRes();

    protected abstract int getNameColorRes();

    protected abstract int getDetailColorRes();

    protected abstract int getNameBackgroundRes();

    /**
     * The activity that the send-message button opens.
     */
    protected abstract Class<? extends RootConversationActivity> getConversationActivityClass();

    protected abstract int getAvatarRes();
}
