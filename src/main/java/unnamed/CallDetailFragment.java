/*
 * Shows one call-history entry: who was called or who called, the number, the time and date, and
 * whether the call was missed, outgoing or incoming. The details arrive as string extras in the
 * argument bundle, and onCreateView reads them and builds the views. It then hands over to
 * bindCallDetails, which fills the views and looks up the matching contact. The field contact is
 * written by those lookups and read by onClick. Its non-empty imUser decides whether the
 * send-message button and the avatar appear. Subclasses supply the colours, icons and conversation
 * screen through abstract getters, and a getter returning zero selects a built-in default.
 */
package unnamed;

import android.support.v4.content.ContextCompat;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welsanor.chat.activities.RootConversationActivity;

import java.text.DateFormat;
import java.util.Calendar;

import org.linphone.RootMainActivity;

/**
 * Show the details of a call from call history
 */
public abstract class CallDetailFragment extends BaseFragment2 implements View.OnClickListener {
    private View rootView;

    private RelativeLayout menuLayout;
    private LinearLayout callerInfoLayout;
    private LinearLayoutCompat parentTab;
    private ImageView contactPictureView;
    private TextView contactNameView;
    private TextView contactAddressView;
    private TextView timeView;
    private TextView dateView;
    private ImageView callStatusIcon;
    private TextView callDirectionView;

    private TextView dialBackButton;
    private TextView addToContactsButton;
    private TextView sendMessageButton;

    /**
     * Starts as an empty string but is replaced by the "number" extra in onCreateView, so it can
     * become null there.
     */
    private String number = "";
    private String sipUri;
    private String displayName;
    private String pictureUri;
    private int defaultPictureRes;
    /**
     * Holds the result of the latest ContactDatabase lookup; bindCallDetails may overwrite it up
     * to twice, and the last match wins.
     */
    private ContactDatabase contact;

    /**
     * For the int getters below, returning 0 means "use the default resource" at each point where
     * they are read.
     */
    protected abstract Class<? extends RootConversationActivity> getConversationActivity();

    protected abstract int getNameColorId();

    protected abstract int getAddressColorId();

    protected abstract int getUnknownPictureId();

    protected abstract int getMissedIconId();

    protected abstract int getOutgoingIconId();

    protected abstract int getIncomingIconId();

    protected abstract int getCallerBackgroundId();

    protected abstract int getMenuBackgroundId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A zero id from the subclass falls back to the shared unknown_small drawable; the result
        // is reused by bindCallDetails as the placeholder picture.
        defaultPictureRes = getUnknownPictureId() == 0 ? AppResources3.DrawableRes.unknown_small
                : getUnknownPictureId();

        // All details come from string extras, so the argument bundle must be set before the view
        // is created.
        sipUri = getArgumentBundle().getString("SipUri");
        number = getArgumentBundle().getString("number");
        displayName = getArgumentBundle().getString("DisplayName");
        pictureUri = getArgumentBundle().getString("PictureUri");
        String status = getArgumentBundle().getString("CallStatus");
        String time = getArgumentBundle().getString("CallTime");
        String date = getArgumentBundle().getString("CallDate");
        boolean isAdded = getArgumentBundle().getBoolean("isAdded");

        rootView = inflater.inflate(AppResources3.LayoutRes.history_detail, container, false);

        contactPictureView = (ImageView) rootView.findViewById(AppResources3.IdRes.contactPicture);
        parentTab = (LinearLayoutCompat) rootView.findViewById(AppResources3.IdRes.llParentTab);
        callerInfoLayout = (LinearLayout) rootView.findViewById(AppResources3.IdRes.llCallerInfo);
        callerInfoLayout.setBackground(ContextCompat.getDrawable(getHostActivity(),
                getCallerBackgroundId() == 0 ? AppResources3.ColorRes.contact_bg : getCallerBackgroundId()));
        dialBackButton = (TextView) rootView.findViewById(AppResources3.IdRes.dialBack);
        dialBackButton.setOnClickListener(this);
        addToContactsButton = (TextView) rootView.findViewById(AppResources3.IdRes.addToContacts);
        addToContactsButton.setOnClickListener(this);
        sendMessageButton = (TextView) rootView.findViewById(AppResources3.IdRes.bSendMessage);
        // Adding to contacts is offered only when the entry is not already a contact and feature
        // four is off.
        if (isAdded || AppModule.isFeatureFour()) {
            addToContactsButton.setVisibility(View.GONE);
        } else {
            addToContactsButton.setVisibility(View.VISIBLE);
        }

        contactNameView = (TextView) rootView.findViewById(AppResources3.IdRes.contactName);
        // Without a display name, and only when the resource flag is on and the URI is a SIP
        // address, the username part of the URI becomes the name.
        if (displayName == null && getResourceHelper().getBoolean(AppResources3.BoolRes
                .only_display_username_if_unknown) && BroadcastHelper.isSipAddress(sipUri)) {
            displayName = BroadcastHelper.extractDisplayName(sipUri);
        }
        // This first lookup uses the display name, which may still be null; bindCallDetails
        // repeats the lookup with its own keys.
        contact = new ContactDatabase(getHostActivity()).findByImUser(displayName);
        boolean hasAImUser = contact != null && contact.imUser != null;
        // Provisional visibility only: bindCallDetails re-decides the send-message button from its
        // own lookups, without the messaging check, so its outcome is what stays on screen.
        if (hasAImUser && AppUtils.isMessagingEnabled(getHostActivity())) {
            sendMessageButton.setVisibility(View.VISIBLE);
            sendMessageButton.setOnClickListener(this);
        } else {
            sendMessageButton.setVisibility(View.GONE);
        }

        contactAddressView = (TextView) rootView.findViewById(AppResources3.IdRes.contactAddress);
        int nameColor = getNameColorId() == 0 ? android.R.color.primary_text_light : getNameColorId();
        int addressColor = getAddressColorId() == 0 ? android.R.color.tab_indicator_text : getAddressColorId();

        contactNameView.setTextColor(ContextCompat.getColor(getHostActivity(), nameColor));
        contactAddressView.setTextColor(ContextCompat.getColor(getHostActivity(), addressColor));

        callDirectionView = (TextView) rootView.findViewById(AppResources3.IdRes.callDirection);

        timeView = (TextView) rootView.findViewById(AppResources3.IdRes.time);
        dateView = (TextView) rootView.findViewById(AppResources3.IdRes.date);
        callStatusIcon = (ImageView) rootView.findViewById(AppResources3.IdRes.icon);
        // Must run after every view above is found, because it writes into all of them.
        bindCallDetails(status, time, date);
        // Each visible optional button adds 2 to the weight sum: both hidden gives 2, one hidden
        // gives 4, and both shown gives 6.
        if (addToContactsButton.getVisibility() == View.GONE && sendMessageButton.getVisibility() == View.GONE) {
            parentTab.setWeightSum(2);
        } else if (addToContactsButton.getVisibility() == View.GONE || sendMessageButton.getVisibility() == View.GONE) {
            parentTab.setWeightSum(4);
        } else {
            parentTab.setWeightSum(6);
        }

        menuLayout = (RelativeLayout) rootView.findViewById(AppResources3.IdRes.rlMenu);
        // Unless the subclass overrides it, the menu background falls back to the platform black
        // colour.
        menuLayout.setBackground(ContextCompat.getDrawable(getHostActivity(),
                getMenuBackgroundId() == 0 ? android.R.color.black : getMenuBackgroundId()));

        return rootView;
    }

    /**
     * Fills the views from the current fields plus the given status, time and date, and refreshes
     * contact from the name or number shown.
     */
    private void bindCallDetails(String status, String time, String date) {
        // A null picture URI still goes through loadPicture, with defaultPictureRes as the
        // fallback image.
        if (pictureUri != null) {
            BroadcastHelper.loadPicture(rootView.getContext(), contactPictureView, Uri.parse(pictureUri), defaultPictureRes);
        } else {
            BroadcastHelper.loadPicture(rootView.getContext(), contactPictureView, null, defaultPictureRes);
        }

        // A null or empty name is rebuilt from the SIP URI: the extracted display part is
        // formatted as a phone number and then URL-decoded.
        if (displayName == null || (displayName != null && displayName.equals(""))) {
            String contactName = AppUtils.formatPhoneNumber(BroadcastHelper.extractDisplayName(sipUri));
            contactName = AppUtils.safeUrlDecode(contactName);
            contactNameView.setText(contactName);
            // Spaces are stripped only for the lookup key, so a shown value such as "12 34" is
            // searched as "1234".
            contactName = contactName.replace(" ", "");
            contact = new ContactDatabase(getHostActivity()).findByImUser(contactName);
        } else {
            contactNameView.setText(AppUtils.safeUrlDecode(displayName));
            ContactDatabase database = new ContactDatabase(getHostActivity());
            contact = database.findByImUser(displayName);
        }

        String contactName = contactNameView.getText().toString();
        // number must be non-null here. When it equals the shown name the address line is hidden;
        // otherwise it is shown and a lookup by number replaces the name-based match.
        if (number.equals(contactName)) {
            contactAddressView.setVisibility(View.GONE);
        } else {
            contactAddressView.setVisibility(View.VISIBLE);
            contactAddressView.setText(number);

            ContactDatabase database = new ContactDatabase(getHostActivity());
            contact = database.findByImUser(number);
        }

        // A null time shows as blank, but date is parsed unconditionally in formatDate.
        timeView.setText(time == null ? "" : time);
        dateView.setText(formatDate(date));

        int missedIcon = getMissedIconId() == 0 ? AppResources3.DrawableRes.call_status_missed : getMissedIconId();
        int outgoingIcon = getOutgoingIconId() == 0 ? AppResources3.DrawableRes.call_status_outgoing : getOutgoingIconId();
        int incomingIcon = getIncomingIconId() == 0 ? AppResources3.DrawableRes.call_status_incoming : getIncomingIconId();

        int statusId;
        // Matching ignores case, so "MISSED" picks the missed icon; any status other than missed
        // or outgoing is shown as incoming. status must not be null.
        if (status.equalsIgnoreCase("Missed")) {
            callStatusIcon.setImageBitmap(BitmapFactory.decodeResource(getResourceHelper(), missedIcon));
            statusId = AppResources3.StringRes.call_status_missed;
        } else if (status.equalsIgnoreCase("Outgoing")) {
            callStatusIcon.setImageBitmap(BitmapFactory.decodeResource(getResourceHelper(), outgoingIcon));
            statusId = AppResources3.StringRes.call_status_outgoing;
        } else {
            callStatusIcon.setImageBitmap(BitmapFactory.decodeResource(getResourceHelper(), incomingIcon));
            statusId = AppResources3.StringRes.call_status_incoming;
        }

        callDirectionView.setText(getString(statusId));

        // An empty imUser counts as no IM user. When one exists, its avatar is drawn over the
        // picture loaded at the start of this method.
        boolean hasAImUser = contact != null && contact.imUser != null && !contact.imUser.isEmpty();
        if (hasAImUser) {
            sendMessageButton.setVisibility(View.VISIBLE);
            sendMessageButton.setOnClickListener(this);
            AvatarUtils.showAvatarWithSize(getHostActivity(), contactPictureView,
                    contact.imUser, AppResources3.DrawableRes.unknown_small, false);
        } else {
            sendMessageButton.setVisibility(View.GONE);
        }

        // Recomputed here because this method can change the send-message visibility; the same
        // 2/4/6 rule applies.
        if (addToContactsButton.getVisibility() == View.GONE && sendMessageButton.getVisibility() == View.GONE) {
            parentTab.setWeightSum(2);
        } else if (addToContactsButton.getVisibility() == View.GONE || sendMessageButton.getVisibility() == View.GONE) {
            parentTab.setWeightSum(4);
        } else {
            parentTab.setWeightSum(6);
        }
    }

    /**
     * Rebinds an already-created view with new details, so it must be called only after
     * onCreateView. number keeps the value from the arguments.
     */
    public void setCallDetails(String sipUri, String displayName, String pictureUri, String status, String time, String date, boolean isAdded) {

        if (displayName == null && getResourceHelper().getBoolean(AppResources3.BoolRes
                .only_display_username_if_unknown) && BroadcastHelper.isSipAddress(sipUri)) {
            displayName = BroadcastHelper.extractDisplayName(sipUri);
        }

        this.sipUri = sipUri;
        this.displayName = displayName;
        this.pictureUri = pictureUri;
        // Unlike onCreateView, this does not consider feature four; only isAdded decides the
        // visibility.
        if (isAdded) {
            addToContactsButton.setVisibility(View.GONE);
        } else {
            addToContactsButton.setVisibility(View.VISIBLE);
        }

        bindCallDetails(status, time, date);
    }

    @Override
    public void onResume() {
        // Marks the history detail as the current tab in the host, which must be a
        // RootMainActivity.
        super.onResume();
        ((RootMainActivity) getHostActivity()).setCurrentTab(ActivityTarget.HISTORY_DETAIL);
        ((RootMainActivity) getHostActivity()).selectHistoryTab();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == AppResources3.IdRes.dialBack) {
            // Dials the stored number from the user's own address; the listener configures
            // CallMaker, and prepareCall starts the call flow, anchored to the dial-back button.
            new CallMaker(getHostActivity(), number, ProfileStore.getAddress(getAppContext()), displayName, new CallMaker.CallMakerListener() {
                @Override
                public void onCallFailed(CallMaker.CallFailureReason reason) {

                }

                @Override
                public boolean hasAccounts() {
                    return AppModule.isFeatureFour();
                }

                @Override
                public boolean hasLocalAccount() {
                    return AppModule.isFeatureFour();
                }

                @Override
                public String[] getCallTypes(CallMaker sender) {
                    // With feature four on, the choice list is audio then video, so index 1 is
                    // video, matching isVideoCall below.
                    if (AppModule.isFeatureFour()) {
                        return new String[]{getAppContext().getString(AppResources3.StringRes.audio_call),
                                getAppContext().getString(AppResources3.StringRes.video_call)};
                    } else {
                        return new String[0];
                    }
                }

                @Override
                public String formatAddress(String action, int index) {
                    return action;
                }

                @Override
                public boolean isVideoCall(int which) {
                    return which == 1;
                }
            }, getAppContext(), dialBackButton).prepareCall();
        } else if (id == AppResources3.IdRes.addToContacts) {
            ((RootMainActivity) getHostActivity()).onAddContactRequested(number);
        } else if (id == AppResources3.IdRes.bSendMessage) {
            // The guard repeats the imUser check because contact may have changed, or the host may
            // be gone, since the button was shown.
            if (getHostActivity() != null && contact != null && contact.imUser != null
                    && !contact.imUser.isEmpty()) {
                Intent aIntent = new Intent(getHostActivity(), getConversationActivity());
                // The conversation screen receives the IM user under the "other_id" key.
                aIntent.putExtra("other_id", contact.imUser);
                startIntent(aIntent);
            }
        }
    }

    /**
     * date must hold decimal epoch milliseconds; Long.parseLong throws NumberFormatException on
     * null or non-numeric text. The result uses the full date style and medium time style in the
     * default locale and time zone.
     */
    @SuppressLint("SimpleDateFormat")
    private String formatDate(String date) {
        // Create a calendar object that will convert the date and time value in milliseconds to date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(Long.parseLong(date));

        return DateFormat.getDateTimeInstance(DateFormat.FULL,
                DateFormat.MEDIUM).format(calendar.getTime());
    }
}
